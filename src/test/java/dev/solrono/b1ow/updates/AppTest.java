package dev.solrono.b1ow.updates;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageInstaller;

import dev.solrono.b1ow.host.Host;
import dev.solrono.b1ow.host.ReleaseServer;

/**
 * The app on Wi-Fi, signed by the release key, with release 2 published on the origin stand-in.
 * Each test class runs in a fresh JVM (pom.xml), as UpdateEngine and Bridge keep static state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.IncrementalFiles.class, Host.ApkSigners.class, AppTest.Installer.class})
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    Path origin;
    String feed;
    private HttpsServer server;

    @Before public void publish() throws Exception {
        origin = Files.createTempDirectory("origin");
        feed = ReleaseServer.publish(origin, Host.RELEASE, 2, "1.1");
        server = ReleaseServer.start(origin);
        Host.wifi();
        Host.signInstalled(Host.RELEASE);
        Installer.status = null;
    }

    @After public void stop() {
        server.stop(0);
    }

    SharedPreferences preferences() {
        return app.getSharedPreferences(UpdateEngine.PREFS, Context.MODE_PRIVATE);
    }

    /** Asserts that version 2 is held back for (nearly all of) the given window. */
    void assertDeferred(long windowMs) {
        double left = (preferences().getLong("defer.2", 0) - System.currentTimeMillis())
                / (double) windowMs;
        assertTrue("deferred " + left + " of the window", left > 0.9 && left <= 1.0);
    }

    /** The check throttle and the deferrals run on the wall clock: this lets them lapse. */
    void lapse() throws Exception {
        Field nextCheck = UpdateEngine.class.getDeclaredField("nextCheck");
        nextCheck.setAccessible(true);
        nextCheck.setLong(null, 0);
        preferences().edit().remove("defer.2").commit();
    }

    /** Runs one check, as the background job does, and waits until it is done. */
    void check() throws Exception {
        lapse();
        CountDownLatch done = new CountDownLatch(1);
        assertTrue(UpdateEngine.start(app, () -> true, done::countDown));
        Host.runUntil(() -> done.getCount() == 0);
    }

    String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UpdateEngine.TAG);
        return logs.get(logs.size() - 1).msg;
    }

    /** Plays the system's installer: it keeps the status receiver of a commit. */
    @Implements(PackageInstaller.Session.class)
    public static class Installer extends ShadowPackageInstaller.ShadowSession {
        static volatile IntentSender status;

        @Implementation @Override protected void commit(IntentSender statusReceiver) {
            status = statusReceiver;
        }

        /** Reports a result of the committed session, as the system does. */
        static void report(Context context, Integer result, Intent confirmation) throws Exception {
            Intent extras = new Intent();
            if (result != null) extras.putExtra(PackageInstaller.EXTRA_STATUS, result);
            if (confirmation != null) extras.putExtra(Intent.EXTRA_INTENT, confirmation);
            status.sendIntent(context, 0, extras, null, null);
            ShadowLooper.idleMainLooper();
        }
    }
}
