/*
 * Forwards a package installer status broadcast, plus any nested intent in EXTRA_INTENT, to
 * UpdateEngine.result; a missing status counts as STATUS_FAILURE.
 */
package dev.solrono.b1ow.updates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class InstallResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        UpdateEngine.result(context, status,
                intent.getParcelableExtra(Intent.EXTRA_INTENT));
    }
}
