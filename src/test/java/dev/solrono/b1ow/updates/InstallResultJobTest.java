/*
 * Feeds installer results for a committed session back through the status receiver the shadow
 * kept, and checks what each one records and does. A pending user action launches the
 * confirmation, and an abort defers for a day. A report without a status counts as a failure with
 * a five-minute deferral, and success clears the deferral and hides the install view.
 */
package dev.solrono.b1ow.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import dev.solrono.b1ow.host.GameActivity;
import dev.solrono.b1ow.host.Host;

/** Job 7: the installer's results, through InstallResultReceiver. */
public class InstallResultJobTest extends AppTest {
    private static final String CONFIRM = "android.content.pm.action.CONFIRM_INSTALL";

    /**
     * Clears the kept receiver first, so the wait ends only on a new commit.
     */
    private void installed() throws Exception {
        Installer.status = null;
        Host.runUntil(() -> Installer.status != null);
    }

    @Test public void recordsEachResultAndActsOnIt() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Robolectric.buildActivity(GameActivity.class).setup();
        installed();

        // A pending user action records its status, hides the progress dialog and launches the
        // confirmation intent, after which no stored copy remains.
        Installer.report(app, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent(CONFIRM));
        assertEquals(PackageInstaller.STATUS_PENDING_USER_ACTION, preferences().getInt("lastStatus", 0));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Host.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(CONFIRM, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(preferences().getString("pendingConfirmation", null));
        // A check while that session is still open must not create a second session.
        check();
        assertEquals(1, app.getPackageManager().getPackageInstaller().getMySessions().size());

        Installer.report(app, PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertDeferred(24 * 60 * 60_000L);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A report with no status extra is recorded as STATUS_FAILURE.
        Installer.report(app, null, null);
        assertEquals(PackageInstaller.STATUS_FAILURE, preferences().getInt("lastStatus", 0));
        assertDeferred(5 * 60_000L);

        lapse();
        installed();
        Installer.report(app, PackageInstaller.STATUS_SUCCESS, null);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(Bridge.installViewVisible());
        assertFalse(preferences().contains("defer.2"));
    }
}
