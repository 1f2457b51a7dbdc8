package dev.solrono.b1ow.updates;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Runs the periodic update check; installs only when the update safety rules allow it. */
public final class UpdateJob extends JobService {
    private volatile boolean stopped;

    @Override public boolean onStartJob(JobParameters parameters) {
        // Reset because the service instance may be reused for a later job.
        stopped = false;
        // True keeps the job running until done calls jobFinished. False means no work was
        // started.
        return UpdateEngine.start(this, () -> !stopped,
                () -> jobFinished(parameters, false));
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        // Makes the running check stop at its next test, and asks for the job to be rescheduled.
        stopped = true;
        return true;
    }
}
