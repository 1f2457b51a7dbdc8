/*
 * Unit tests for ReleasePolicy's pure checks: the feed location derived from a package name, and
 * comparison of signer sets. They also cover validation of a parsed release against the installed
 * version, API level 35 and the device's ABIs. Each validation case starts from one acceptable
 * release and changes a single field, so any throw is due to that field alone.
 */
package dev.solrono.b1ow.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import org.junit.Test;

import dev.solrono.b1ow.updates.ReleasePolicy.Release;

public class ReleasePolicyTest {
    private static final String PACKAGE = "dev.solrono.b1ow.narthunt";
    /**
     * A well-formed lowercase 64-character hex digest. The APK URL must end with it.
     */
    private static final String SHA = "ab".repeat(32);
    private static final String[] DEVICE_ABIS = {"arm64-v8a", "armeabi-v7a"};

    /**
     * Passes every check against installed version 1: it is newer, its size and minimum SDK are in
     * range, and it lists an ABI the device supports. Its URL sits on the release host under this
     * package's releases path and is named by the hash.
     */
    private static Release release() {
        Release r = new Release();
        r.schema = 1; r.packageName = PACKAGE; r.versionCode = 2; r.versionName = "1.1";
        r.bytes = 100; r.sha256 = SHA; r.minSdk = 23; r.abis = new String[] {"armeabi-v7a"};
        r.apkUrl = "https://get.updates.example/webgl-assets/updates/narthunt/releases/" + SHA + ".apk";
        return r;
    }

    /**
     * Validation either throws IllegalArgumentException for an untrusted release or returns
     * whether it is newer than the installed version.
     */
    private static boolean validate(Consumer<Release> change, long installed) {
        Release r = release();
        change.accept(r);
        return ReleasePolicy.validate(r, PACKAGE, installed, 35, DEVICE_ABIS);
    }

    private static void refused(Consumer<Release> change) {
        assertThrows(IllegalArgumentException.class, () -> validate(change, 1));
    }

    @Test public void feedFollowsThePackage() {
        assertEquals("https://get.updates.example/webgl-assets/updates/narthunt/latest.json",
                ReleasePolicy.feed(PACKAGE));
        // The base package maps to its own feed path, and an unknown package is refused outright.
        assertEquals("https://get.updates.example/webgl-assets/updates/td/latest.json",
                ReleasePolicy.feed("dev.solrono.b1ow"));
        assertThrows(IllegalArgumentException.class, () -> ReleasePolicy.feed("dev.solrono.other"));
    }

    @Test public void validateAnswersWhetherATrustedFeedIsNewer() {
        assertTrue(validate(r -> {}, 1));
        // Equal or older releases are still valid, just not newer, so they answer false instead of
        // throwing.
        assertFalse(validate(r -> {}, 2));
        assertFalse(validate(r -> {}, 3));
        // A mirror subdomain with the explicit default port 443 is accepted.
        assertTrue(validate(r -> r.apkUrl = r.apkUrl.replace("get.updates.example",
                "mirror.updates.example:443"), 1));
        // An untrusted feed throws even when it is not newer.
        assertThrows(IllegalArgumentException.class, () -> validate(r -> r.schema = 2, 5));
    }

    @Test public void validateRefusesFeedsItCannotTrust() {
        refused(r -> r.schema = 2);
        refused(r -> r.packageName = "dev.solrono.b1ow");
        refused(r -> r.versionCode = 0);
        // 2,100,000,001 is one past the highest version code Android accepts.
        refused(r -> r.versionCode = 2_100_000_001L);
        refused(r -> r.versionName = null);
        refused(r -> r.versionName = "");
        refused(r -> r.versionName = "1".repeat(101));
        refused(r -> r.bytes = 0);
        refused(r -> r.bytes = ReleasePolicy.MAX_BYTES + 1);
        // The minimum SDK must lie from 23 up to the device's 35, so 22 and 36 both fail.
        refused(r -> r.minSdk = 22);
        refused(r -> r.minSdk = 36);
        // The digest must be lowercase.
        refused(r -> r.sha256 = SHA.toUpperCase());
        refused(r -> r.abis = new String[] {"x86_64"});
        refused(r -> r.apkUrl = "not a url");
        refused(r -> r.apkUrl = r.apkUrl.replace("https:", "http:"));
        // Also refused: the bare parent domain, a non-default port, user info, a query, a
        // fragment, a percent-encoded path segment, another package's path, and a file name other
        // than the release's hash.
        refused(r -> r.apkUrl = r.apkUrl.replace("get.updates.example", "updates.example"));
        refused(r -> r.apkUrl = r.apkUrl.replace("example/", "example:8443/"));
        refused(r -> r.apkUrl = r.apkUrl.replace("https://", "https://user@"));
        refused(r -> r.apkUrl = r.apkUrl + "?v=2");
        refused(r -> r.apkUrl = r.apkUrl + "#apk");
        refused(r -> r.apkUrl = r.apkUrl.replace("/releases/", "/%72eleases/"));
        refused(r -> r.apkUrl = r.apkUrl.replace("/narthunt/", "/td/"));
        refused(r -> r.apkUrl = r.apkUrl.replace(SHA, "cd".repeat(32)));
    }

    /**
     * Order does not matter, and copies compare by content. Duplicates, differing lengths, empty
     * sets and null are never equal.
     */
    @Test public void sameSignersComparesExactSignerSets() {
        byte[] a = {1, 2}, b = {3, 4}, c = {1, 2, 0};
        assertTrue(ReleasePolicy.sameSigners(new byte[][] {a, b}, new byte[][] {b.clone(), a.clone()}));
        assertFalse(ReleasePolicy.sameSigners(new byte[][] {a}, new byte[][] {c}));
        assertFalse(ReleasePolicy.sameSigners(new byte[][] {a}, new byte[][] {a, b}));
        assertFalse(ReleasePolicy.sameSigners(new byte[][] {a, a}, new byte[][] {a, b}));
        assertFalse(ReleasePolicy.sameSigners(new byte[][] {a, b}, new byte[][] {a, a}));
        assertFalse(ReleasePolicy.sameSigners(new byte[0][], new byte[0][]));
        assertFalse(ReleasePolicy.sameSigners(null, new byte[][] {a}));
    }
}
