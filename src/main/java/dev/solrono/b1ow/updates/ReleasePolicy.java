/*
 * Maps the two supported package names to a release feed URL, checks a parsed release descriptor
 * against the installed app and device, and compares signer sets. validate throws
 * IllegalArgumentException on the first field it rejects and only then reports whether the release
 * is newer. The APK URL must be https on an allowed host and must point at the path built from the
 * game name and the release SHA-256, tying the artifact location to its hash.
 */
package dev.solrono.b1ow.updates;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Validates release feeds and their APK artifact URLs. */
public final class ReleasePolicy {
    public static final String ORIGIN = "https://get.updates.example";
    public static final String ROOT = "/webgl-assets/updates/";
    /**
     * 1 GiB, that is 1,073,741,824 bytes.
     */
    public static final long MAX_BYTES = 1024L * 1024L * 1024L;
    /**
     * Hosts must match one of these exactly; subdomains are not accepted.
     */
    private static final Set<String> HOSTS = new HashSet<>(Arrays.asList(
            "get.updates.example", "mirror.updates.example"));

    /**
     * Plain fields filled from the feed; validate checks each before use.
     */
    public static final class Release {
        public int schema; public String packageName; public long versionCode;
        public String versionName; public long bytes; public String sha256;
        public int minSdk; public String apkUrl; public String[] abis;
    }

    /**
     * Any other package throws, so feed and validate throw for it too.
     */
    public static String game(String packageName) {
        if ("dev.solrono.b1ow".equals(packageName)) return "td";
        if ("dev.solrono.b1ow.narthunt".equals(packageName)) return "narthunt";
        throw new IllegalArgumentException("Not a supported release package");
    }

    /**
     * For example, "dev.solrono.b1ow" maps to ORIGIN + "/webgl-assets/updates/td/latest.json".
     */
    public static String feed(String packageName) {
        return ORIGIN + ROOT + game(packageName) + "/latest.json";
    }

    /** Returns true when the feed is newer; throws when it cannot be trusted. */
    public static boolean validate(
            Release release, String packageName, long installed, int apiLevel, String[] abis) {
        if (release.schema != 1 || !packageName.equals(release.packageName))
            throw new IllegalArgumentException("Release package/schema mismatch");
        if (release.versionCode < 1 || release.versionCode > 2_100_000_000L
                || release.versionName == null || release.versionName.isEmpty()
                || release.versionName.length() > 100)
            throw new IllegalArgumentException("Invalid Android version");
        // minSdk must lie between 23 and the device API level; a release needing 34 on an API 33
        // device throws.
        if (release.bytes < 1 || release.bytes > MAX_BYTES || release.minSdk < 23
                || release.minSdk > apiLevel)
            throw new IllegalArgumentException("Unsupported APK size or Android version");
        // Only lowercase hex passes, matching the encoding ApkPayload compares against.
        if (release.sha256 == null || !release.sha256.matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("Invalid SHA-256");
        // At least one release ABI must be among the device ABIs; release {"arm64-v8a"} against
        // device {"arm64-v8a", "armeabi-v7a"} passes.
        if (release.abis == null || release.abis.length == 0 || abis == null
                || Arrays.stream(release.abis).noneMatch(abi -> Arrays.asList(abis).contains(abi)))
            throw new IllegalArgumentException("Unsupported APK architecture");
        final URI uri;
        try { uri = new URI(release.apkUrl); }
        catch (Exception e) { throw new IllegalArgumentException("Invalid APK URL"); }
        // For the td game and hash h this is "/webgl-assets/updates/td/releases/h.apk"; the raw
        // path is compared, so percent-encoded variants fail.
        var path = ROOT + game(packageName) + "/releases/" + release.sha256 + ".apk";
        // A port of -1 means none was given; an explicit 443 is also accepted.
        if (!"https".equals(uri.getScheme()) || !HOSTS.contains(uri.getHost())
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                || !path.equals(uri.getRawPath()))
            throw new IllegalArgumentException("APK must use its immutable artifact URL");
        // An equal version returns false without throwing.
        return release.versionCode > installed;
    }

    /**
     * Arrays.toString turns each byte array into a content-based key, so equal bytes compare
     * equal. With equal lengths, a duplicate on either side shrinks its set and fails: installed
     * {A, B} and update {B, A} give true, while {A, A} against {A, A} gives false because the set
     * size 1 differs from 2.
     */
    public static boolean sameSigners(byte[][] installed, byte[][] update) {
        if (installed == null || update == null || installed.length == 0
                || installed.length != update.length) return false;
        // Compare the exact signer bytes as sets, and reject duplicates.
        var installedKeys = new HashSet<String>();
        var updateKeys = new HashSet<String>();
        for (var digest : installed) installedKeys.add(Arrays.toString(digest));
        for (var digest : update) updateKeys.add(Arrays.toString(digest));
        return installedKeys.size() == installed.length && installedKeys.equals(updateKeys);
    }
}
