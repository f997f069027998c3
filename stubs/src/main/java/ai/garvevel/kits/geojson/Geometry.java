// Stand-in for the map maker's geometry library (not available here), written from its callers.
package ai.garvevel.kits.geojson;

public interface Geometry {
    String type();

    String toJson();
}
