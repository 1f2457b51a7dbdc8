/*
 * The Android host's part that Robolectric, the host here, leaves to its caller: the device's
 * Wi-Fi, the installed app's signer (a device reads it from the installed APK), the main looper run
 * on Robolectric's clock beside the app's worker thread, and two gaps closed so that the framework
 * reads an APK's signers: IncrementalManager.isIncrementalFileFd answers true (the framework then
 * reads the file instead of memory-mapping it, which fails on the JVM), and
 * SigningInfo.getApkContentsSigners answers the parsed signers (Robolectric's own shadow answers
 * only what a test set).
 */
package dev.solrono.b1ow.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.incremental.IncrementalManager;

import java.io.FileDescriptor;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class Host {
    /** The next release of the app, signed by the app's key (built by pom.xml). */
    public static final Path RELEASE = Paths.get("target/host/release.apk");
    /** The same release signed by another key. */
    public static final Path OTHER_SIGNER = Paths.get("target/host/other.apk");

    private Host() {}

    public static void wifi() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /** Gives the installed app the signers of an APK, as installing that APK would. */
    public static void signInstalled(Path apk) {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager manager = app.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(apk.toString(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        shadowOf(manager).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                archive.signingInfo;
    }

    /** Runs the main looper, ten times faster than the wall clock, until done or a minute passed. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    @Implements(IncrementalManager.class)
    public static class IncrementalFiles {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    @Implements(SigningInfo.class)
    public static class ApkSigners {
        @RealObject private SigningInfo real;

        @Implementation
        protected Signature[] getApkContentsSigners() {
            return real.getSigningDetails().getSignatures();
        }
    }
}
