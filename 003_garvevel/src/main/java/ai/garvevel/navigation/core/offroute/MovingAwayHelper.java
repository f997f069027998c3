/*
 * Tracks, across successive location fixes, the remaining path length to the maneuver point. It
 * reports movement away once enough growing samples show a rise larger than the allowed offset.
 * movingAwayFromManeuver must be called once per fix to build history in the shared buffer.
 * resetMovingAwayFromManeuverCounter clears that history, and isCounterEmpty shows whether any is
 * held.
 */
package ai.garvevel.navigation.core.offroute;

import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.kits.turf.TurfMisc;
import ai.garvevel.navigation.core.utils.RingBuffer;

import java.util.List;

public class MovingAwayHelper {
  /**
   * Distance history in whole meters: the first entry is the baseline and the last is the latest
   * farther reading. It is created with capacity 5 to match the larger threshold.
   */
  private final RingBuffer<Integer> movingAwayFromManeuverCounter = new RingBuffer<>(5);

  MovingAwayHelper() {}
  /**
   * Determines if the user is moving away from the current maneuver point.
   *
   * @param location The current user location as a {@link Point}.
   * @param remainingStepCoordinates A list of upcoming coordinates on the path for the current maneuver.
   * @param maxTurnCompletionOffset The maximum allowable offset (in meters) before considering the user has completed the turn.
   * @param turnAngle At 90 or more, three samples are enough to decide instead of five.
   * @return `true` if the user is moving away from the maneuver point, `false` otherwise.
   */
  public boolean movingAwayFromManeuver(Point location, List<Point> remainingStepCoordinates, double maxTurnCompletionOffset, double turnAngle) {
    if (paramsInvalid(remainingStepCoordinates)) {
      return false;
    }

    if (remainingStepCoordinates.size() < 2) {
      return false;
    }

    // Sharp turns decide after three samples, gentler ones after five.
    int counterThreshold = 5;
    if (turnAngle >= 90) {
      counterThreshold = 3;
    }

    LineString remainingStepGeometry = LineString.fromLngLats(remainingStepCoordinates);
    // The last coordinate is taken as the maneuver point, so the list must end at it.
    Point maneuverPoint = remainingStepCoordinates.get(remainingStepCoordinates.size() - 1);
    Feature nearestPoint = TurfMisc.nearestPointOnLine(location, remainingStepCoordinates);
    Point nearestPointGeometry = (Point) nearestPoint.geometry();

    // Skipped when the snap lands exactly on the maneuver point, where no slice length exists; the
    // buffer is then left as is.
    if (nearestPointGeometry != null && !maneuverPoint.equals(nearestPointGeometry)) {
      LineString nearestPointToStepPoint = TurfMisc.lineSlice(nearestPointGeometry, maneuverPoint, remainingStepGeometry);
      // Remaining path length from the snapped point to the maneuver point, cut to whole meters by
      // the cast.
      int distance = (int) TurfMeasurement.length(nearestPointToStepPoint, "meters");

      if (movingAwayFromManeuverCounter.isEmpty()) {
        movingAwayFromManeuverCounter.addLast(distance);
      } else if (distance > movingAwayFromManeuverCounter.getLast()) {
        if (movingAwayFromManeuverCounter.size() >= counterThreshold) {
          movingAwayFromManeuverCounter.removeLast();
        }
        movingAwayFromManeuverCounter.addLast(distance);
      } else if (movingAwayFromManeuverCounter.getLast() - distance > maxTurnCompletionOffset) {
        System.out.println("clear counter: " );
        movingAwayFromManeuverCounter.clear();
      }

      // Example with threshold 3 and offset 20: readings 10, 20 and 30 fill the buffer, and a
      // difference of 20 is not above 20. A later 40 replaces 30, giving a difference of 30, so
      // the method returns true.
      if (movingAwayFromManeuverCounter.size() >= counterThreshold) {
        double distanceDiff = movingAwayFromManeuverCounter.getLast() - movingAwayFromManeuverCounter.getFirst();
        System.out.println("distanceDiff: " + distanceDiff);
        return distanceDiff > maxTurnCompletionOffset;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * True for lists with fewer than two points, which cannot form a line; a null list would throw.
   */
  public boolean paramsInvalid(List<Point> remainingStepCoordinates) {
    return remainingStepCoordinates.size() < 2;
  }

  public void resetMovingAwayFromManeuverCounter() {
    movingAwayFromManeuverCounter.clear();
  }
  public boolean isCounterEmpty() {
    return movingAwayFromManeuverCounter.isEmpty();
  }
}
