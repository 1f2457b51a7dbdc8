/*
 * Stand-in for the release origin get.updates.example and its mirror mirror.updates.example, which
 * these machines cannot reach: an HTTPS static-file server on 127.0.0.1:443 that serves a folder as
 * it is. Its TLS key is the JVM's default key store, which pom.xml points at the build's
 * target/host/origin.p12; stubs/hosts names both hosts as 127.0.0.1.
 */
package dev.solrono.b1ow.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import javax.net.ssl.SSLContext;

public final class ReleaseServer {
    public static final String FEED = "webgl-assets/updates/narthunt/latest.json";

    private ReleaseServer() {}

    /** A GET of a path answers that file's bytes with status 200, and 404 when there is none. */
    public static HttpsServer start(Path root) throws Exception {
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root)
                    || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file, body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Publishes an APK as the release pipeline does: the file under its hash, and a latest.json
     * that names it. Returns the feed's text.
     */
    public static String publish(Path root, Path apk, long versionCode, String versionName)
            throws Exception {
        byte[] bytes = Files.readAllBytes(apk);
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
            sha256.append(String.format("%02x", b));
        Path release = root.resolve("webgl-assets/updates/narthunt/releases/" + sha256 + ".apk");
        Files.createDirectories(release.getParent());
        Files.write(release, bytes);
        String feed = "{\"schema\": 1, \"packageName\": \"dev.solrono.b1ow.narthunt\","
                + " \"versionCode\": " + versionCode + ", \"versionName\": \"" + versionName + "\","
                + " \"bytes\": " + bytes.length + ", \"sha256\": \"" + sha256 + "\", \"minSdk\": 23,"
                + " \"apkUrl\": \"https://get.updates.example/" + root.relativize(release) + "\","
                + " \"abis\": [\"armeabi-v7a\"]}";
        Files.write(root.resolve(FEED), feed.getBytes(StandardCharsets.UTF_8));
        return feed;
    }
}
