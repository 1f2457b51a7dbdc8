/*
 * Unit tests for ApkPayload's streaming copy and file check, run on a 300 KiB zero-filled array
 * whose SHA-256 is fixed below. The copy helper feeds that array through ApkPayload.copy and turns
 * the outcome into a string: null on success, or the IOException's message. That lets each case
 * assert the exact refusal.
 */
package dev.solrono.b1ow.updates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class ApkPayloadTest {
    /**
     * At 300 KiB the array is larger than two 128 KiB buffers, so a copy takes several reads and a
     * pause can land mid-stream.
     */
    private static final byte[] APK = new byte[300 * 1024];
    // SHA-256 of 300 KiB of zero bytes.
    private static final String SHA =
            "7818f5542a0404157573be6cffc0e0c8e68ce3c0f5d17d07ccdd9313fb700baf";

    private static String copy(long bytes, String sha256, BooleanSupplier active,
                               ByteArrayOutputStream out) {
        try {
            ApkPayload.copy(new ByteArrayInputStream(APK), out, bytes, sha256, active);
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Test public void copyEnforcesThePublishedSizeAndHash() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertNull(copy(APK.length, SHA, () -> true, out));
        assertArrayEquals(APK, out.toByteArray());

        out = new ByteArrayOutputStream();
        // The published size is one byte under the stream's length, so the copy must refuse. The
        // next assertion checks that it never wrote past that size.
        assertEquals("APK exceeds published size", copy(APK.length - 1, SHA, () -> true, out));
        assertTrue(out.size() <= APK.length - 1);
        // The output stream is reused here, and only the messages matter. Declaring one byte more
        // than the stream holds ends the stream short. A well-formed hash that is not the
        // payload's fails the final digest check.
        assertEquals("Incomplete APK", copy(APK.length + 1, SHA, () -> true, out));
        assertEquals("APK SHA-256 mismatch", copy(APK.length, "0".repeat(64), () -> true, out));
    }

    @Test public void copyStopsWithinOneBufferOfAPause() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] reads = {0};
        // The supplier answers true on its first call (reads becomes 1) and false on its second
        // (reads becomes 2). The copy therefore writes exactly one 128 KiB buffer, sees the pause
        // before the next, and stops.
        assertEquals("Download paused", copy(APK.length, SHA, () -> ++reads[0] < 2, out));
        assertEquals(128 * 1024, out.size());
    }

    @Test public void matchesChecksSizeAndHash() throws IOException {
        File file = File.createTempFile("apk", ".apk");
        Files.write(file.toPath(), APK);
        // Size and hash must both match. A wrong value for either gives false rather than an
        // exception.
        assertTrue(ApkPayload.matches(file, APK.length, SHA));
        assertFalse(ApkPayload.matches(file, APK.length + 1, SHA));
        assertFalse(ApkPayload.matches(file, APK.length, "0".repeat(64)));
    }
}
