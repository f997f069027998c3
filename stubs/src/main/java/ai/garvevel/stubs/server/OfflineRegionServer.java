// Stand-in for the offline data servers (servers that can't be had here): a small HTTP server on
// 127.0.0.1 that serves the offline region catalog, region details and routing tiles the native
// routing library (its stand-in) downloads, and the map region catalog the map SDK's regional
// offline client reads. Every answer is computed from the area the server is started for: the area
// is cut into a grid of regions of REGION_DEG degrees, each named after its position and holding
// a 4 x 4 grid of tiles. Started by tests and by the program's start script (main).
package ai.garvevel.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Under {@link #baseUrl()} (set it with DefaultOfflineConfigs.setBaseUrl):
 * <ul>
 *   <li>GET /nav/main/basic/regions: {"version","generated_at_ms","regions":[{"region_id",
 *       "country","admin_l1","admin_l2","admin_l3","version","timestamp_sec","total_size",
 *       "tile_count","bbox":[west,south,east,north]}]}</li>
 *   <li>GET /nav/main/basic/regions/{id}: the region's row plus "tiles":[{"level","tile_id",
 *       "size"}] and its "boundary" (GeoJSON Polygon); 404 for an unknown id</li>
 *   <li>GET /nav/main/tile/{level}/{tile_id}: the tile's TILE_BYTES bytes</li>
 *   <li>GET /maps/regions: the same regions for the map SDK, as [{"regionId","name","adminL0",
 *       "adminL1","adminL3","version","totalSize","tileCount","timestamp","bbox"}]</li>
 * </ul>
 * Names come from the grid: the country is the 10-degree block (or the country the server is
 * started with), admin level 1 the 5-degree block, level 2 the 1-degree block and level 3 the
 * region cell itself, e.g. "N48.5 E011.0".
 */
public final class OfflineRegionServer {
    /** Size of a region cell, degrees. */
    public static final double REGION_DEG = 0.5;
    /** Tiles per region side. */
    static final int TILES_PER_SIDE = 4;
    static final int TILE_LEVEL = 2;
    static final int TILE_BYTES = 4096;
    /** Most regions one server offers. */
    static final int MAX_REGIONS = 20_000;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern DETAIL = Pattern.compile(".*/regions/(\\d+)$");
    private static final Pattern TILE = Pattern.compile(".*/tile/(\\d+)/(\\d+)$");
    private static final String PREFIX = "/navigation/default";

    private final double west;
    private final double south;
    private final double east;
    private final double north;
    /** The country every region is listed under; null names it after its 10-degree block. */
    private final String country;
    private final long timestampSec = System.currentTimeMillis() / 1000;
    private final String version = "v" + timestampSec;
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    private OfflineRegionServer(String country, double west, double south, double east, double north) {
        this.country = country;
        this.west = Math.min(west, east);
        this.east = Math.max(west, east);
        this.south = Math.min(south, north);
        this.north = Math.max(south, north);
    }

    /** Starts a server on an ephemeral port of 127.0.0.1 for the area west..east, south..north. */
    public static OfflineRegionServer start(double west, double south, double east, double north) throws IOException {
        return start(null, west, south, east, north, 0);
    }

    /** Same, with every region listed under the given country. */
    public static OfflineRegionServer start(String country, double west, double south, double east, double north)
            throws IOException {
        return start(country, west, south, east, north, 0);
    }

    /** Same, on the given port (0 = ephemeral); a null country names regions after their block. */
    public static OfflineRegionServer start(String country, double west, double south, double east, double north,
                                            int port) throws IOException {
        OfflineRegionServer regionServer = new OfflineRegionServer(country, west, south, east, north);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", regionServer::handle);
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "offline-region-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        regionServer.server = server;
        regionServer.executor = executor;
        return regionServer;
    }

    /** "http://127.0.0.1:PORT/navigation/default", the base the offline URLs are derived from. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every request received so far, oldest first. */
    public List<RecordedRequest> requests() {
        return new ArrayList<>(requests);
    }

    /** The id of the region whose cell holds the point. */
    public static long regionIdAt(double lat, double lng) {
        long row = (long) Math.floor((lat + 90) / REGION_DEG);
        long col = (long) Math.floor((lng + 180) / REGION_DEG);
        return row * Math.round(360 / REGION_DEG) + col + 1;
    }

    /**
     * Starts for the area given as args west south east north (default: one degree around 0,0),
     * args[4] as port (default ephemeral) and args[5] as country (default: the block names),
     * prints the base URL and blocks until killed.
     */
    public static void main(String[] args) throws Exception {
        double[] area = {-0.5, -0.5, 0.5, 0.5};
        for (int i = 0; i < 4 && i < args.length; i++) {
            area[i] = Double.parseDouble(args[i]);
        }
        int port = args.length > 4 ? Integer.parseInt(args[4]) : 0;
        String country = args.length > 5 ? args[5] : null;
        OfflineRegionServer regionServer = start(country, area[0], area[1], area[2], area[3], port);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            regionServer.stop();
            stopped.countDown();
        }));
        System.out.println(regionServer.baseUrl());
        System.out.flush();
        stopped.await();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            requests.add(new RecordedRequest(method, path, exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders(), ""));
            if (!"GET".equals(method)) {
                sendText(exchange, 405, method + " is not supported on " + path);
                return;
            }
            Matcher tile = TILE.matcher(path);
            Matcher detail = DETAIL.matcher(path);
            if (path.endsWith("/maps/regions")) {
                sendJson(exchange, 200, GSON.toJson(mapCatalog()));
            } else if (path.endsWith("/regions")) {
                sendJson(exchange, 200, GSON.toJson(catalog()));
            } else if (detail.matches()) {
                JsonObject region = detail(Long.parseLong(detail.group(1)));
                if (region == null) {
                    sendText(exchange, 404, "No such region: " + detail.group(1));
                } else {
                    sendJson(exchange, 200, GSON.toJson(region));
                }
            } else if (tile.matches()) {
                sendTile(exchange, Integer.parseInt(tile.group(1)), Long.parseLong(tile.group(2)));
            } else {
                sendText(exchange, 404, "No such endpoint: " + path);
            }
        } catch (RuntimeException e) {
            sendText(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    // --- the region grid

    /** The cells (row, col) of the regions that overlap the area. */
    private List<long[]> cells() {
        List<long[]> cells = new ArrayList<>();
        long row0 = (long) Math.floor((south + 90) / REGION_DEG);
        long row1 = (long) Math.floor((north + 90) / REGION_DEG);
        long col0 = (long) Math.floor((west + 180) / REGION_DEG);
        long col1 = (long) Math.floor((east + 180) / REGION_DEG);
        for (long row = row0; row <= row1 && cells.size() < MAX_REGIONS; row++) {
            for (long col = col0; col <= col1 && cells.size() < MAX_REGIONS; col++) {
                cells.add(new long[] {row, col});
            }
        }
        return cells;
    }

    private JsonObject row(long row, long col) {
        double s = row * REGION_DEG - 90;
        double w = col * REGION_DEG - 180;
        JsonObject region = new JsonObject();
        region.addProperty("region_id", row * Math.round(360 / REGION_DEG) + col + 1);
        region.addProperty("country", country != null ? country : blockName(s, w, 10));
        region.addProperty("admin_l1", blockName(s, w, 5));
        region.addProperty("admin_l2", blockName(s, w, 1));
        region.addProperty("admin_l3", cornerName(s, w));
        region.addProperty("version", version);
        region.addProperty("timestamp_sec", timestampSec);
        region.addProperty("total_size", (long) TILES_PER_SIDE * TILES_PER_SIDE * TILE_BYTES);
        region.addProperty("tile_count", TILES_PER_SIDE * TILES_PER_SIDE);
        region.add("bbox", bbox(w, s, w + REGION_DEG, s + REGION_DEG));
        return region;
    }

    private JsonObject catalog() {
        JsonArray regions = new JsonArray();
        for (long[] cell : cells()) {
            regions.add(row(cell[0], cell[1]));
        }
        JsonObject catalog = new JsonObject();
        catalog.addProperty("version", version);
        catalog.addProperty("generated_at_ms", timestampSec * 1000);
        catalog.add("regions", regions);
        return catalog;
    }

    private JsonArray mapCatalog() {
        JsonArray items = new JsonArray();
        for (long[] cell : cells()) {
            JsonObject region = row(cell[0], cell[1]);
            JsonObject item = new JsonObject();
            item.addProperty("regionId", region.get("region_id").getAsLong());
            item.addProperty("name", region.get("admin_l3").getAsString());
            item.addProperty("adminL0", region.get("country").getAsString());
            item.addProperty("adminL1", region.get("admin_l1").getAsString());
            item.addProperty("adminL3", region.get("admin_l3").getAsString());
            item.addProperty("version", version);
            item.addProperty("totalSize", region.get("total_size").getAsLong());
            item.addProperty("tileCount", region.get("tile_count").getAsInt());
            item.addProperty("timestamp", timestampSec);
            item.add("bbox", region.get("bbox"));
            items.add(item);
        }
        return items;
    }

    /** The region's row with its tiles and boundary, or null when it is not in the area. */
    private JsonObject detail(long regionId) {
        long perRow = Math.round(360 / REGION_DEG);
        long row = (regionId - 1) / perRow;
        long col = (regionId - 1) % perRow;
        boolean inArea = false;
        for (long[] cell : cells()) {
            inArea |= cell[0] == row && cell[1] == col;
        }
        if (!inArea) {
            return null;
        }
        JsonObject region = row(row, col);
        double s = row * REGION_DEG - 90;
        double w = col * REGION_DEG - 180;
        double tileDeg = REGION_DEG / TILES_PER_SIDE;
        long tilesPerRow = Math.round(360 / tileDeg);
        JsonArray tiles = new JsonArray();
        for (int ty = 0; ty < TILES_PER_SIDE; ty++) {
            for (int tx = 0; tx < TILES_PER_SIDE; tx++) {
                long tileRow = Math.round((s + 90) / tileDeg) + ty;
                long tileCol = Math.round((w + 180) / tileDeg) + tx;
                JsonObject tile = new JsonObject();
                tile.addProperty("level", TILE_LEVEL);
                tile.addProperty("tile_id", tileRow * tilesPerRow + tileCol);
                tile.addProperty("size", TILE_BYTES);
                tiles.add(tile);
            }
        }
        region.add("tiles", tiles);
        JsonArray ring = new JsonArray();
        double[][] corners = {{w, s}, {w + REGION_DEG, s}, {w + REGION_DEG, s + REGION_DEG}, {w, s + REGION_DEG}, {w, s}};
        for (double[] corner : corners) {
            JsonArray point = new JsonArray();
            point.add(corner[0]);
            point.add(corner[1]);
            ring.add(point);
        }
        JsonArray rings = new JsonArray();
        rings.add(ring);
        JsonObject boundary = new JsonObject();
        boundary.addProperty("type", "Polygon");
        boundary.add("coordinates", rings);
        region.add("boundary", boundary);
        return region;
    }

    /** TILE_BYTES bytes: a header naming the tile and its extent, then bytes derived from its id. */
    private static byte[] tileBytes(int level, long tileId) {
        double tileDeg = REGION_DEG / TILES_PER_SIDE;
        long tilesPerRow = Math.round(360 / tileDeg);
        double s = (tileId / tilesPerRow) * tileDeg - 90;
        double w = (tileId % tilesPerRow) * tileDeg - 180;
        byte[] header = String.format(Locale.US, "GVTILE %d %d %.6f %.6f %.6f %.6f\n", level, tileId, w, s,
                w + tileDeg, s + tileDeg).getBytes(StandardCharsets.US_ASCII);
        byte[] bytes = new byte[TILE_BYTES];
        System.arraycopy(header, 0, bytes, 0, header.length);
        long state = tileId * 6364136223846793005L + 1442695040888963407L;
        for (int i = header.length; i < bytes.length; i++) {
            state = state * 6364136223846793005L + 1442695040888963407L;
            bytes[i] = (byte) (state >>> 56);
        }
        return bytes;
    }

    private static JsonArray bbox(double w, double s, double e, double n) {
        JsonArray box = new JsonArray();
        box.add(w);
        box.add(s);
        box.add(e);
        box.add(n);
        return box;
    }

    /** The block of the given size holding the corner (s, w), named by its south-west corner. */
    private static String blockName(double s, double w, int size) {
        double blockS = Math.floor(s / size) * size;
        double blockW = Math.floor(w / size) * size;
        return String.format(Locale.US, "%s%02d %s%03d", blockS < 0 ? "S" : "N", (int) Math.abs(blockS),
                blockW < 0 ? "W" : "E", (int) Math.abs(blockW));
    }

    private static String cornerName(double s, double w) {
        return String.format(Locale.US, "%s%04.1f %s%05.1f", s < 0 ? "S" : "N", Math.abs(s), w < 0 ? "W" : "E",
                Math.abs(w));
    }

    private void sendTile(HttpExchange exchange, int level, long tileId) throws IOException {
        byte[] bytes = tileBytes(level, tileId);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendText(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
