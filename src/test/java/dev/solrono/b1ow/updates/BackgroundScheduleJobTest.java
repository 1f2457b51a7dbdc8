/*
 * Checks that setting up the game activity schedules the periodic update job with the expected
 * constraints. It then drives that job service directly: a stop right after a start ends the check
 * as a paused download. A second start after the throttle lapses downloads release 2.
 */
package dev.solrono.b1ow.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;

import org.junit.Test;
import org.robolectric.Robolectric;

import dev.solrono.b1ow.host.GameActivity;
import dev.solrono.b1ow.host.Host;

/** Job 3: the background schedule. */
public class BackgroundScheduleJobTest extends AppTest {
    @Test public void firstPollSchedulesTheJobThatRunsAStoppableCheck() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        // 45322 is the job id passed to the scheduler, and the activity's first poll must already
        // have registered it.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(45322);
        assertEquals(new ComponentName(app, UpdateJob.class), job.getService());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
        assertTrue(job.isRequireDeviceIdle());
        assertTrue(job.isPersisted());
        // Six hours, in milliseconds.
        assertEquals(6 * 60 * 60_000L, job.getIntervalMillis());

        UpdateJob service = Robolectric.setupService(UpdateJob.class);
        assertTrue(service.onStartJob(null));
        // Answering true from onStopJob asks the scheduler to retry later. The stop also makes the
        // running copy see the pause, which the log then shows.
        assertTrue(service.onStopJob(null));
        Host.runUntil(() -> shadowOf(service).getIsJobFinished());
        assertEquals("Update deferred: IOException: Download paused", lastLog());
        assertNull(UpdateEngine.ready());

        // The first attempt armed the check throttle and possibly a deferral; clearing both lets
        // the second start run a full check.
        lapse();
        assertTrue(service.onStartJob(null));
        Host.runUntil(() -> UpdateEngine.ready() != null);
        assertEquals(2, UpdateEngine.ready().versionCode);
    }
}
