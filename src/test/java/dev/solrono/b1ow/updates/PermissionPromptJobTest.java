/*
 * Without install permission, a downloaded release raises an update prompt. The tests check its
 * texts in English and Russian and each way out of it. Enabling opens the unknown-sources settings
 * for the app's package and defers version 2 for a minute. Later or cancelling defers it for a
 * day.
 */
package dev.solrono.b1ow.updates;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import dev.solrono.b1ow.host.GameActivity;
import dev.solrono.b1ow.host.Host;

/** Job 5: the permission prompt. */
public class PermissionPromptJobTest extends AppTest {
    /**
     * Waits for a showing dialog other than the previous one, so each round sees the prompt raised
     * again after the lapse, not the one already handled.
     */
    private static AlertDialog prompt(AlertDialog previous) throws Exception {
        Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String button(AlertDialog dialog, int which) {
        return dialog.getButton(which).getText().toString();
    }

    /**
     * Idling the main looper after the click lets the button's handler finish, including any
     * activity start or deferral write, before the assertions run.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void asksForThePermissionAndDefersTheRelease() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        AlertDialog dialog = prompt(null);
        assertEquals("Update ready", shadowOf(dialog).getTitle());
        assertEquals("Later", button(dialog, DialogInterface.BUTTON_NEGATIVE));
        assertEquals("Enable updates", button(dialog, DialogInterface.BUTTON_POSITIVE));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals(Uri.parse("package:dev.solrono.b1ow.narthunt"), settings.getData());
        assertDeferred(60_000);

        lapse();
        dialog = prompt(dialog);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertDeferred(24 * 60 * 60_000L);

        lapse();
        dialog = prompt(dialog);
        // Cancelling, for example with back, is treated like Later.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertDeferred(24 * 60 * 60_000L);
    }

    /**
     * The ru qualifier sets the device locale, whose language the game activity passes to the
     * bridge on every poll.
     */
    @Config(qualifiers = "ru")
    @Test public void asksInRussianWhenTheGameSpeaksRussian() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        AlertDialog dialog = prompt(null);
        assertEquals("Обновление готово", shadowOf(dialog).getTitle());
        assertEquals("Позже", button(dialog, DialogInterface.BUTTON_NEGATIVE));
        assertEquals("Разрешить обновления", button(dialog, DialogInterface.BUTTON_POSITIVE));
    }
}
