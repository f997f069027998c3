// Stand-in for the map maker's geometry library (not available here), written from its callers.
package ai.garvevel.kits.geojson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public final class MultiLineString implements Geometry {
    private final List<LineString> lineStrings;

    private MultiLineString(List<LineString> lineStrings) {
        this.lineStrings = lineStrings;
    }

    /**
     * A bbox in the input is ignored here and none is written by toJson, unlike the real library,
     * whose geometries carry an optional bbox.
     */
    public static MultiLineString fromJson(String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        List<LineString> lines = new ArrayList<>();
        for (JsonElement line : object.getAsJsonArray("coordinates")) {
            lines.add(LineString.fromCoordinates(line.getAsJsonArray()));
        }
        return new MultiLineString(lines);
    }

    public List<LineString> lineStrings() {
        return lineStrings;
    }

    @Override
    public String type() {
        return "MultiLineString";
    }

    @Override
    public String toJson() {
        JsonArray lines = new JsonArray();
        for (LineString line : lineStrings) {
            lines.add(line.coordinatesJson());
        }
        JsonObject object = new JsonObject();
        object.addProperty("type", type());
        object.add("coordinates", lines);
        return object.toString();
    }
}
