/*
 * Checks a release feed for a newer build of the running package, downloads and verifies its APK
 * into app-private storage, and commits it through PackageInstaller. start() applies the cheap
 * gates, then runs check() and possibly install() on one worker thread; maybeInstall() only
 * installs a release that check() has already verified. The static fields are shared across calls:
 * busy allows one queued check or install at a time, ready holds the last verified release,
 * installing spans an in-flight or committed session, and nextCheck throttles start(). result()
 * takes the installer's final status and clears or defers the pending update.
 */
package dev.solrono.b1ow.updates;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import dev.solrono.b1ow.updates.ReleasePolicy.Release;

public final class UpdateEngine {
    public static final String TAG = "B1owApkUpdates";
    /**
     * Shared-preferences file holding per-version defer deadlines (read as "defer.<versionCode>"),
     * the committed session id and version, and the last installer status.
     */
    public static final String PREFS = "b1ow-apk-updates";
    /**
     * A single thread, so downloads and installs never overlap and run in submission order.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Claimed by compareAndSet in start() and maybeInstall() and released in the worker task's
     * finally, so a second caller gives up instead of queueing.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Set only after verifyArchive passes and cleared when the manifest does not validate;
     * volatile so ready() on another thread sees the worker's write.
     */
    private static volatile Release ready;
    /**
     * Stays true after a successful commit until result() reports a status other than pending user
     * action.
     */
    private static volatile boolean installing;
    /**
     * Epoch milliseconds before which start() refuses; zero at first, so the first call is not
     * throttled.
     */
    private static volatile long nextCheck;

    /**
     * The flag is looked up by name at runtime, so a build without the resource gets id 0 and
     * updates stay off.
     */
    public static boolean enabled(Context c) {
        int id = c.getResources().getIdentifier(
                "b1ow_apk_updates_enabled", "bool", c.getPackageName());
        return id != 0 && c.getResources().getBoolean(id);
    }

    public static boolean unmetered(Context c) {
        ConnectivityManager m = (ConnectivityManager)
                c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network counts as not unmetered.
        return m != null && m.getActiveNetwork() != null && !m.isActiveNetworkMetered();
    }

    /**
     * Returns true only when a task was queued; done then runs exactly once on the worker thread,
     * and on false it never runs.
     */
    public static boolean start(Context appContext, BooleanSupplier active, Runnable done) {
        Context c = appContext.getApplicationContext();
        // compareAndSet comes last, so busy is claimed only after every other gate passed.
        if (!enabled(c) || !unmetered(c)
                || System.currentTimeMillis() < nextCheck
                || !busy.compareAndSet(false, true)) return false;
        // Set before the task runs, so even a failed check throttles for five minutes: a start at
        // time t blocks further starts until t + 300000.
        nextCheck = System.currentTimeMillis() + 5 * 60_000L;
        worker.execute(() -> {
            try {
                check(c, active);
                Release cached = ready;
                // Installs right after checking only if the job is still active, the install is
                // allowed as a non-interactive request, and this version has no unexpired defer.
                if (!installing && active.getAsBoolean() && cached != null
                        && canInstall(c, false)
                        && c.getPackageManager().canRequestPackageInstalls()
                        && !deferred(c, cached.versionCode)) {
                    installing = true;
                    Bridge.progress(true);
                    try {
                        install(c, cached, false);
                    } catch (Exception error) {
                        installing = false;
                        Bridge.progress(false);
                        Bridge.defer(c, cached.versionCode, 5 * 60_000L);
                        throw error;
                    }
                }
            } catch (Exception error) {
                Log.w(TAG, "Update deferred: "
                        + error.getClass().getSimpleName() + ": " + error.getMessage());
            } finally {
                // busy is freed before done runs.
                busy.set(false);
                done.run();
            }
        });
        return true;
    }

    /**
     * Redirects are not followed, so a 3xx arrives as a non-200 status and both callers throw;
     * identity encoding keeps Content-Length equal to the raw APK size compared in check().
     */
    private static HttpsURLConnection connect(String url) throws IOException {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    private static long integer(JSONObject manifest, String key) throws Exception {
        // Accepts a JSON number or a digit-only string: 12 gives 12, while 1.5, -3 or 1e3 throw; a
        // digit string beyond long range makes parseLong throw NumberFormatException.
        String value = manifest.get(key).toString();
        if (!value.matches("[0-9]+")) throw new IOException("Non-integer release field: " + key);
        return Long.parseLong(value);
    }

    private static Release manifest(Context c) throws Exception {
        HttpsURLConnection connection = connect(ReleasePolicy.feed(c.getPackageName()));
        try {
            int status = connection.getResponseCode();
            // 404 means no channel is published; check() logs it and returns with ready unchanged.
            if (status == 404) return null;
            if (status != 200) throw new IOException("Manifest HTTP " + status);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[2048];
                for (int count; (count = input.read(buffer)) != -1;) {
                    // Tested before writing, so a body of exactly 16384 bytes is accepted and
                    // 16385 throws.
                    if (body.size() + count > 16384) {
                        throw new IOException("Oversized release manifest");
                    }
                    body.write(buffer, 0, count);
                }
            }
            JSONObject json = new JSONObject(
                    body.toString(StandardCharsets.UTF_8.name()));
            Release release = new Release();
            // toIntExact throws ArithmeticException when schema or minSdk exceed int range; a
            // missing key throws JSONException.
            release.schema = Math.toIntExact(integer(json, "schema"));
            release.packageName = json.getString("packageName");
            release.versionName = json.getString("versionName");
            release.versionCode = integer(json, "versionCode");
            release.bytes = integer(json, "bytes");
            release.minSdk = Math.toIntExact(integer(json, "minSdk"));
            release.sha256 = json.getString("sha256");
            release.apkUrl = json.getString("apkUrl");
            JSONArray abis = json.getJSONArray("abis");
            release.abis = new String[abis.length()];
            for (int i = 0; i < abis.length(); i++) release.abis[i] = abis.getString(i);
            return release;
        } finally {
            connection.disconnect();
        }
    }

    static PackageInfo installed(Context c) throws Exception {
        return c.getPackageManager().getPackageInfo(c.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
    }

    private static File cached(Context c, Release r) throws IOException {
        File root = new File(c.getFilesDir(), "b1ow-updates");
        if (!root.isDirectory() && !root.mkdirs())
            throw new IOException("Cannot create update cache");
        // Naming by version code and hash, as in 42-<64 hex>.apk, means a republished build with a
        // new hash never reuses an old file.
        return new File(root, r.versionCode + "-" + r.sha256 + ".apk");
    }

    private static void check(Context c, BooleanSupplier active) throws Exception {
        Release release = manifest(c);
        if (release == null) { Log.i(TAG, "No published APK update channel"); return; }
        long current = installed(c).getLongVersionCode();
        // A release that fails validation is treated as nothing to do: ready is cleared and every
        // cached APK is deleted.
        if (!ReleasePolicy.validate(release, c.getPackageName(), current,
                Build.VERSION.SDK_INT, Build.SUPPORTED_ABIS)) {
            ready = null;
            Log.i(TAG, "Already current: " + current);
            cleanOldCache(c, null);
            return;
        }

        File target = cached(c, release);
        // Skips the download when the cached file already has the expected size and hash.
        if (!ApkPayload.matches(target, release.bytes, release.sha256)) {
            long free = target.getParentFile().getUsableSpace();
            // Needs the payload plus a 64 MiB margin, e.g. a 100,000,000-byte release needs
            // 167,108,864 bytes free.
            if (free < release.bytes + 64 * 1024 * 1024) throw new IOException("Not enough free space for update");
            File partial = new File(target.getPath() + ".part.apk");
            HttpsURLConnection connection = connect(release.apkUrl);
            Log.i(TAG, "Downloading " + release.versionCode + " (" + release.bytes + " bytes), unmetered network");
            try {
                if (connection.getResponseCode() != 200) throw new IOException("APK HTTP " + connection.getResponseCode());
                long length = connection.getContentLengthLong();
                // -1 (unknown length) is allowed; any other length must equal the manifest's byte
                // count.
                if (length != -1 && length != release.bytes) throw new IOException("APK Content-Length mismatch");
                try (InputStream in = connection.getInputStream();
                        FileOutputStream out = new FileOutputStream(partial)) {
                    // The copy receives the expected size and hash and a supplier that turns false
                    // once the job is stopped or the network becomes metered.
                    ApkPayload.copy(in, out, release.bytes, release.sha256,
                            () -> active.getAsBoolean() && unmetered(c));
                    // Flushed to disk before the archive is parsed and renamed.
                    out.getFD().sync();
                }
                // Verified under the partial name, so a bad download never takes the final name.
                verifyArchive(c, partial, release);
                if (target.exists() && !target.delete()) throw new IOException("Cannot replace cached APK");
                if (!partial.renameTo(target)) throw new IOException("Cannot finish cached APK");
            } finally {
                connection.disconnect();
                // After a successful rename the partial file no longer exists, so this only
                // removes failed downloads.
                if (partial.exists() && !partial.delete()) Log.w(TAG, "Partial update cleanup pending");
            }
        }
        // Verified again even for a cached file, because the installed version may have caught up;
        // verifyArchive rejects any version code not above the running one.
        verifyArchive(c, target, release);
        ready = release;
        cleanOldCache(c, target);
        Log.i(TAG, "Verified update ready: " + release.versionName + " (" + release.versionCode + ")");
    }

    private static void cleanOldCache(Context c, File keep) {
        File[] files = new File(c.getFilesDir(), "b1ow-updates").listFiles();
        if (files == null) return;
        for (File file : files) {
            // Matches only this engine's names (version-hash.apk, plus the .part and .part.apk
            // suffixes); other files and the kept target are left alone.
            if (!file.equals(keep) && file.getName().matches(
                    "[0-9]+-[a-f0-9]{64}[.]apk([.]part([.]apk)?)?")
                    && !file.delete()) {
                Log.w(TAG, "Old update cleanup pending");
            }
        }
    }

    private static byte[][] signatures(PackageInfo info) throws IOException {
        // Signer certificates are compared as encoded bytes; a missing signingInfo fails the check
        // instead of passing it.
        if (info.signingInfo == null) throw new IOException("APK signing information missing");
        Signature[] signatures = info.signingInfo.getApkContentsSigners();
        byte[][] encoded = new byte[signatures.length][];
        for (int i = 0; i < signatures.length; i++) encoded[i] = signatures[i].toByteArray();
        return encoded;
    }

    private static void verifyArchive(Context c, File apk, Release r) throws Exception {
        PackageManager manager = c.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo running = installed(c);
        // The archive must match the manifest's package, version code and name, fit this device's
        // SDK, and still be newer than the running build.
        if (archive == null || !c.getPackageName().equals(archive.packageName)
                || archive.getLongVersionCode() != r.versionCode
                || !r.versionName.equals(archive.versionName)
                || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
                || r.versionCode <= running.getLongVersionCode()) {
            throw new IOException("APK package/version/SDK mismatch");
        }
        if (!ReleasePolicy.sameSigners(signatures(running), signatures(archive))) {
            throw new IOException("APK signing certificate differs from installed game");
        }
    }

    public static Release ready() { return ready; }

    static boolean canInstall(Context context, boolean interactive) {
        PowerManager power = (PowerManager)
                context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen on. mayInstall passes any safe foreground point;
        // otherwise it needs a background request with the game unfocused, no blocking session and
        // the screen off, so a background job with the screen on is refused.
        return UpdateSafety.mayInstall(
                Bridge.safeForeground(), Bridge.gameFocused(), Bridge.blockingSession(),
                power == null || power.isInteractive(), interactive);
    }

    private static boolean deferred(Context c, long versionCode) {
        // A missing key reads as 0, so a version with no stored deadline is never deferred.
        return System.currentTimeMillis() < c.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE).getLong("defer." + versionCode, 0);
    }

    public static void maybeInstall(Context c, boolean interactive) {
        Release release = ready;
        // All gates run on the caller's thread and a failed gate returns silently; installing is
        // set before queueing so a repeat call is refused at once.
        if (release == null || installing || !canInstall(c, interactive)
                || !c.getPackageManager().canRequestPackageInstalls()) return;
        if (deferred(c, release.versionCode)) return;
        if (!busy.compareAndSet(false, true)) return;
        installing = true;
        Bridge.progress(true);
        worker.execute(() -> {
            try {
                install(c.getApplicationContext(), release, interactive);
            } catch (Exception error) {
                Log.w(TAG, "Installation deferred: " + error.getMessage());
                // A failure defers this version and pushes the next check back five minutes.
                Bridge.defer(c, release.versionCode, 5 * 60_000L);
                installing = false;
                Bridge.progress(false);
                nextCheck = System.currentTimeMillis() + 5 * 60_000L;
            }
            finally { busy.set(false); }
        });
    }

    private static void install(Context c, Release release, boolean interactive) throws Exception {
        File apk = cached(c, release);
        // The cached file is re-hashed and re-verified, since it may have changed since check().
        if (!ApkPayload.matches(apk, release.bytes, release.sha256)) {
            throw new IOException("Cached APK changed");
        }
        verifyArchive(c, apk, release);
        // Waits 1.5 seconds and rechecks; if the game is focused, the install view must also be
        // visible.
        Thread.sleep(1500);
        if (!canInstall(c, interactive)
                || (Bridge.gameFocused() && !Bridge.installViewVisible())) {
            throw new IOException("Game is no longer at a safe update point");
        }

        PackageInstaller installer = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(c.getPackageName());
        params.setSize(release.bytes);
        // Asks for no confirmation prompt; the system may still answer STATUS_PENDING_USER_ACTION,
        // which result() handles.
        params.setRequireUserAction(
                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        // The session id also serves as the PendingIntent request code, giving each session its
        // own broadcast.
        int id = installer.createSession(params);
        boolean committed = false;
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                    OutputStream out = session.openWrite("base.apk", 0, release.bytes)) {
                byte[] buffer = new byte[128 * 1024];
                for (int count; (count = in.read(buffer)) != -1;) out.write(buffer, 0, count);
                session.fsync(out);
            }
            // Rechecked because copying a large APK takes time and the game state may have
            // changed.
            if (!canInstall(c, interactive)) {
                throw new IOException("Game left the safe update state");
            }
            Intent result = new Intent(c, InstallResultReceiver.class)
                    .setAction(c.getPackageName() + ".APK_UPDATE_RESULT");
            // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
            PendingIntent pending = PendingIntent.getBroadcast(c, id, result,
                    PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_MUTABLE);
            // Records the session and version before commit so the result can be matched later.
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt("session", id).putLong("installCode", release.versionCode)
                    .apply();
            Log.i(TAG, "Committing verified self-update " + release.versionCode
                    + ", requesting no user action");
            session.commit(pending.getIntentSender());
            // Set only after commit returns; any earlier exception leaves it false, so finally
            // abandons the session and clears the flags.
            committed = true;
        } finally {
            if (!committed) {
                installer.abandonSession(id);
                installing = false;
                Bridge.progress(false);
            }
        }
    }

    static void result(Context c, int status, Intent intent) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("lastStatus", status)
                .putLong("lastResultAt", System.currentTimeMillis())
                .apply();
        Log.i(TAG, "PackageInstaller result: " + status);
        // Awaiting confirmation keeps installing true and stores the confirmation intent as a URI.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && intent != null) {
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("pendingConfirmation", intent.toUri(0)).apply();
            Bridge.pendingConfirmation(intent);
            return;
        }
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove("pendingConfirmation").apply();
        installing = false;
        Bridge.progress(false);
        // Any other failure throttles checks for five minutes; an aborted install defers the
        // version for 86,400,000 ms (24 hours), other failures for 300,000 ms.
        if (status != PackageInstaller.STATUS_SUCCESS) {
            nextCheck = System.currentTimeMillis() + 5 * 60_000L;
            Release release = ready;
            if (release != null) Bridge.defer(c, release.versionCode,
                    status == PackageInstaller.STATUS_FAILURE_ABORTED
                            ? 24 * 60 * 60_000L : 5 * 60_000L);
        }
    }
}
