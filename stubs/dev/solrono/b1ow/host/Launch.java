/*
 * The start: does the game host's part under Robolectric, the Android host here, and no more.
 * Publishes the build's signed release on the release origin stand-in, joins Wi-Fi, gives the
 * installed app the release's signer, launches the game stand-in and runs it past the 10-second
 * safe window until the app asks for the install permission; then prints the app's log lines and
 * the permission dialog. Run by README's start command: mvn -q test -Dtest=Launch
 */
package dev.solrono.b1ow.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import dev.solrono.b1ow.updates.UpdateEngine;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.IncrementalFiles.class, Host.ApkSigners.class})
public class Launch {
    @Test public void run() throws Exception {
        Path origin = Files.createTempDirectory("origin");
        ReleaseServer.publish(origin, Host.RELEASE, 2, "1.1");
        HttpsServer server = ReleaseServer.start(origin);
        Host.wifi();
        Host.signInstalled(Host.RELEASE);
        Robolectric.buildActivity(GameActivity.class).setup();
        Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        server.stop(0);

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UpdateEngine.TAG))
            System.out.println(UpdateEngine.TAG + ": " + item.msg);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        System.out.println("  " + shadowOf(dialog).getMessage());
        System.out.println("  [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                + "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
    }
}
