package ai.garvevel.navigation.core.utils;

import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMisc;

import java.util.ArrayList;
import java.util.List;

/**
 * Line slicing that tolerates degenerate lines.
 */
public final class TurfUtils {

  private TurfUtils() {
  }

  /**
   * The part of the line between the points nearest to start and stop. A line with fewer than two
   * points gives the two points themselves.
   */
  public static LineString lineSlice(Point start, Point stop, LineString line) {
    if (line.coordinates().size() < 2) {
      List<Point> points = new ArrayList<>();
      points.add(start);
      points.add(stop);
      return LineString.fromLngLats(points);
    }
    return TurfMisc.lineSlice(start, stop, line);
  }
}
