/*
 * Tracks whether the game activity is resumed, focused and in a safe state, and uses that to
 * decide when update UI may appear: a pending installer confirmation, a prompt to allow installs
 * from this source, or a modal progress dialog. The game calls poll repeatedly with its activity;
 * the first call registers lifecycle callbacks and schedules a periodic background job. Shared
 * state lives in static volatile flags that other threads read, while dialogs are created and
 * dismissed only inside runOnUiThread tasks. A confirmation intent is held in memory, or read back
 * from shared preferences under "pendingConfirmation".
 */
package dev.solrono.b1ow.updates;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

/** Minimal UI seam for focused progress and installer confirmation handoff. */
public final class Bridge {
    /**
     * Read and written only inside runOnUiThread tasks, so it needs no volatile.
     */
    private static AlertDialog progressView;
    /**
     * Set once per process; later initialize calls return immediately.
     */
    private static boolean initialized;
    private static volatile boolean progressVisible;
    private static volatile boolean progressRequested;
    private static volatile boolean resumed;
    private static volatile boolean safe;
    private static volatile boolean focused;
    private static volatile boolean blockingSession;
    /**
     * Set before a permission dialog is posted so repeated polls do not queue duplicate dialogs.
     */
    private static volatile boolean promptOpen;
    private static volatile Intent pending;
    private static volatile String language = "en";
    /**
     * Weak, so this static field does not keep a destroyed activity alive.
     */
    private static WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * Elapsed-realtime start of the current safe, focused stretch; 0 means no stretch is being
     * timed.
     */
    private static long idleSince;

    private static void initialize(Activity activity, boolean shellResumed) {
        if (initialized) return;
        initialized = true;
        // Seeded from the caller or window focus because the callbacks below only report later
        // transitions.
        resumed = shellResumed || activity.hasWindowFocus();
        activity.getApplication().registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    // Each callback compares against the currently tracked activity, so events
                    // from other activities in the app leave the flags alone.
                    public void onActivityResumed(Activity updated) {
                        if (updated == Bridge.activity.get()) resumed = true;
                    }

                    public void onActivityPaused(Activity updated) {
                        if (updated == Bridge.activity.get()) resumed = false;
                    }

                    public void onActivityDestroyed(Activity updated) {
                        if (updated == Bridge.activity.get()) {
                            resumed = false;
                            progressVisible = false;
                            promptOpen = false;
                        }
                    }

                    public void onActivityCreated(Activity updated, Bundle saved) {}

                    public void onActivitySaveInstanceState(Activity updated, Bundle state) {}

                    public void onActivityStarted(Activity updated) {}

                    public void onActivityStopped(Activity updated) {}
                });
        // A scheduling failure is only logged, so polling still works without the background job.
        try {
            var scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                // The fixed job id means scheduling again replaces the same job; the period is 6 h
                // (21,600,000 ms), run only on an unmetered network while the device is idle, and
                // kept across reboots.
                var job = new JobInfo.Builder(45322, new ComponentName(activity, UpdateJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                        .setRequiresDeviceIdle(true)
                        .setPersisted(true)
                        .setPeriodic(6L * 60L * 60L * 1000L)
                        .build();
                Log.i(UpdateEngine.TAG, "Idle unmetered background update job scheduled: "
                        + scheduler.schedule(job));
            }
        } catch (RuntimeException e) {
            Log.w(UpdateEngine.TAG, "Background update scheduling unavailable", e);
        }
    }

    /**
     * Synchronized so concurrent polls cannot race on idleSince or the pending intent.
     */
    public static synchronized void poll(
            Activity activity, boolean engineLoaded, boolean safeState, String documentLanguage) {
        // When updates are disabled, no state is touched at all.
        if (!UpdateEngine.enabled(activity)) return;
        // A newly passed activity gets its resumed flag reseeded, since its lifecycle events may
        // have fired before it was tracked.
        if (Bridge.activity.get() != activity)
            resumed = engineLoaded || activity.hasWindowFocus();
        Bridge.activity = new WeakReference<>(activity);
        language = documentLanguage;
        initialize(activity, engineLoaded);
        focused = UpdateSafety.focused(engineLoaded, progressRequested, resumed);
        // Exposed through blockingSession() as the inverse of the caller's safe state.
        blockingSession = !safeState;
        if (focused && safeState) {
            // For example, a first safe poll at 50,000 ms starts the timer; a poll at 59,999 ms is
            // not yet safe, one at 60,000 ms is. Any unsafe or unfocused poll resets it.
            if (idleSince == 0) idleSince = SystemClock.elapsedRealtime();
            // Act only after ten seconds of continuous safe focus.
            safe = SystemClock.elapsedRealtime() - idleSince >= 10_000;
            if (safe) {
                if (pending == null) {
                    String stored = activity
                            .getSharedPreferences(UpdateEngine.PREFS, Activity.MODE_PRIVATE)
                            .getString("pendingConfirmation", null);
                    if (stored != null) {
                        // An unparsable stored value is ignored, leaving pending null for this
                        // poll.
                        try { pending = Intent.parseUri(stored, 0); } catch (Exception ignored) {}
                    }
                }
                if (pending != null) {
                    // Cleared from memory and preferences before launching, so the confirmation
                    // launches at most once even if startActivity fails; the return skips the
                    // remaining steps this poll.
                    var intent = pending;
                    pending = null;
                    activity.getSharedPreferences(UpdateEngine.PREFS, Activity.MODE_PRIVATE)
                            .edit().remove("pendingConfirmation").apply();
                    activity.runOnUiThread(() -> {
                        try {
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (RuntimeException e) {
                            Log.w(UpdateEngine.TAG, "Installer confirmation unavailable", e);
                        }
                    });
                    return;
                }
                // With a ready update but no install permission, the prompt appears only if none
                // is open and that version's deferral time has passed; otherwise, including when
                // nothing is ready, maybeInstall is called.
                var ready = UpdateEngine.ready();
                if (ready != null && !activity.getPackageManager().canRequestPackageInstalls()) {
                    var preferences = activity.getSharedPreferences(
                            UpdateEngine.PREFS, Activity.MODE_PRIVATE);
                    long until = preferences.getLong("defer." + ready.versionCode, 0);
                    if (!promptOpen && System.currentTimeMillis() >= until)
                        showPermission(activity, ready.versionCode);
                } else {
                    UpdateEngine.maybeInstall(activity, true);
                }
                // Called on every safe poll after the install-or-prompt step, with an always-true
                // active supplier and a no-op callback.
                UpdateEngine.start(activity, () -> true, () -> {});
            }
        } else {
            // Losing focus or safety restarts the ten-second count.
            idleSince = 0;
            safe = false;
        }
    }

    public static boolean safeForeground() { return safe && focused && resumed; }

    public static boolean gameFocused() { return focused && resumed; }

    public static boolean blockingSession() { return blockingSession; }

    public static boolean installViewVisible() { return progressVisible; }

    /**
     * Only flags and the activity reference are cleared; the pending intent, idleSince and any
     * shown progress dialog are kept.
     */
    public static void detach() {
        progressVisible = false;
        progressRequested = false;
        resumed = false;
        blockingSession = false;
        safe = false;
        focused = false;
        activity.clear();
    }

    /**
     * The intent is launched later by poll once safe foreground is reached; the progress dialog is
     * hidden meanwhile.
     */
    public static void pendingConfirmation(Intent confirmation) {
        pending = confirmation;
        progress(false);
        Log.i(UpdateEngine.TAG, "Android requires installation confirmation; waiting for safe foreground");
    }

    /**
     * Stores a wall-clock deadline that poll compares with System.currentTimeMillis(); a 60,000 ms
     * delay set at time T allows the prompt again from T + 60,000.
     */
    static void defer(Context context, long versionCode, long delayMs) {
        context.getSharedPreferences(UpdateEngine.PREFS, Activity.MODE_PRIVATE).edit()
                .putLong("defer." + versionCode, System.currentTimeMillis() + delayMs).apply();
    }

    private static String text(String en, String ru) {
        // Russian only when the language is exactly "ru"; every other value gives English.
        return "ru".equals(language) ? ru : en;
    }

    private static void showPermission(Activity activity, long versionCode) {
        promptOpen = true;
        activity.runOnUiThread(() -> {
            // Rechecked on the UI thread because state may change between posting and running.
            if (!safeForeground() || activity.isFinishing()) {
                promptOpen = false;
                return;
            }
            try {
                new AlertDialog.Builder(activity)
                        .setTitle(text("Update ready", "Обновление готово"))
                        .setMessage(text(
                                "Allow B1ow to install updates from this source. Future signed updates download on Wi-Fi and install while the game is idle. Android may still ask you to confirm installation.",
                                "Разрешите B1ow устанавливать обновления из этого источника. Подписанные обновления будут загружаться по Wi-Fi и устанавливаться, когда игра не используется. Android может запросить подтверждение установки."))
                        .setPositiveButton(text("Enable updates", "Разрешить обновления"),
                                (d, w) -> {
                                    promptOpen = false;
                                    // A one-minute deferral keeps the prompt from reappearing
                                    // immediately after returning from settings if permission is
                                    // still missing.
                                    defer(activity, versionCode, 60_000);
                                    try {
                                        activity.startActivity(new Intent(Settings
                                                .ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                Uri.parse("package:" + activity.getPackageName())));
                                    } catch (RuntimeException settingsUnavailable) {
                                        Log.w(UpdateEngine.TAG, "Update permission settings unavailable",
                                                settingsUnavailable);
                                    }
                                })
                        .setNegativeButton(text("Later", "Позже"), (d, w) -> {
                            promptOpen = false;
                            // "Later" and cancelling both defer this version for 24 hours.
                            defer(activity, versionCode, 24L * 60L * 60L * 1000L);
                        })
                        .setOnCancelListener(dialog -> {
                            promptOpen = false;
                            defer(activity, versionCode, 24L * 60L * 60L * 1000L);
                        })
                        .show();
            } catch (RuntimeException presentationRace) {
                promptOpen = false;
                // A failure to show the dialog defers for only five minutes.
                defer(activity, versionCode, 5L * 60_000);
                Log.w(UpdateEngine.TAG, "Update prompt deferred", presentationRace);
            }
        });
    }

    /**
     * progressRequested records the wish at once; progressVisible stays false until the UI thread
     * confirms a showing dialog. If the tracked activity is gone or finishing, nothing is posted
     * and an existing dialog stays up.
     */
    public static void progress(boolean active) {
        progressRequested = active;
        progressVisible = false;
        var showFrom = activity.get();
        if (showFrom != null && !showFrom.isFinishing()) {
            showFrom.runOnUiThread(() -> {
                try {
                    // The existing dialog is always dismissed first, so at most one progress
                    // dialog exists.
                    if (progressView != null) {
                        progressView.dismiss();
                        progressView = null;
                    }
                    // progressRequested is read again because a later progress(false) may have run
                    // before this task, and that later call wins.
                    if (active && progressRequested && safeForeground()
                            && !showFrom.isDestroyed()) {
                        progressView = new AlertDialog.Builder(showFrom)
                                .setTitle(text("Installing update", "Установка обновления"))
                                .setMessage(text("Your saved progress will be kept.",
                                        "Ваш прогресс будет сохранён."))
                                .setView(new ProgressBar(showFrom))
                                .setCancelable(false)
                                .show();
                    }
                    progressVisible = progressView != null && progressView.isShowing();
                } catch (RuntimeException presentationRace) {
                    progressView = null;
                    progressVisible = false;
                    Log.w(UpdateEngine.TAG, "Update progress view unavailable", presentationRace);
                }
            });
        }
    }
}
