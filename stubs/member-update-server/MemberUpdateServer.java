/*
 * Stand-in for the member update server, which cannot be had here. Over HTTPS it serves
 *   GET /api/member/app-version  the version record computed from the APK it is given: package
 *                                name, version code and name (read with Debian's aapt), size,
 *                                SHA-256 and download path;
 *   GET /member-test.apk         the APK itself, with its Content-Length.
 * Run:  java stubs/member-update-server/MemberUpdateServer.java APK KEYSTORE.p12 PASSWORD [HOST [PORT]]
 * The app reaches it as https://app.member-updates.example when that name resolves to this
 * machine (the JVM's jdk.net.hosts.file) and the keystore's certificate is trusted.
 */
package com.valberix.drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MemberUpdateServer implements AutoCloseable {
    private final HttpsServer server;

    private MemberUpdateServer(HttpsServer server) {
        this.server = server;
    }

    public static MemberUpdateServer start(Path apk, Path keystore, String password, InetSocketAddress address) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/member/app-version", exchange -> send(exchange, "application/json", record(apk).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/member-test.apk", exchange -> send(exchange, "application/vnd.android.package-archive", Files.readAllBytes(apk)));
        server.start();
        return new MemberUpdateServer(server);
    }

    /** The version record of the APK as it is now, so a changed file is served with its new size and digest. */
    static String record(Path apk) throws IOException {
        String badging = aaptBadging(apk);
        Matcher m = Pattern.compile("package: name='([^']*)' versionCode='(\\d+)' versionName='([^']*)'").matcher(badging);
        if (!m.find()) throw new IOException("not an APK: " + apk);
        byte[] bytes = Files.readAllBytes(apk);
        String sha;
        try {
            sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IOException(e);
        }
        return "{\"package_name\":\"" + m.group(1) + "\",\"version_code\":" + m.group(2) + ",\"version_name\":\"" + m.group(3)
                + "\",\"apk_bytes\":" + bytes.length + ",\"sha256\":\"" + sha + "\",\"download_path\":\"/member-test.apk\"}";
    }

    private static String aaptBadging(Path apk) throws IOException {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.toString()).redirectErrorStream(true).start();
        String out = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            aapt.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return out;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 3 ? args[3] : "127.0.0.1";
        int port = args.length > 4 ? Integer.parseInt(args[4]) : 443;
        start(Path.of(args[0]), Path.of(args[1]), args[2], new InetSocketAddress(host, port));
        System.out.println("member update server on https://" + host + ":" + port);
    }
}
