/*
 * Stand-in for the app's backend: every /v3.0/... path the app calls (on any host), the STS
 * credential endpoint and the Aliyun OSS object store the OSS SDK uploads to, plus the files they
 * point at. One JDK HttpServer on 127.0.0.1, working on the catalogue in
 * resources/stubserver/catalogue.json and the placeholder images beside it.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/** Starts the stand-in, routes each request by its path and writes the answers. */
public final class StubServer {

    /** System property the app's ApiConfig reads: every request goes to this base URL. */
    public static final String PROPERTY = "stickers.server";

    private static StubServer running;

    final String base;
    final Oss oss = new Oss(this);
    final Api api = new Api(this);
    private final HttpServer http;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /**
     * Starts the server once on a free loopback port and points the app at it (system property
     * {@link #PROPERTY}). Returns the base URL, e.g. http://127.0.0.1:41234.
     */
    public static synchronized String start() {
        if (running == null) {
            try {
                running = new StubServer(0);
            } catch (IOException e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        System.setProperty(PROPERTY, running.base);
        return running.base;
    }

    /** The last verification code "sent by SMS" to this phone, as the user would read it. */
    public static String smsCode(String phone) {
        start();
        return running.api.smsCodes.get(phone);
    }

    /** The uid the server keeps for this push token ("" when posted without one), null when never posted. */
    public static String pushTokenUid(String token) {
        start();
        return running.api.pushTokens.get(token);
    }

    /** Publishes a new release of the app, which the update endpoint announces from then on; null goes back to the catalogue's. */
    public static void publishRelease(Integer versionCode, String msg) {
        start();
        JsonObject release = null;
        if (versionCode != null) {
            release = new JsonObject();
            release.addProperty("versionCode", versionCode);
            release.addProperty("versionName", "1." + versionCode + ".0");
            release.addProperty("msg", msg);
            release.addProperty("apk", "/files/stickers-1." + versionCode + ".0.apk");
        }
        running.api.published = release;
    }

    /** The reports the server has taken, oldest first (modular_id, modular_type, type, content, uid). */
    public static java.util.List<Map<String, Object>> reports() {
        start();
        return running.api.reports;
    }

    /** Started on its own: java stubserver.StubServer [port]. */
    public static void main(String[] args) throws Exception {
        running = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server at " + running.base);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req req = new Req(ex);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if ((auth != null && auth.startsWith("OSS ")) || req.path.startsWith("/" + Oss.BUCKET + "/")) {
                oss.handle(req);
            } else if (req.path.equals("/sts")) {
                oss.sts(req);
            } else if (req.path.startsWith("/v3.0/")) {
                api.handle(req);
            } else if (req.path.startsWith("/nodata/")) {
                // A server that answers every call with success and no data: point the app at base + "/nodata".
                req.send(200, "application/json; charset=utf-8", "{\"meta\":{\"status\":200,\"msg\":\"ok\"},\"data\":null}".getBytes(StandardCharsets.UTF_8));
            } else if (req.path.startsWith("/files/") && !req.path.contains("..")) {
                // Every announced release (/files/stickers-1.N.0.apk) is served the one placeholder APK.
                String name = req.path.matches("/files/stickers-[0-9.]+\\.apk") ? "stickers.apk" : req.path.substring(7);
                byte[] file = resource("files/" + name);
                req.send(file == null ? 404 : 200, file == null ? "text/plain" : contentType(req.path),
                        file == null ? "Not Found".getBytes(StandardCharsets.UTF_8) : file);
            } else {
                req.send(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** The absolute URL of a server path (a path starting with "/"), other text unchanged. */
    String url(String path) {
        return path != null && path.startsWith("/") ? base + path : path;
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name)) {
            return in == null ? null : readAll(in);
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** One request: method, decoded path, query and body fields (form or multipart). */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> form = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            // A target starting "//" (the OSS SDK's for an IP endpoint: "//key") parses as an authority: put it back.
            path = ex.getRequestURI().getScheme() == null && ex.getRequestURI().getRawAuthority() != null
                    ? "//" + ex.getRequestURI().getAuthority() + ex.getRequestURI().getPath() : ex.getRequestURI().getPath();
            // The app's signed URLs carry values unencoded, so a '+' is a plus, not a space.
            String raw = ex.getRequestURI().getRawQuery();
            query = parse(raw == null ? "" : raw.replace("+", "%2B"));
            body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                form.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            } else if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
                multipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            }
        }

        /** A query or form field, query first. */
        String param(String name) {
            String v = query.get(name);
            return v != null ? v : form.get(name);
        }

        private static Map<String, String> parse(String text) {
            Map<String, String> map = new HashMap<>();
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                try {
                    map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (Exception e) {
                    map.put(pair, "");
                }
            }
            return map;
        }

        private void multipart(String boundary) {
            // ISO-8859-1 maps each byte to one char, so file bytes survive the split unchanged.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + boundary)) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                String name = attr(head, "name");
                if (name == null) continue;
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (attr(head, "filename") != null) {
                    files.put(name, bytes);
                } else {
                    form.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        private static String attr(String head, String key) {
            int i = head.indexOf(" " + key + "=\"");
            if (i < 0) i = head.indexOf(";" + key + "=\"");
            if (i < 0) return null;
            int start = i + key.length() + 3;
            return head.substring(start, head.indexOf('"', start));
        }

        /** Writes the answer; text answers are gzipped when the client accepts it. */
        void send(int status, String type, byte[] data) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
            if (accept != null && accept.contains("gzip") && (type.contains("json") || type.contains("xml") || type.startsWith("text"))) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                    gz.write(data);
                }
                data = zipped.toByteArray();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            boolean head = method.equals("HEAD");
            ex.sendResponseHeaders(status, head || data.length == 0 ? -1 : data.length);
            if (!head && data.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(data);
                }
            }
        }
    }
}
