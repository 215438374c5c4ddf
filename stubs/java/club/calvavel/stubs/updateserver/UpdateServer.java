/*
 * A stand-in for the app's update server (BuildConfig.UPDATE_API), used by the start command and
 * the tests. It serves what club.calvavel.android.update.Updater asks for, on http://localhost:PORT:
 *
 *   GET /api/desktop/update?platform=&arch=&channel=&version=&versionCode=
 *       204 when there is nothing newer for that platform, arch and channel, else 200 with
 *       {"manifest": "<manifest JSON text>", "signature": "<base64 Ed25519 signature>"};
 *       400 when versionCode is missing or not a number.
 *   GET /api/desktop/download/<file>   the release's APK; Range, If-Range, ETag, 206 and 416.
 *   GET /api/desktop/latest?platform=&arch=[&channel=]   302 to the download (the "download site"
 *       the app opens in a browser), 404 when nothing matches.
 *
 * Nothing is canned: the manifest is built from the Release it is given (size and sha256 from the
 * APK file) and signed over its UTF-8 bytes with a key pair this server makes when it is created.
 */
package club.calvavel.stubs.updateserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UpdateServer {

    /**
     * One published release. channel is "stable" or "beta"; arch is "universal" or an ABI.
     * signerCert (DER, may be null) adds signingCertSha256 to the manifest.
     */
    public record Release(File apk, String version, long versionCode, boolean mandatory,
                          String minVersion, int minSdk, String notes,
                          String channel, String arch, byte[] signerCert) {
        public Release(File apk, String version, long versionCode, boolean mandatory,
                       String minVersion, int minSdk, String notes) {
            this(apk, version, versionCode, mandatory, minVersion, minSdk, notes, "stable", "universal", null);
        }
    }

    private static final String PREFIX = "/api/desktop/";

    private final KeyPair keys;
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private ExecutorService pool;

    /** What is offered now: the release, its manifest text, signature and file facts. */
    private record Published(Release release, String file, long size, String sha256, String etag,
                             String manifest, String signature) { }

    private volatile Published published;

    public UpdateServer(Release release) {
        try {
            keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        setRelease(release);
    }

    /** Publishes another release; null offers nothing (update 204, download and latest 404). */
    public void setRelease(Release r) {
        published = r == null ? null : publish(r);
    }

    public UpdateServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "update-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    /** The base URL for Updater.Config.api: http://localhost:PORT, no trailing slash. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The raw 32-byte Ed25519 public key, base64 like BuildConfig.UPDATE_PUBLIC_KEY. */
    public String publicKeyBase64() {
        byte[] x509 = keys.getPublic().getEncoded();
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(x509, x509.length - 32, x509.length));
    }

    /** The manifest text now offered, or null. */
    public String manifestText() {
        Published p = published;
        return p == null ? null : p.manifest;
    }

    /** The base64 signature of manifestText(), or null. */
    public String signatureBase64() {
        Published p = published;
        return p == null ? null : p.signature;
    }

    /** One line per request served: method, path and query, Range / If-Range, status. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    // ---------- the manifest ----------

    private Published publish(Release r) {
        if (r.apk() == null || !r.apk().isFile() || r.apk().length() == 0)
            throw new IllegalArgumentException("no APK file: " + r.apk());
        String file = "CalvaVel-" + r.version() + "-android-" + r.arch()
            + ("stable".equals(r.channel()) ? "" : "-" + r.channel()) + ".apk";
        String sha256 = hex(digest(r.apk()));
        long size = r.apk().length();
        String publishedAt = Instant.ofEpochMilli(r.apk().lastModified()).truncatedTo(ChronoUnit.SECONDS).toString();
        StringBuilder m = new StringBuilder("{");
        m.append("\"version\":").append(str(r.version()));
        m.append(",\"platform\":\"android\"");
        m.append(",\"arch\":").append(str(r.arch()));
        m.append(",\"channel\":").append(str(r.channel()));
        m.append(",\"file\":").append(str(file));
        m.append(",\"size\":").append(size);
        m.append(",\"sha256\":").append(str(sha256));
        m.append(",\"notes\":").append(str(r.notes() == null ? "" : r.notes()));
        m.append(",\"mandatory\":").append(r.mandatory());
        m.append(",\"minVersion\":").append(r.minVersion() == null ? "null" : str(r.minVersion()));
        m.append(",\"publishedAt\":").append(str(publishedAt));
        m.append(",\"versionCode\":").append(r.versionCode());
        m.append(",\"minSdk\":").append(r.minSdk());
        if (r.signerCert() != null) m.append(",\"signingCertSha256\":").append(str(hex(sha256(r.signerCert()))));
        String manifest = m.append('}').toString();
        String signature;
        try {
            Signature s = Signature.getInstance("Ed25519");
            s.initSign(keys.getPrivate());
            s.update(manifest.getBytes(StandardCharsets.UTF_8));
            signature = Base64.getEncoder().encodeToString(s.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return new Published(r, file, size, sha256, "\"" + sha256 + "\"", manifest, signature);
    }

    // ---------- requests ----------

    private void handle(HttpExchange h) throws IOException {
        String path = h.getRequestURI().getPath();
        String method = h.getRequestMethod();
        Headers in = h.getRequestHeaders();
        int code;
        try {
            if (!method.equals("GET")) code = send(h, 405, null);
            else if (path.equals(PREFIX + "update")) code = update(h);
            else if (path.startsWith(PREFIX + "download/")) code = download(h, path.substring((PREFIX + "download/").length()));
            else if (path.equals(PREFIX + "latest")) code = latest(h);
            else code = send(h, 404, null);
        } finally {
            h.close();
        }
        String line = method + " " + h.getRequestURI()
            + (in.containsKey("Range") ? " Range=" + in.getFirst("Range") : "")
            + (in.containsKey("If-Range") ? " If-Range=" + in.getFirst("If-Range") : "")
            + " -> " + code;
        synchronized (requests) {
            requests.add(line);
        }
    }

    private int update(HttpExchange h) throws IOException {
        Map<String, String> q = query(h);
        long have;
        try {
            have = Long.parseLong(q.getOrDefault("versionCode", ""));
        } catch (NumberFormatException e) {
            return send(h, 400, "versionCode missing or not a number");
        }
        Published p = matching(q);
        if (p == null || have >= p.release.versionCode()) return send(h, 204, null);
        String body = "{\"manifest\":" + str(p.manifest) + ",\"signature\":" + str(p.signature) + "}";
        h.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        h.getResponseHeaders().set("Cache-Control", "no-store");
        return send(h, 200, body);
    }

    private int latest(HttpExchange h) throws IOException {
        Published p = matching(query(h));
        if (p == null) return send(h, 404, "no release");
        h.getResponseHeaders().set("Location", url() + PREFIX + "download/" + p.file);
        return send(h, 302, null);
    }

    /** The published release when it fits the query's platform, arch and channel (stable when absent). */
    private Published matching(Map<String, String> q) {
        Published p = published;
        if (p == null || !"android".equals(q.get("platform"))) return null;
        Release r = p.release;
        if (!r.channel().equals(q.getOrDefault("channel", "stable"))) return null;
        if (!r.arch().equals("universal") && !r.arch().equals(q.get("arch"))) return null;
        return p;
    }

    private int download(HttpExchange h, String name) throws IOException {
        Published p = published;
        if (p == null || !URLDecoder.decode(name, StandardCharsets.UTF_8).equals(p.file)) return send(h, 404, null);
        File apk = p.release.apk();
        long size = apk.length(); // the file as it is now
        Headers out = h.getResponseHeaders();
        out.set("ETag", p.etag);
        out.set("Accept-Ranges", "bytes");
        out.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
            Instant.ofEpochMilli(apk.lastModified()).atZone(ZoneOffset.UTC)));
        out.set("Content-Type", "application/vnd.android.package-archive");

        long start = 0, end = size - 1;
        int code = 200;
        String range = h.getRequestHeaders().getFirst("Range");
        String ifRange = h.getRequestHeaders().getFirst("If-Range");
        // If-Range that is not this release's ETag: the whole file, as 200.
        if (range != null && (ifRange == null || ifRange.equals(p.etag))) {
            long[] r = parseRange(range, size);
            if (r != null && r.length == 0) {
                out.set("Content-Range", "bytes */" + size);
                return send(h, 416, null);
            }
            if (r != null) {
                start = r[0];
                end = r[1];
                code = 206;
                out.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
            }
        }
        long count = end - start + 1;
        h.sendResponseHeaders(code, count);
        try (FileInputStream file = new FileInputStream(apk); OutputStream body = h.getResponseBody()) {
            file.getChannel().position(start);
            byte[] buf = new byte[64 * 1024];
            while (count > 0) {
                int n = file.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                body.write(buf, 0, n);
                count -= n;
            }
        } catch (IOException e) {
            // The client went away (a paused or cancelled download).
        }
        return code;
    }

    /**
     * One "bytes=" range: {start, end}; an empty array when it can't be satisfied; null when the
     * header is malformed or asks for several ranges (then the whole file is sent).
     */
    static long[] parseRange(String header, long size) {
        if (!header.startsWith("bytes=") || header.indexOf(',') >= 0) return null;
        String spec = header.substring(6).trim();
        int dash = spec.indexOf('-');
        if (dash < 0) return null;
        try {
            String a = spec.substring(0, dash).trim(), b = spec.substring(dash + 1).trim();
            if (a.isEmpty()) {
                long n = Long.parseLong(b);
                if (n < 0) return null;
                return n == 0 ? new long[0] : new long[] {Math.max(0, size - n), size - 1};
            }
            long start = Long.parseLong(a);
            long end = b.isEmpty() ? Long.MAX_VALUE : Long.parseLong(b);
            if (start < 0 || end < start) return null;
            if (start >= size) return new long[0];
            return new long[] {start, Math.min(end, size - 1)};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------- helpers ----------

    private static int send(HttpExchange h, int code, String text) throws IOException {
        if (text == null) {
            h.sendResponseHeaders(code, -1);
            return code;
        }
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        if (!h.getResponseHeaders().containsKey("Content-Type"))
            h.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        h.sendResponseHeaders(code, b.length);
        try (OutputStream o = h.getResponseBody()) {
            o.write(b);
        }
        return code;
    }

    private static Map<String, String> query(HttpExchange h) {
        Map<String, String> q = new HashMap<>();
        String raw = h.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** A JSON string; everything outside printable ASCII is written as \\uXXXX. */
    static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static byte[] digest(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            return md.digest();
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalArgumentException("cannot read " + f, e);
        }
    }

    private static byte[] sha256(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }
}
