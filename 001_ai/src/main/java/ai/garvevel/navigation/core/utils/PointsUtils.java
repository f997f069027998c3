package ai.garvevel.navigation.core.utils;

import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.kits.turf.TurfMisc;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.StepProgress;

import java.util.ArrayList;
import java.util.List;

/**
 * Points of the maneuver arrow: the last stretch of the current step joined to the first stretch
 * of the upcoming one.
 */
public final class PointsUtils {

  public static final int U_TURN_LEFT = 0;
  public static final int U_TURN_RIGHT = 1;

  /**
   * Meters of route drawn on each side of the maneuver.
   */
  private static final double ARROW_LENGTH_METERS = 30;

  private PointsUtils() {
  }

  public static List<Point> obtainArrowPointsFrom(NavProgress progress) {
    if (progress == null || progress.currentLegProgress == null) {
      return new ArrayList<>();
    }
    return obtainArrowPointsFromStepProgress(progress.currentLegProgress.currentStepProgress);
  }

  /**
   * The last 30 m of the current step followed by the first 30 m of the upcoming step; empty when
   * either step has fewer than two points or no length.
   */
  public static List<Point> obtainArrowPointsFromStepProgress(StepProgress stepProgress) {
    List<Point> arrow = new ArrayList<>();
    if (stepProgress == null || stepProgress.currentStepPoints == null || stepProgress.upcomingStepPoints == null
        || stepProgress.currentStepPoints.size() < 2 || stepProgress.upcomingStepPoints.size() < 2) {
      return arrow;
    }
    LineString current = LineString.fromLngLats(stepProgress.currentStepPoints);
    double currentLength = TurfMeasurement.length(current, "meters");
    LineString upcoming = LineString.fromLngLats(stepProgress.upcomingStepPoints);
    double upcomingLength = TurfMeasurement.length(upcoming, "meters");
    if (currentLength <= 0 || upcomingLength <= 0) {
      return arrow;
    }
    LineString before = TurfMisc.lineSliceAlong(current, Math.max(0, currentLength - ARROW_LENGTH_METERS),
        currentLength, "meters");
    LineString after = TurfMisc.lineSliceAlong(upcoming, 0, Math.min(ARROW_LENGTH_METERS, upcomingLength), "meters");
    arrow.addAll(before.coordinates());
    arrow.addAll(after.coordinates());
    return arrow;
  }

  /**
   * U_TURN_RIGHT when the arrow bends clockwise from its first to its last segment, otherwise
   * U_TURN_LEFT.
   */
  public static int calculateUTurnDirection(List<Point> arrowPoints) {
    if (arrowPoints == null || arrowPoints.size() < 3) {
      return U_TURN_LEFT;
    }
    double firstBearing = TurfMeasurement.bearing(arrowPoints.get(0), arrowPoints.get(1));
    double middleBearing = TurfMeasurement.bearing(arrowPoints.get(arrowPoints.size() / 2 - 1),
        arrowPoints.get(arrowPoints.size() / 2));
    double turn = MathUtils.wrap(middleBearing - firstBearing, -180, 180);
    if (turn == 0) {
      double lastBearing = TurfMeasurement.bearing(arrowPoints.get(arrowPoints.size() - 2),
          arrowPoints.get(arrowPoints.size() - 1));
      turn = MathUtils.wrap(lastBearing - firstBearing, -180, 180);
    }
    return turn > 0 ? U_TURN_RIGHT : U_TURN_LEFT;
  }
}
