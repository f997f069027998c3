// Stand-in for the routing server (a server that can't be had here): a small HTTP server on
// 127.0.0.1 that answers the routing API the SDK's route fetchers call (navigation/json, POST and
// GET) and the snap-to-road API (snapToRoads/json), computing every answer from the request.
// Started by tests and by the program's start script (main).
package ai.garvevel.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * POST /navigation/json?key=..&option=.. with a JSON body, or GET /navigation/json with the same
 * names as query parameters: origin, destination and waypoints ("lat,lng", "lat,lng|lat,lng"),
 * alternatives, geometry ("polyline" = precision 5, otherwise 6). The answer is a
 * DirectionsResponse with one leg per pair of consecutive points. POST /snapToRoads/json answers
 * the path's points snapped onto the straight line between their neighbours. A missing or empty
 * key gives 401, a bad coordinate 400; every request is recorded for tests.
 */
public final class RoutingServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    /** Starts a server on an ephemeral port of 127.0.0.1. */
    public static RoutingServer start() throws IOException {
        return start(0);
    }

    /** Starts a server on the given port of 127.0.0.1 (0 = ephemeral). */
    public static RoutingServer start(int port) throws IOException {
        RoutingServer routingServer = new RoutingServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", routingServer::handle);
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "routing-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        routingServer.server = server;
        routingServer.executor = executor;
        return routingServer;
    }

    /** "http://127.0.0.1:PORT". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every request received so far, oldest first. */
    public List<RecordedRequest> requests() {
        return new ArrayList<>(requests);
    }

    /** Starts on args[0] (default 0 = ephemeral), prints the base URL and blocks until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        RoutingServer routingServer = start(port);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            routingServer.stop();
            stopped.countDown();
        }));
        System.out.println(routingServer.baseUrl());
        System.out.flush();
        stopped.await();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = readBody(exchange.getRequestBody());
            RecordedRequest request = new RecordedRequest(method, path, query, exchange.getRequestHeaders(), body);
            requests.add(request);

            boolean navigation = path.endsWith("/navigation/json");
            boolean snapToRoads = path.endsWith("/snapToRoads/json");
            if (!navigation && !snapToRoads) {
                sendError(exchange, 404, "Not Found", "No such endpoint: " + path);
                return;
            }
            if (!("POST".equals(method) || (navigation && "GET".equals(method)))) {
                sendError(exchange, 405, "Method Not Allowed", method + " is not supported on " + path);
                return;
            }

            Map<String, String> params = RecordedRequest.parseQuery(query);
            if (isEmpty(params.get("key"))) {
                params.put("key", keyFromHeaders(request));
            }
            if (isEmpty(params.get("key"))) {
                sendError(exchange, 401, "Unauthorized", "Missing or empty key");
                return;
            }
            if ("POST".equals(method) && !body.trim().isEmpty()) {
                try {
                    JsonElement json = JsonParser.parseString(body);
                    if (!json.isJsonObject()) {
                        throw new JsonParseException("body is not a JSON object");
                    }
                    for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                        JsonElement value = entry.getValue();
                        if (!value.isJsonNull()) {
                            params.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                        }
                    }
                } catch (JsonParseException e) {
                    sendError(exchange, 400, "Invalid Request", "Body is not a JSON object: " + e.getMessage());
                    return;
                }
            }

            JsonObject answer;
            try {
                answer = navigation ? navigation(params) : snapToRoads(params);
            } catch (InvalidRequest e) {
                sendError(exchange, 400, "Invalid Request", e.getMessage());
                return;
            }
            send(exchange, 200, answer);
        } catch (RuntimeException e) {
            sendError(exchange, 500, "Internal Error", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static JsonObject navigation(Map<String, String> params) throws InvalidRequest {
        List<double[]> stops = new ArrayList<>();
        stops.add(parseCoordinate("origin", params.get("origin")));
        String waypoints = params.get("waypoints");
        if (!isEmpty(waypoints)) {
            for (String waypoint : waypoints.split("\\|", -1)) {
                stops.add(parseCoordinate("waypoints", waypoint));
            }
        }
        stops.add(parseCoordinate("destination", params.get("destination")));
        boolean alternatives = "true".equalsIgnoreCase(params.get("alternatives"));
        int precision = "polyline".equals(params.get("geometry")) ? 5 : 6;
        return RouteResponses.directions(stops, alternatives, precision);
    }

    private static JsonObject snapToRoads(Map<String, String> params) throws InvalidRequest {
        String path = params.get("path");
        if (isEmpty(path)) {
            throw new InvalidRequest("path is required");
        }
        List<double[]> points = new ArrayList<>();
        for (String point : path.split("\\|", -1)) {
            points.add(parseCoordinate("path", point));
        }
        if (points.size() < 2) {
            throw new InvalidRequest("path needs at least 2 points");
        }
        return RouteResponses.snapped(points, "geojson".equals(params.get("geometry")));
    }

    /** "lat,lng" → {lat, lng}; throws for a missing, unparseable or out-of-range value. */
    private static double[] parseCoordinate(String name, String text) throws InvalidRequest {
        if (isEmpty(text)) {
            throw new InvalidRequest(name + " is required");
        }
        String[] parts = text.split(",", -1);
        if (parts.length != 2) {
            throw new InvalidRequest("Invalid " + name + " coordinate: " + text);
        }
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } catch (NumberFormatException e) {
            throw new InvalidRequest("Invalid " + name + " coordinate: " + text);
        }
        if (!(Math.abs(lat) <= 90) || !(Math.abs(lng) <= 180)) {
            throw new InvalidRequest("Invalid " + name + " coordinate (out of range): " + text);
        }
        return new double[] {lat, lng};
    }

    /**
     * The clients put the key in a header instead of the query when an API key header name is
     * configured; any header whose name contains "key" is taken as that header.
     */
    private static String keyFromHeaders(RecordedRequest request) {
        for (Map.Entry<String, List<String>> header : request.headers().entrySet()) {
            if (header.getKey().toLowerCase().contains("key") && !header.getValue().isEmpty()
                    && !isEmpty(header.getValue().get(0))) {
                return header.getValue().get(0);
            }
        }
        return null;
    }

    private static void sendError(HttpExchange exchange, int code, String status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("error_message", message);
        send(exchange, code, error);
    }

    private static void send(HttpExchange exchange, int code, JsonObject json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static final class InvalidRequest extends Exception {
        InvalidRequest(String message) {
            super(message);
        }
    }
}
