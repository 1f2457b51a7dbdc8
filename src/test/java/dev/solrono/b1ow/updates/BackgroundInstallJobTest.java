/*
 * Runs the update job service end to end with install permission granted and the screen off. It
 * checks that the job reaches the installer's commit, whose status receiver the installer shadow
 * keeps, and that no dialog ever shows.
 */
package dev.solrono.b1ow.updates;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import dev.solrono.b1ow.host.Host;

/** Job 6: the install from the background job, with the screen off and the game unfocused. */
public class BackgroundInstallJobTest extends AppTest {
    @Test public void installsFromTheJobWithTheScreenOff() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // No activity is built here, so the job is the only driver, and with the screen
        // non-interactive it must still commit the install.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        UpdateJob job = Robolectric.setupService(UpdateJob.class);
        assertTrue(job.onStartJob(null));
        Host.runUntil(() -> shadowOf(job).getIsJobFinished());
        assertTrue(Installer.status != null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
