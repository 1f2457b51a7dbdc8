/*
 * With install permission granted and the game in its menu, the foreground poll starts an install
 * and shows the progress dialog. Leaving the menu mid-install hides the dialog, logs a deferral
 * and holds version 2 back for five minutes without committing. Returning to the menu after the
 * deferral lapses commits a session and stores version code 2 under installCode.
 */
package dev.solrono.b1ow.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import dev.solrono.b1ow.host.GameActivity;
import dev.solrono.b1ow.host.Host;

/** Job 6: the install at a safe point of the game in the foreground. */
public class InstallJobTest extends AppTest {
    /**
     * True only while the latest dialog is showing and carries the install progress title.
     */
    private static boolean progressShows() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && "Installing update".equals(shadowOf(dialog).getTitle().toString());
    }

    @Test public void installsAtASafePointAndDefersWhenTheGameLeavesIt() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Host.runUntil(InstallJobTest::progressShows);
        game.inMenu = false;
        Host.runUntil(() -> !progressShows());
        Host.runUntil(() -> lastLog().startsWith("Update deferred"));
        assertEquals("Update deferred: IOException: Game is no longer at a safe update point",
                lastLog());
        assertDeferred(5 * 60_000L);
        // The deferral came before any commit reached the installer shadow.
        assertNull(Installer.status);

        lapse();
        game.inMenu = true;
        Host.runUntil(() -> Installer.status != null);
        assertTrue(progressShows());
        assertTrue(Bridge.installViewVisible());
        assertEquals(2, preferences().getLong("installCode", 0));
        assertFalse(app.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
    }
}
