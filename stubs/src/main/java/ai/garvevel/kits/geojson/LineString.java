// Stand-in for the map maker's geometry library (not available here), written from its callers.
package ai.garvevel.kits.geojson;

import ai.garvevel.kits.geojson.utils.PolylineUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public final class LineString implements Geometry {
    private final List<Point> coordinates;

    private LineString(List<Point> coordinates) {
        this.coordinates = coordinates;
    }

    /** Wraps the given list; coordinates() hands back this same list. */
    public static LineString fromLngLats(List<Point> points) {
        return new LineString(points);
    }

    public static LineString fromPolyline(String polyline, int precision) {
        return new LineString(PolylineUtils.decode(polyline, precision));
    }

    public static LineString fromJson(String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        return fromCoordinates(object.getAsJsonArray("coordinates"));
    }

    static LineString fromCoordinates(JsonArray array) {
        List<Point> points = new ArrayList<>();
        for (JsonElement element : array) {
            JsonArray pair = element.getAsJsonArray();
            // Only the first two numbers of each position are read, so an altitude is dropped in
            // this stub, while the real library keeps it in the Point.
            points.add(Point.fromLngLat(pair.get(0).getAsDouble(), pair.get(1).getAsDouble()));
        }
        return new LineString(points);
    }

    JsonArray coordinatesJson() {
        JsonArray array = new JsonArray();
        for (Point point : coordinates) {
            JsonArray pair = new JsonArray();
            pair.add(point.longitude());
            pair.add(point.latitude());
            array.add(pair);
        }
        return array;
    }

    public List<Point> coordinates() {
        return coordinates;
    }

    @Override
    public String type() {
        return "LineString";
    }

    @Override
    public String toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("type", type());
        object.add("coordinates", coordinatesJson());
        return object.toString();
    }

    @Override
    public String toString() {
        return toJson();
    }
}
