/*
 * Tests that a pending install confirmation, stored in preferences as an intent URI, launches only
 * after the game has held a safe foreground for ten continuous seconds. The stored copy must be
 * cleared once launched. The activity polls the bridge about once a second on the main looper,
 * which run advances by whole seconds.
 */
package dev.solrono.b1ow.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import dev.solrono.b1ow.host.GameActivity;

/** Job 2: the foreground poll, acting here on a confirmation stored by an earlier process. */
public class ForegroundPollJobTest extends AppTest {
    private static final String CONFIRM = "android.content.pm.action.CONFIRM_INSTALL";

    private void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String launched() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getAction();
    }

    @Test public void actsOnlyAfterTenSecondsOfContinuousSafeFocus() {
        // Plants the confirmation as an earlier process would have left it, before any activity
        // exists.
        preferences().edit().putString("pendingConfirmation", new Intent(CONFIRM).toUri(0)).commit();
        ActivityController<GameActivity> controller =
                Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();
        // After five seconds in the menu the game is focused and not in a blocking session, yet
        // not safe, because ten seconds have not passed.
        run(5);
        assertTrue(Bridge.gameFocused());
        assertFalse(Bridge.blockingSession());
        assertFalse(Bridge.safeForeground());
        assertFalse(Bridge.installViewVisible());

        // Leaving the menu for one second opens a blocking session, which restarts the count. Nine
        // further seconds back in the menu are therefore not enough, and eleven are.
        game.inMenu = false;
        run(1);
        assertTrue(Bridge.blockingSession());
        game.inMenu = true;
        run(9);
        assertFalse(Bridge.safeForeground());
        assertNull(launched());

        run(2);
        assertTrue(Bridge.safeForeground());
        assertEquals(CONFIRM, launched());
        // Five more seconds launch nothing again, because the confirmation was consumed and its
        // stored copy removed.
        run(5);
        assertNull(launched());
        assertNull(preferences().getString("pendingConfirmation", null));

        // A confirmation handed over in memory outlives the destroyed activity. Detaching clears
        // focus, safety and the session, so the new activity must wait its own eleven seconds
        // before the launch.
        Bridge.pendingConfirmation(new Intent(CONFIRM));
        controller.pause().stop().destroy();
        assertFalse(Bridge.gameFocused());
        assertFalse(Bridge.safeForeground());
        assertFalse(Bridge.blockingSession());
        Robolectric.buildActivity(GameActivity.class).setup();
        run(11);
        assertEquals(CONFIRM, launched());
    }
}
