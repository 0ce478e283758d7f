/*
 * Stand-in for the app's back-end servers (every "*.example" host in the code): remote config,
 * image upload and hosting, effect processing, the community API, similar and image search,
 * placements and web pages, analytics events, purchases, photo packs, the selfie keyboard API and
 * the sticker CDN. One small in-memory HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1; the app is
 * pointed at it by the "standin.server" setting of OkHttpUtils, which sends the placeholder host
 * along in the X-Original-Host header.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    /**
     * Path of the config file served as conf.json (the app's own src/main/assets/config.json).
     */
    public static final String CONFIG_PROPERTY = "standin.config";

    static final Gson GSON = new Gson();

    /** Marker of genuine pages (the app's WebContentStreamVerifier and AnalyticsEvent.getMarkedLength). */
    static final String PAGE_MARKER = "DAsFV2rG6jQ3";

    private final ImageStore images = new ImageStore();
    private final Processing processing = new Processing(images);
    private final Community community = new Community(images);
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** First check time of each photo pack. */
    private final Map<String, Long> photoPacks = new java.util.concurrent.ConcurrentHashMap<>();
    static final long PHOTO_PACK_MILLIS = 5000;
    private final File configFile;
    private HttpServer server;
    private ExecutorService executor;

    public StandInServer() {
        this(new File(System.getProperty(CONFIG_PROPERTY, "src/main/assets/config.json")));
    }

    public StandInServer(File configFile) {
        this.configFile = configFile;
    }

    /**
     * Port 0 takes a free port; url() tells which.
     */
    public synchronized StandInServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                handle(new Exchange(exchange));
            } catch (Throwable t) {
                t.printStackTrace();
                try {
                    Exchange.send(exchange, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
                } catch (Throwable ignored) {
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        processing.shutdown();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The analytics requests received so far (query strings of events.example).
     */
    public List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StandInServer server = new StandInServer().start(port);
        System.out.println(server.url());
    }

    private void handle(Exchange ex) throws IOException {
        String host = ex.host;
        if (host.endsWith("cfg.example")) {
            config(ex);
        } else if (host.equals("images.example")) {
            imageHost(ex);
        } else if (host.endsWith("ope.api.example")) {
            processing.handle(ex);
        } else if (host.endsWith("community.api.example")) {
            community.handle(ex);
        } else if (host.equals("search-api.example") || host.equals("feed-api.example")) {
            community.handleSearch(ex);
        } else if (host.equals("search.images.example")) {
            community.handleImageSearch(ex);
        } else if (host.endsWith("purchases.api.example")) {
            purchase(ex);
        } else if (host.equals("photopacks.api.example")) {
            photoPack(ex);
        } else if (host.equals("events.example")) {
            events.add(ex.uri.getRawQuery() == null ? "" : ex.uri.getRawQuery());
            ex.send(200, "text/plain", new byte[0]);
        } else if (host.equals("keyboard-api.example") || host.equals("backend.example")) {
            processing.handleKeyboard(ex);
        } else if (host.equals("stickers.example")) {
            sticker(ex);
        } else if (host.equals("temp-images.example")) {
            ex.send(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            page(ex);
        }
    }

    // region config
    /**
     * HEAD tells the version (config_id) and country; GET sends the file with them.
     */
    private void config(Exchange ex) throws IOException {
        if (!ex.path.endsWith("/conf.json")) {
            ex.send(404, "text/plain", "Unknown config".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(configFile.toPath());
        JsonObject config = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject rules = config.getAsJsonObject("rules");
        String version = rules != null && rules.has("version") ? rules.get("version").getAsString() : md5(body);
        ex.headers.add("config_id", version);
        ex.headers.add("geoip_country", "us");
        ex.send(200, "application/json", body);
    }
    // endregion

    // region images
    /**
     * POST upload.php (multipart "image") answers the new image's url as plain text; GET and HEAD
     * serve stored images, and preview/TEMPLATE.jpg the template applied to a sample picture.
     */
    private void imageHost(Exchange ex) throws IOException {
        if (ex.path.equals("/upload.php")) {
            if (!ex.method.equals("POST")) {
                ex.send(405, "text/plain", new byte[0]);
                return;
            }
            Map<String, byte[]> parts = ex.multipart();
            byte[] image = parts.get("image");
            if (image == null || image.length == 0) {
                ex.send(400, "text/plain", "No image".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String url = images.put("u", image, "image/jpeg");
            ex.send(200, "text/plain", url.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (ex.path.startsWith("/preview/") && ex.path.endsWith(".jpg")) {
            String template = ex.path.substring("/preview/".length(), ex.path.length() - 4);
            if (!ImageOps.isKnown(template)) {
                ex.send(404, "text/plain", "No such template".getBytes(StandardCharsets.UTF_8));
            } else {
                ex.send(200, "image/jpeg", ImageOps.jpeg(ImageOps.apply(template, ImageOps.sample(256))));
            }
            return;
        }
        ImageStore.Stored stored = images.get("https://images.example" + ex.path);
        if (stored == null) {
            ex.send(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            ex.send(200, stored.contentType, stored.bytes);
        }
    }

    /**
     * One solid disc per sticker id, with its md5 as ETag.
     */
    private void sticker(Exchange ex) throws IOException {
        String[] segments = ex.path.split("/");
        if (segments.length < 5 || !segments[1].equals("stickers") || !ex.path.endsWith(".png")) {
            ex.send(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] png = ImageOps.disc(256, (segments[2] + "/" + segments[segments.length - 1]).hashCode());
        ex.headers.add("ETag", "\"" + md5(png) + "\"");
        ex.send(200, "image/png", png);
    }
    // endregion

    // region purchases
    /**
     * The stand-in knows no purchase: every subscription answers unpaid and expired.
     */
    private void purchase(Exchange ex) throws IOException {
        if (!ex.path.startsWith("/api/v2/androidpublisher/applications/")) {
            ex.sendJson(404, error("Not found"));
            return;
        }
        JsonObject info = new JsonObject();
        info.addProperty("paymentState", 0);
        info.addProperty("expiryTimeMillis", 0L);
        info.addProperty("startTimeMillis", 0L);
        info.addProperty("autoRenewing", false);
        ex.sendJson(200, info);
    }
    // endregion

    // region photo packs
    /**
     * POST pack/check {"pack_id"}: a pack is made in PHOTO_PACK_MILLIS from its first check, then
     * answers ready.
     */
    private void photoPack(Exchange ex) throws IOException {
        if (!ex.method.equals("POST") || !ex.path.equals("/pack/check")) {
            ex.send(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonElement body = ex.json();
        String id = body.isJsonObject() && body.getAsJsonObject().has("pack_id")
                ? body.getAsJsonObject().get("pack_id").getAsString() : null;
        if (id == null || id.isEmpty()) {
            ex.sendJson(400, error("No pack_id"));
            return;
        }
        long now = System.currentTimeMillis();
        long started = photoPacks.computeIfAbsent(id, k -> now);
        JsonObject result = new JsonObject();
        result.addProperty("pack_id", id);
        result.addProperty("ready", now - started >= PHOTO_PACK_MILLIS);
        ex.sendJson(200, result);
    }
    // endregion

    // region pages
    /**
     * Placements, web tabs and any other page: plain HTML naming the page, with the marker the
     * app's content verifier looks for. HEAD gives its ETag and a Banner-Id of "-1" (the same url
     * serves the body).
     */
    private void page(Exchange ex) throws IOException {
        String title = ex.path.length() > 1 ? ex.path.substring(ex.path.lastIndexOf('/') + 1) : ex.host;
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1><p>" + escape(ex.host + ex.path)
                + "</p><!-- " + PAGE_MARKER + " --></body></html>";
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        ex.headers.add("Etag", "\"" + md5(body) + "\"");
        ex.headers.add("Banner-Id", "-1");
        ex.send(200, "text/html; charset=utf-8", body);
    }
    // endregion

    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One request: the placeholder host it was meant for, method, path, query and body.
     */
    static final class Exchange {
        final HttpExchange exchange;
        final String host;
        final String method;
        final URI uri;
        final String path;
        final Map<String, String> query;
        final com.sun.net.httpserver.Headers headers;
        private byte[] body;

        Exchange(HttpExchange exchange) {
            this.exchange = exchange;
            this.uri = exchange.getRequestURI();
            String original = exchange.getRequestHeaders().getFirst("X-Original-Host");
            if (original == null && uri.getHost() != null) {
                original = uri.getHost();
            }
            if (original == null) {
                original = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            }
            this.host = original.toLowerCase(Locale.US);
            this.method = exchange.getRequestMethod().toUpperCase(Locale.US);
            this.path = uri.getRawPath() == null ? "/" : uri.getRawPath();
            this.query = parseForm(uri.getRawQuery());
            this.headers = exchange.getResponseHeaders();
        }

        byte[] body() throws IOException {
            if (body == null) {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                body = out.toByteArray();
            }
            return body;
        }

        Map<String, String> form() throws IOException {
            return parseForm(new String(body(), StandardCharsets.UTF_8));
        }

        JsonElement json() throws IOException {
            return JsonParser.parseString(new String(body(), StandardCharsets.UTF_8));
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /**
         * Parts of a multipart/form-data body by field name.
         */
        Map<String, byte[]> multipart() throws IOException {
            Map<String, byte[]> parts = new LinkedHashMap<>();
            String type = String.valueOf(header("Content-Type"));
            int b = type.indexOf("boundary=");
            if (b < 0) {
                return parts;
            }
            String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
            byte[] data = body();
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(data, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                    break;
                }
                int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(data, delimiter, start);
                if (headersEnd < 0 || next < 0) {
                    break;
                }
                String partHeaders = new String(data, start, headersEnd - start, StandardCharsets.ISO_8859_1);
                int n = partHeaders.indexOf("name=\"");
                if (n >= 0) {
                    String name = partHeaders.substring(n + 6, partHeaders.indexOf('"', n + 6));
                    int contentStart = headersEnd + 4;
                    int contentEnd = Math.max(contentStart, next - 2);
                    byte[] content = new byte[contentEnd - contentStart];
                    System.arraycopy(data, contentStart, content, 0, content.length);
                    parts.put(name, content);
                }
                pos = next;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }

        void send(int code, String contentType, byte[] bytes) throws IOException {
            send(exchange, code, contentType, bytes);
        }

        void sendJson(int code, JsonElement json) throws IOException {
            send(code, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        void sendXml(String xml) throws IOException {
            send(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        }

        static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            boolean noBody = "HEAD".equalsIgnoreCase(exchange.getRequestMethod()) || code == 204 || code == 304;
            if (noBody) {
                if (bytes.length > 0 && code != 204 && code != 304) {
                    exchange.getResponseHeaders().set("Content-Length", Integer.toString(bytes.length));
                }
                exchange.sendResponseHeaders(code, -1);
            } else {
                exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }

        static Map<String, String> parseForm(String raw) {
            Map<String, String> map = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) {
                return map;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return map;
        }
    }

    static JsonArray array(List<? extends JsonElement> items) {
        JsonArray array = new JsonArray();
        for (JsonElement item : items) {
            array.add(item);
        }
        return array;
    }
}
