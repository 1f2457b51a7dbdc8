/*
 * Checks APK bytes against an expected byte count and a lowercase hex SHA-256, either while
 * streaming them to an output or by re-reading a file already on disk. Both paths hash in 128 KiB
 * chunks with a fresh digest and compare its hex encoding with the expected string.
 */
package dev.solrono.b1ow.updates;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.BooleanSupplier;

/** Streams APK bytes while enforcing the published size and SHA-256. */
public final class ApkPayload {
    /**
     * Each call returns a new MessageDigest, so separate copies never share hashing state; every
     * Java platform must provide SHA-256, so the checked exception is rethrown unchecked.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        final char[] DIGITS = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns a signed byte such as -1 into 255, which encodes as "ff";
            // the high nibble comes first, so 0x3c becomes "3c".
            int value = bytes[i] & 0xff;
            out[i * 2] = DIGITS[value >>> 4];
            out[i * 2 + 1] = DIGITS[value & 0x0f];
        }
        return new String(out);
    }

    /**
     * Bytes reach output before the final size and hash checks, so after any IOException the
     * output may already hold partial or unverified data.
     */
    public static void copy(
            InputStream input, OutputStream output, long expectedBytes, String expectedSha256,
            BooleanSupplier active) throws IOException {
        var digest = digest();
        byte[] buffer = new byte[128 * 1024];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1;) {
            // The active check runs after each read, so a pause ends the copy with an IOException
            // rather than a normal return.
            if (!active.getAsBoolean()) throw new IOException("Download paused");
            total += read;
            // Checked per chunk, so an oversized stream stops as soon as it passes expectedBytes,
            // before the excess is hashed or written.
            if (total > expectedBytes) throw new IOException("APK exceeds published size");
            digest.update(buffer, 0, read);
            output.write(buffer, 0, read);
        }
        if (total != expectedBytes) throw new IOException("Incomplete APK");
        if (!expectedSha256.equals(hex(digest.digest())))
            throw new IOException("APK SHA-256 mismatch");
    }

    public static boolean matches(File file, long expectedBytes, String expectedSha256)
            throws IOException {
        // The cheap checks run first, so a missing, non-regular or wrong-length file returns false
        // without hashing; read errors still propagate.
        if (!file.isFile() || file.length() != expectedBytes) return false;
        MessageDigest digest = digest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[128 * 1024];
            for (int read; (read = in.read(buffer)) != -1;) {
                digest.update(buffer, 0, read);
            }
        }
        return expectedSha256.equals(hex(digest.digest()));
    }
}
