/*
 * Reads the first data row of a route CSV into an immutable value. Header names are trimmed,
 * stripped of the byte order mark and lowercased. Origin and destination are not stored; each is
 * worked out on every call from the start or end text, then the waypoints parsed from JSON, then
 * the encoded geometry. read() calls both getters once, so a file with no usable endpoint fails at
 * load time.
 */
package ai.garvevel.navigation.debug.csv;

import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.geojson.utils.PolylineUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Parsed route row from a route CSV file. */
public final class CsvRouteData {
  private final double routeDistance;
  private final double expectedTravelTime;
  private final String startLatLng;
  private final String endLatLng;
  private final String profileIdentifier;
  private final String routeType;
  /**
   * Encoded polyline text, decoded at precision 6 only when an endpoint must come from the
   * geometry.
   */
  private final String routeGeometry;
  private final List<Point> waypoints;

  private CsvRouteData(
      double routeDistance,
      double expectedTravelTime,
      String startLatLng,
      String endLatLng,
      String profileIdentifier,
      String routeType,
      String routeGeometry,
      List<Point> waypoints) {
    this.routeDistance = routeDistance;
    this.expectedTravelTime = expectedTravelTime;
    this.startLatLng = startLatLng;
    this.endLatLng = endLatLng;
    this.profileIdentifier = profileIdentifier;
    this.routeType = routeType;
    this.routeGeometry = routeGeometry;
    // Copied and wrapped, so later changes to the caller's list do not reach this object.
    this.waypoints = Collections.unmodifiableList(new ArrayList<>(waypoints));
  }

  public static CsvRouteData read(File file) throws IOException {
    List<List<String>> rows = CsvParser.read(file);
    // A file with only a header is an error here rather than an empty result.
    if (rows.size() < 2) throw new IOException("No route data found in " + file.getName());
    Map<String, Integer> columns = columns(rows.get(0));
    // Only the first data row is used; any later rows are ignored.
    List<String> row = rows.get(1);
    String geometry = value(row, columns, "routegeometry");
    CsvRouteData route =
        new CsvRouteData(
            number(value(row, columns, "routedistance")),
            number(value(row, columns, "expectedtraveltime")),
            value(row, columns, "startlatlng"),
            value(row, columns, "endlatlng"),
            value(row, columns, "profileidentifier"),
            value(row, columns, "routetype"),
            geometry,
            parseWaypoints(value(row, columns, "waypoints")));
    // The results are thrown away; the calls are made only so that an unusable route throws
    // IOException now rather than later.
    route.getOrigin();
    route.getDestination();
    return route;
  }

  public double getRouteDistance() {
    return routeDistance;
  }

  public double getExpectedTravelTime() {
    return expectedTravelTime;
  }

  /** The route origin: the start coordinate, else the first waypoint, else the first geometry point. */
  public Point getOrigin() throws IOException {
    Point point = parseLatLng(startLatLng);
    if (point != null) return point;
    if (!waypoints.isEmpty()) return waypoints.get(0);
    return geometryEndpoint(true);
  }

  /** The route destination: the end coordinate, else the last waypoint, else the last geometry point. */
  public Point getDestination() throws IOException {
    Point point = parseLatLng(endLatLng);
    if (point != null) return point;
    // The destination needs at least two waypoints, so a single waypoint can serve only as the
    // origin and the destination falls back to the geometry.
    if (waypoints.size() > 1) return waypoints.get(waypoints.size() - 1);
    return geometryEndpoint(false);
  }

  /** The waypoints between the first and the last one. */
  public List<Point> getIntermediateWaypoints() {
    // With 4 waypoints this returns those at index 1 and 2; with 2 or fewer it returns none.
    if (waypoints.size() <= 2) return Collections.emptyList();
    return new ArrayList<>(waypoints.subList(1, waypoints.size() - 1));
  }

  public String getProfileIdentifier() {
    return profileIdentifier;
  }

  public String getRouteType() {
    return routeType;
  }

  public String getRouteGeometry() {
    return routeGeometry;
  }

  /**
   * Empty geometry, fewer than two decoded points and decode failures all surface as IOException.
   */
  private Point geometryEndpoint(boolean origin) throws IOException {
    if (routeGeometry.isEmpty()) {
      throw new IOException("Route CSV has no usable start/end coordinate or geometry");
    }
    try {
      List<Point> points = PolylineUtils.decode(routeGeometry, 6);
      if (points.size() < 2) throw new IOException("Route geometry contains fewer than two points");
      return origin ? points.get(0) : points.get(points.size() - 1);
    } catch (RuntimeException exception) {
      throw new IOException("Cannot decode route geometry", exception);
    }
  }

  private static Point parseLatLng(String value) {
    if (value == null || value.trim().isEmpty()) return null;
    // Quotes are removed and the order is latitude, longitude: "52.5, 13.4" gives latitude 52.5
    // and longitude 13.4, passed to fromLngLat longitude first.
    String clean = value.replace("\"", "").trim();
    String[] parts = clean.split(",");
    if (parts.length < 2) return null;
    try {
      double latitude = Double.parseDouble(parts[0].trim());
      double longitude = Double.parseDouble(parts[1].trim());
      // 0,0 counts as no coordinate, so the caller falls back to waypoints or geometry.
      if ((latitude == 0.0 && longitude == 0.0)
          || latitude < -90.0
          || latitude > 90.0
          || longitude < -180.0
          || longitude > 180.0) {
        return null;
      }
      return Point.fromLngLat(longitude, latitude);
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  private static List<Point> parseWaypoints(String value) {
    if (value == null || value.trim().isEmpty()) return Collections.emptyList();
    List<Point> result = new ArrayList<>();
    try {
      // Expects a JSON array of objects with lat and lng; an object missing either field keeps
      // 0.0, and out-of-range entries are skipped.
      Type type = new TypeToken<List<WaypointValue>>() {}.getType();
      List<WaypointValue> values = new Gson().fromJson(value, type);
      if (values == null) return Collections.emptyList();
      for (WaypointValue waypoint : values) {
        if (waypoint == null) continue;
        double latitude = waypoint.lat;
        double longitude = waypoint.lng;
        if (latitude < -90.0 || latitude > 90.0 || longitude < -180.0 || longitude > 180.0) continue;
        result.add(Point.fromLngLat(longitude, latitude));
      }
    } catch (Exception ignored) {
      return Collections.emptyList();
    }
    return result;
  }

  private static final class WaypointValue {
    @SerializedName("lat")
    double lat;
    @SerializedName("lng")
    double lng;
  }

  private static Map<String, Integer> columns(List<String> header) {
    Map<String, Integer> result = new HashMap<>();
    for (int i = 0; i < header.size(); i++) {
      result.put(header.get(i).replace("\uFEFF", "").trim().toLowerCase(Locale.US), i);
    }
    return result;
  }

  private static String value(List<String> row, Map<String, Integer> columns, String name) {
    Integer index = columns.get(name);
    return index != null && index < row.size() ? row.get(index).trim() : "";
  }

  /**
   * Empty or non-numeric text becomes 0.0, so a bad distance or time never stops the read.
   */
  private static double number(String value) {
    try {
      return value == null || value.isEmpty() ? 0.0 : Double.parseDouble(value);
    } catch (NumberFormatException ignored) {
      return 0.0;
    }
  }
}
