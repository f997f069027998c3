// Stand-in for the cloud storage service (Google Cloud Storage's JSON API, a server that can't be
// had here): a small HTTP server on 127.0.0.1 that keeps uploaded objects in memory, per bucket,
// and serves them back. The debug part's upload client reaches it through STORAGE_EMULATOR_HOST.
// Started by tests and by the program's start.
package ai.garvevel.stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Upload: POST /upload/storage/v1/b/{bucket}/o?uploadType=multipart (a multipart/related body, gzip
 * or not, of the object's JSON metadata and its bytes) or ?uploadType=media&name=... Metadata: GET
 * /storage/v1/b/{bucket}/o/{object} (404 when absent). Content: the same path with alt=media, or
 * under /download/storage/v1/..., honouring a "bytes=from-[to]" Range. DELETE removes an object.
 */
public final class StorageServer {
    private static final Pattern UPLOAD = Pattern.compile("^/upload/storage/v1/b/([^/]+)/o$");
    private static final Pattern OBJECT = Pattern.compile("^(?:/download)?/storage/v1/b/([^/]+)/o/(.+)$");

    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    /**
     * Generations come from one counter that starts at 1 and is shared by all buckets, so objects
     * get small consecutive numbers, unlike the real service, whose generation numbers are large
     * and not consecutive.
     */
    private final AtomicLong generations = new AtomicLong(1);
    private HttpServer server;
    private ExecutorService executor;

    /** One stored object. */
    public static final class StoredObject {
        final String bucket;
        final String name;
        final String contentType;
        final byte[] content;
        final long generation;
        final Instant created;

        StoredObject(String bucket, String name, String contentType, byte[] content, long generation) {
            this.bucket = bucket;
            this.name = name;
            this.contentType = contentType;
            this.content = content;
            this.generation = generation;
            this.created = Instant.now();
        }

        public String contentType() {
            return contentType;
        }

        public byte[] content() {
            return content.clone();
        }
    }

    /** Starts a server on an ephemeral port of 127.0.0.1. */
    public static StorageServer start() throws IOException {
        return start(0);
    }

    /** Starts a server on the given port of 127.0.0.1 (0 = ephemeral). */
    public static StorageServer start(int port) throws IOException {
        StorageServer storageServer = new StorageServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", storageServer::handle);
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "storage-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        storageServer.server = server;
        storageServer.executor = executor;
        return storageServer;
    }

    /** "http://127.0.0.1:PORT", the value for STORAGE_EMULATOR_HOST. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The object, or null. */
    public StoredObject get(String bucket, String name) {
        return objects.get(key(bucket, name));
    }

    /** Puts an object as if it had been uploaded (e.g. a record to import). */
    public void put(String bucket, String name, String contentType, byte[] content) {
        objects.put(key(bucket, name),
                new StoredObject(bucket, name, contentType, content.clone(), generations.getAndIncrement()));
    }

    private static String key(String bucket, String name) {
        return bucket + "/" + name;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            Matcher upload = UPLOAD.matcher(path);
            Matcher object = OBJECT.matcher(path);
            if ("POST".equals(method) && upload.matches()) {
                handleUpload(exchange, decode(upload.group(1)), query);
            } else if (object.matches()) {
                String bucket = decode(object.group(1));
                String name = decode(object.group(2));
                StoredObject stored = objects.get(key(bucket, name));
                if ("DELETE".equals(method)) {
                    if (objects.remove(key(bucket, name)) == null) {
                        sendError(exchange, 404, "No such object: " + bucket + "/" + name);
                    } else {
                        exchange.sendResponseHeaders(204, -1);
                    }
                } else if (!"GET".equals(method)) {
                    // Only GET and DELETE are served on an object path, so PATCH, which the real
                    // JSON API accepts for updating an object's metadata, gets 405 here.
                    sendError(exchange, 405, "Method not allowed");
                } else if (stored == null) {
                    sendError(exchange, 404, "No such object: " + bucket + "/" + name);
                } else if ("media".equals(query.get("alt")) || path.startsWith("/download/")) {
                    sendMedia(exchange, stored);
                } else {
                    sendJson(exchange, 200, metadata(stored));
                }
            } else {
                sendError(exchange, 404, "Not found: " + path);
            }
        } catch (RuntimeException e) {
            sendError(exchange, 400, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void handleUpload(HttpExchange exchange, String bucket, Map<String, String> query) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String name = query.get("name");
        String objectType = contentType;
        byte[] content = body;
        // Only uploadType=multipart is split into metadata and media. Any other uploadType,
        // resumable included, stores the raw body under the query's name. The real service instead
        // opens a resumable session and answers with its location.
        if ("multipart".equals(query.get("uploadType"))) {
            String boundary = boundary(contentType);
            Part[] parts = multipart(body, boundary);
            JsonObject meta = JsonParser.parseString(new String(parts[0].body, StandardCharsets.UTF_8)).getAsJsonObject();
            if (meta.has("name")) {
                name = meta.get("name").getAsString();
            }
            objectType = meta.has("contentType") ? meta.get("contentType").getAsString() : parts[1].contentType;
            content = parts[1].body;
        }
        if (name == null || name.isEmpty()) {
            sendError(exchange, 400, "Required: object name");
            return;
        }
        StoredObject stored = new StoredObject(bucket, name,
                objectType == null ? "application/octet-stream" : objectType, content, generations.getAndIncrement());
        // An existing object of the same name is always replaced. Preconditions such as
        // ifGenerationMatch are ignored, while the real service answers 412 when they do not hold.
        objects.put(key(bucket, name), stored);
        sendJson(exchange, 200, metadata(stored));
    }

    private static JsonObject metadata(StoredObject stored) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "storage#object");
        json.addProperty("id", stored.bucket + "/" + stored.name + "/" + stored.generation);
        json.addProperty("name", stored.name);
        json.addProperty("bucket", stored.bucket);
        json.addProperty("generation", String.valueOf(stored.generation));
        json.addProperty("metageneration", "1");
        json.addProperty("contentType", stored.contentType);
        json.addProperty("size", String.valueOf(stored.content.length));
        json.addProperty("md5Hash", md5(stored.content));
        json.addProperty("timeCreated", stored.created.toString());
        json.addProperty("updated", stored.created.toString());
        json.addProperty("storageClass", "STANDARD");
        return json;
    }

    private static void sendMedia(HttpExchange exchange, StoredObject stored) throws IOException {
        byte[] content = stored.content;
        int from = 0;
        int to = content.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            from = bounds[0].isEmpty() ? 0 : (int) Math.min(Long.parseLong(bounds[0]), content.length);
            if (bounds.length > 1 && !bounds[1].isEmpty()) {
                to = (int) Math.min(Long.parseLong(bounds[1]), content.length - 1L);
            }
            partial = true;
        }
        if (partial && from >= content.length && content.length > 0) {
            exchange.getResponseHeaders().add("Content-Range", "bytes */" + content.length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        int length = Math.max(0, to - from + 1);
        exchange.getResponseHeaders().add("Content-Type", stored.contentType);
        exchange.getResponseHeaders().add("x-goog-generation", String.valueOf(stored.generation));
        exchange.getResponseHeaders().add("x-goog-hash", "md5=" + md5(content));
        if (partial) {
            exchange.getResponseHeaders().add("Content-Range",
                    "bytes " + from + "-" + (from + length - 1) + "/" + content.length);
        }
        exchange.sendResponseHeaders(partial ? 206 : 200, length == 0 ? -1 : length);
        if (length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content, from, length);
            }
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The error body carries only code and message, without the errors array that the real JSON
     * API also puts under error.
     */
    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        sendJson(exchange, status, body);
    }

    /** One part of a multipart/related body. */
    private static final class Part {
        String contentType;
        byte[] body;
    }

    private static String boundary(String contentType) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String p = param.trim();
                if (p.startsWith("boundary=")) {
                    return p.substring("boundary=".length()).replace("\"", "");
                }
            }
        }
        throw new IllegalArgumentException("multipart upload without boundary");
    }

    /** The first two parts: the metadata and the media. */
    private static Part[] multipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Part[] parts = new Part[2];
        int index = indexOf(body, delimiter, 0);
        for (int i = 0; i < 2; i++) {
            if (index < 0) {
                throw new IllegalArgumentException("multipart upload needs metadata and media");
            }
            int headersStart = index + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                throw new IllegalArgumentException("malformed multipart upload");
            }
            Part part = new Part();
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) {
                    part.contentType = line.substring("content-type:".length()).trim();
                }
            }
            int bodyStart = headersEnd + 4;
            int bodyEnd = next - 2; // the CRLF before the delimiter
            part.body = java.util.Arrays.copyOfRange(body, bodyStart, Math.max(bodyStart, bodyEnd));
            parts[i] = part;
            index = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                query.put(decode(pair), "");
            } else {
                query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return query;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] content) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
