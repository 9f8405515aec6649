/*
 * Stand-in for the ad server the SDK talks to, which can't be had. It listens on 127.0.0.1 and
 * answers from the data file stubs/adserver/ads.json (or the file named by -Dadserver.data), where
 * {base} becomes this server's address and {vmd5} the MD5 of the video it serves:
 *   GET  /q/hq.php                          "hq": the host query, both hosts pointing back here
 *   POST /phone/get.php, /phone/video.php   "ads".<slotid of the JSON body>, else "nofill"
 *   GET  /gdt/click                         "gdt": the GDT click resolve (clickid, dstlink)
 *   GET  /t/..., /lp/...                    tracking and landing pages: 200, empty
 *   GET  /media/NAME.png                    a 64x64 PNG of one colour picked by NAME
 *   GET  /media/NAME.mp4                    a few bytes that stand for a video
 *   GET  /dl/NAME.apk                       an APK of package com.example.app, built with aapt at start
 * Every request is recorded (path and query) in hits().
 * Alone: java stubs/adserver/AdServer.java [port]   (prints its base URL, runs until killed)
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class AdServer {

    private static final Pattern SLOTID = Pattern.compile("\"slotid\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;
    private final ExecutorService pool;
    private final String base;
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    private final byte[] video = videoBytes();
    private final byte[] apk = buildApk();
    private final String data;

    public static void main(String[] args) {
        AdServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.base());
    }

    /** Starts a server on port (0 = any free port). */
    public static AdServer start(int port) {
        try {
            return new AdServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Path file = Paths.get(System.getProperty("adserver.data", "stubs/adserver/ads.json"));
        data = new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replace("{base}", base).replace("{vmd5}", md5(video));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "adserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return base;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Path and query of every request so far, in order. */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<String>(hits);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        hits.add(ex.getRequestURI().toString());
        if (path.equals("/q/hq.php")) {
            send(ex, 200, "application/json", value(data, "hq"));
        } else if (path.equals("/phone/get.php") || path.equals("/phone/video.php")) {
            Matcher m = SLOTID.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String ad = m.find() ? value(value(data, "ads"), m.group(1)) : null;
            send(ex, 200, "application/json", ad != null ? ad : value(data, "nofill"));
        } else if (path.equals("/gdt/click")) {
            send(ex, 200, "application/json", value(data, "gdt"));
        } else if (path.startsWith("/t/") || path.startsWith("/lp/")) {
            send(ex, 200, "text/html", new byte[0]);
        } else if (path.startsWith("/media/") && path.endsWith(".png")) {
            send(ex, 200, "image/png", png(path));
        } else if (path.startsWith("/media/") && path.endsWith(".mp4")) {
            send(ex, 200, "video/mp4", video);
        } else if (path.startsWith("/dl/") && path.endsWith(".apk")) {
            send(ex, 200, "application/vnd.android.package-archive", apk);
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The raw JSON text of key's value at the top level of the JSON object text obj, or null. */
    static String value(String obj, String key) {
        int i = obj.indexOf('{') + 1;
        while (true) {
            i = skipSpace(obj, i);
            if (obj.charAt(i) == '}') {
                return null;
            }
            int keyEnd = end(obj, i);
            String k = obj.substring(i + 1, keyEnd - 1);
            int from = skipSpace(obj, skipSpace(obj, keyEnd) + 1);
            int to = end(obj, from);
            if (k.equals(key)) {
                return obj.substring(from, to);
            }
            i = skipSpace(obj, to);
            if (obj.charAt(i) == ',') {
                i++;
            }
        }
    }

    private static int skipSpace(String s, int i) {
        while (Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    /** Index just past the JSON value (string, object, array or bare word) that starts at i. */
    private static int end(String s, int i) {
        char c = s.charAt(i);
        if (c == '"') {
            for (i++; s.charAt(i) != '"'; i++) {
                if (s.charAt(i) == '\\') {
                    i++;
                }
            }
            return i + 1;
        }
        if (c == '{' || c == '[') {
            for (int depth = 0; ; i++) {
                c = s.charAt(i);
                if (c == '"') {
                    i = end(s, i) - 1;
                } else if (c == '{' || c == '[') {
                    depth++;
                } else if ((c == '}' || c == ']') && --depth == 0) {
                    return i + 1;
                }
            }
        }
        while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
            i++;
        }
        return i;
    }

    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** An MP4 "ftyp" box followed by an empty "free" box: bytes that stand for a video. */
    private static byte[] videoBytes() {
        byte[] b = new byte[1024];
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'm', 'p', '4', '1', 0, 0, 3, (byte) 232, 'f', 'r', 'e', 'e'};
        System.arraycopy(head, 0, b, 0, head.length);
        return b;
    }

    /** An APK holding only a manifest, built with aapt; plain bytes if aapt is missing. */
    private static byte[] buildApk() {
        try {
            Path dir = Files.createTempDirectory("adserver");
            Path manifest = dir.resolve("AndroidManifest.xml");
            Path out = dir.resolve("app.apk");
            Files.write(manifest, ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"com.example.app\" android:versionCode=\"1\" android:versionName=\"1.0\">"
                    + "<application android:label=\"Example App\" android:hasCode=\"false\"/></manifest>")
                    .getBytes(StandardCharsets.UTF_8));
            Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(),
                    "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.toString())
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            byte[] b = p.waitFor() == 0 ? Files.readAllBytes(out) : null;
            Files.deleteIfExists(out);
            Files.deleteIfExists(manifest);
            Files.deleteIfExists(dir);
            if (b != null) {
                return b;
            }
        } catch (IOException | InterruptedException e) {
        }
        return "stand-in for an APK".getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
