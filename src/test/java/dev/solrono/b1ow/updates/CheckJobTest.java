/*
 * Runs single checks against the release server on a temporary origin, rewriting its feed or
 * removing files between checks. The outcome is read from UpdateEngine.ready(), the update cache
 * directory and the last log line. Cases cover keeping and pruning the cached APK, feeds refused
 * for their content or size, a missing feed or APK, and archives that fail the signer or
 * package/version checks.
 */
package dev.solrono.b1ow.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import dev.solrono.b1ow.host.Host;
import dev.solrono.b1ow.host.ReleaseServer;

/** Job 4: check and download. */
public class CheckJobTest extends AppTest {
    /**
     * Overwrites the feed file in the origin directory that the server was started on, so the next
     * check reads the new text.
     */
    private void publishFeed(String text) throws Exception {
        Files.write(origin.resolve(ReleaseServer.FEED), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test public void keepsAVerifiedNewerReleaseAndDropsItWhenNoLongerNewer() throws Exception {
        File cache = new File(app.getFilesDir(), "b1ow-updates");
        cache.mkdirs();
        // Cached APKs are named version-hash.apk. This file looks like an older cached release,
        // while the text file does not match that pattern, so a check must delete only the first.
        File stale = new File(cache, "1-" + "0".repeat(64) + ".apk");
        File foreign = new File(cache, "notes.txt");
        stale.createNewFile();
        foreign.createNewFile();

        check();
        assertEquals(2, UpdateEngine.ready().versionCode);
        String sha256 = UpdateEngine.ready().sha256;
        assertTrue(new File(cache, "2-" + sha256 + ".apk").isFile());
        assertFalse(stale.exists());
        assertTrue(foreign.exists());

        // Republishing the same release as version 1, which is not newer than the installed app,
        // makes the engine drop its ready release and delete the cached APK.
        publishFeed(feed.replace("\"versionCode\": 2", "\"versionCode\": 1"));
        check();
        assertNull(UpdateEngine.ready());
        assertFalse(new File(cache, "2-" + sha256 + ".apk").exists());
        assertTrue(foreign.exists());
    }

    @Test public void refusesFeedsItCannotTrust() throws Exception {
        // 2.0 is a valid JSON number but not an integer, so the field is refused.
        publishFeed(feed.replace("\"versionCode\": 2", "\"versionCode\": 2.0"));
        check();
        assertEquals("Update deferred: IOException: Non-integer release field: versionCode", lastLog());

        // Appending 16 KiB of notes pushes the manifest over the accepted size.
        publishFeed(feed.replace("}", ", \"notes\": \"" + "x".repeat(16384) + "\"}"));
        check();
        assertEquals("Update deferred: IOException: Oversized release manifest", lastLog());

        // With no feed at all the check logs a plain message, not a deferral.
        Files.delete(origin.resolve(ReleaseServer.FEED));
        check();
        assertEquals("No published APK update channel", lastLog());

        publishFeed(feed);
        // The feed stays valid, but every APK it could point at is gone, so the download gets HTTP
        // 404.
        try (var releases = Files.list(origin.resolve("webgl-assets/updates/narthunt/releases"))) {
            for (var apk : releases.toArray(java.nio.file.Path[]::new)) Files.delete(apk);
        }
        check();
        assertEquals("Update deferred: IOException: APK HTTP 404", lastLog());
        assertNull(UpdateEngine.ready());
    }

    @Test public void refusesArchivesThatAreNotTheInstalledAppsNextRelease() throws Exception {
        ReleaseServer.publish(origin, Host.OTHER_SIGNER, 2, "1.1");
        check();
        assertEquals("Update deferred: IOException: APK signing certificate differs from installed game",
                lastLog());

        // The feed now claims version 3 for the same archive that setup published as version 2, so
        // the archive's own version no longer matches the feed.
        ReleaseServer.publish(origin, Host.RELEASE, 3, "1.1");
        check();
        assertEquals("Update deferred: IOException: APK package/version/SDK mismatch", lastLog());
        assertNull(UpdateEngine.ready());
    }
}
