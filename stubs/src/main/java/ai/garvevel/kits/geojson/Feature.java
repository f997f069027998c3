// Stand-in for the map maker's geometry library (not available here), written from its callers.
package ai.garvevel.kits.geojson;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Feature {
    private final Geometry geometry;
    private final JsonObject properties = new JsonObject();

    private Feature(Geometry geometry) {
        this.geometry = geometry;
    }

    public static Feature fromGeometry(Geometry geometry) {
        return new Feature(geometry);
    }

    public Geometry geometry() {
        return geometry;
    }

    public void addStringProperty(String key, String value) {
        properties.addProperty(key, value);
    }

    public void addBooleanProperty(String key, Boolean value) {
        properties.addProperty(key, value);
    }

    public void addNumberProperty(String key, Number value) {
        properties.addProperty(key, value);
    }

    public Number getNumberProperty(String key) {
        JsonElement value = properties.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsNumber();
    }

    public String getStringProperty(String key) {
        JsonElement value = properties.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public String toJson() {
        return toJsonObject().toString();
    }

    JsonObject toJsonObject() {
        JsonObject object = new JsonObject();
        object.addProperty("type", "Feature");
        // Properties are always written here, even when empty, while the real library's toJson
        // leaves an empty properties object out; no id or bbox is written in this stub.
        object.add("geometry", geometry == null ? JsonNull.INSTANCE : JsonParser.parseString(geometry.toJson()));
        object.add("properties", properties);
        return object;
    }

    @Override
    public String toString() {
        return toJson();
    }
}
