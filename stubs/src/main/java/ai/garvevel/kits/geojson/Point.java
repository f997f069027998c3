// Stand-in for the map maker's geometry library (not available here), written from its callers.
package ai.garvevel.kits.geojson;

import java.io.Serializable;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

/** Plain fields so that routes holding Points survive Gson reflection; serialises as GeoJSON. */
public final class Point implements Geometry, Serializable {
    private String type = "Point";
    private double[] coordinates;

    private Point() {
        this(0, 0);
    }

    private Point(double longitude, double latitude) {
        coordinates = new double[] {longitude, latitude};
    }

    public static Point fromLngLat(double longitude, double latitude) {
        return new Point(longitude, latitude);
    }

    public double longitude() {
        return coordinates[0];
    }

    public double latitude() {
        return coordinates[1];
    }

    public List<Double> coordinates() {
        return Arrays.asList(coordinates[0], coordinates[1]);
    }

    @Override
    public String type() {
        return "Point";
    }

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point && Arrays.equals(coordinates, ((Point) o).coordinates);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(coordinates);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
