package ai.garvevel.navigation.core.utils;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.geojson.utils.PolylineUtils;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.kits.turf.TurfMisc;

import java.util.List;

/**
 * Distances and angles between the user and the route.
 */
public final class MeasurementUtils {

  private MeasurementUtils() {
  }

  /**
   * Distance in meters from the point to the nearest point of the step's geometry. A step with a
   * single point measures to that point; a step without geometry measures to its maneuver
   * location.
   */
  public static double userTrueDistanceFromStep(Point usersRawLocation, LegStep step, int precision) {
    if (step == null) {
      throw new RuntimeException("No step to measure the distance from");
    }
    if (step.geometry() == null) {
      return TurfMeasurement.distance(usersRawLocation, step.maneuver().location(), "meters");
    }
    List<Point> coordinates = PolylineUtils.decode(step.geometry(), precision);
    if (coordinates.isEmpty()) {
      return TurfMeasurement.distance(usersRawLocation, step.maneuver().location(), "meters");
    }
    if (coordinates.size() == 1) {
      return TurfMeasurement.distance(usersRawLocation, coordinates.get(0), "meters");
    }
    Point snapped = (Point) TurfMisc.nearestPointOnLine(usersRawLocation, coordinates).geometry();
    return TurfMeasurement.distance(usersRawLocation, snapped, "meters");
  }

  /**
   * Difference between two bearings, from 0 to 180 degrees.
   */
  public static double angleDifference(double bearing, double otherBearing) {
    return MathUtils.differenceBetweenAngles(bearing, otherBearing);
  }

  /**
   * Angle between a route bearing and the user's bearing, from 0 to 180 degrees.
   */
  public static double getBearingActualAngle(double bearing, double userBearing) {
    return MathUtils.differenceBetweenAngles(bearing, userBearing);
  }
}
