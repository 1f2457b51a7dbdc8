/*
 * Builds the app and the game activity with resources whose every boolean reads false, which
 * switches the updater off. It then checks that thirty seconds of polling schedule no job, leave
 * the bridge unfocused and show no dialog, and that start refuses without logging anything.
 */
package dev.solrono.b1ow.updates;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.res.Resources;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import dev.solrono.b1ow.host.GameActivity;

/** Job 1: the switch. The app built with b1ow_apk_updates_enabled false. */
@Config(application = SwitchJobTest.SwitchedOff.class)
public class SwitchJobTest extends AppTest {
    /**
     * Wraps the given resources so that getBoolean answers false for every id, while everything
     * else still comes from the same assets, metrics and configuration.
     */
    static Resources off(Resources resources) {
        return new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration()) {
            @Override public boolean getBoolean(int id) {
                return false;
            }
        };
    }

    /**
     * Both the application and the activity hand out wrapped resources, so the switch reads false
     * whichever context it is read through.
     */
    public static class SwitchedOff extends Application {
        @Override public Resources getResources() {
            return off(super.getResources());
        }
    }

    public static class SwitchedOffGame extends GameActivity {
        @Override public Resources getResources() {
            return off(super.getResources());
        }
    }

    @Test public void switchedOffPollAndStartDoNothing() {
        GameActivity game = Robolectric.buildActivity(SwitchedOffGame.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        assertFalse(Bridge.gameFocused());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Switched off, start answers false, where a normal check answers true.
        assertFalse(UpdateEngine.start(game, () -> true, () -> {}));
        assertTrue(ShadowLog.getLogsForTag(UpdateEngine.TAG).isEmpty());
    }
}
