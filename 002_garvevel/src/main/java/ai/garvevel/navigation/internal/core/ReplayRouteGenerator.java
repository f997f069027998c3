/*
 * Replays a route as simulated GPS fixes, one route step per call to nextLocations. The step's
 * polyline is decoded, sampled every stepMeters metres and turned into Location objects, and then
 * advance moves the leg and step cursors on. The cursors, finished and nextTimeMillis persist
 * across calls, so steps are consumed strictly in order and timestamps keep rising from one batch
 * to the next. Once the last step of the last leg has been returned, later calls yield an empty
 * list.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ReplayRouteGenerator {

  public final DirectionsRoute route;
  public final int timeStepSeconds;

  /**
   * Set by advance once the final step has been handed out.
   */
  public boolean finished = false;
  public int legIndex = 0;
  public int stepIndex = 0;
  /**
   * Replay speed in km/h; toLocations converts it to metres per second for each fix.
   */
  public int speed;
  // Distance travelled between two consecutive replayed locations.
  public final double stepMeters;
  /**
   * Timestamp of the next emitted fix, starting at 0 and growing by timeStepSeconds * 1000 per
   * fix.
   */
  public long nextTimeMillis;

  public ReplayRouteGenerator(DirectionsRoute route, int speedKph, int timeStepSeconds) {
    this.route = route;
    speed = speedKph;
    // A non-positive step is raised to 1 second.
    this.timeStepSeconds = timeStepSeconds > 0 ? timeStepSeconds : 1;
    // Example: 36 km/h with a 1 s step gives 36 * 1000 * 1 / 3600 = 10 metres.
    stepMeters = speedKph * 1000.0 * this.timeStepSeconds / 3600.0;
  }

  public final ArrayList<Location> nextLocations() {
    List<Point> points = new ArrayList<>();

    List<RouteLeg> legs = route.legs();
    // The early exits return an empty list; only the missing-geometry exit moves the cursors on.
    if (finished || legs == null || legs.size() <= legIndex) {
      return toLocations(points);
    }

    List<LegStep> steps = legs.get(legIndex).steps();
    if (steps == null || steps.size() <= stepIndex) {
      return toLocations(points);
    }

    LegStep currentStep = steps.get(stepIndex);
    String geometry = currentStep.geometry();
    if (geometry == null) {
      advance();
      return toLocations(points);
    }

    LineString stepLine = LineString.fromPolyline(geometry, route.precision());
    points.addAll(sampleLine(stepLine));

    // The cursors move only after sampling, so the returned points belong to the step that was
    // current on entry.
    advance();
    return toLocations(points);
  }

  /**
   * Samples at 0, stepMeters, 2 * stepMeters and so on, strictly below the line length; a 25 m
   * line at 10 m spacing yields points at 0, 10 and 20 m. A zero-length line yields nothing.
   */
  public final List<Point> sampleLine(LineString line) {
    double length = TurfMeasurement.length(line, "meters");
    if (length <= 0) {
      return Collections.emptyList();
    }

    List<Point> points = new ArrayList<>();
    double distanceMeters = 0;
    while (distanceMeters < length) {
      Point point = TurfMeasurement.along(line, distanceMeters, "meters");
      points.add(point);
      distanceMeters += stepMeters;
    }
    return points;
  }

  public final ArrayList<Location> toLocations(List<Point> points) {
    // Working copy whose head is always the current point, so element 1 is the next point for the
    // bearing.
    ArrayList<Point> localPoints = new ArrayList<>(points);
    ArrayList<Location> locations = new ArrayList<>();

    for (Point point : points) {
      Location location = new Location("ai.garvevel.navigation.core.location.replay.ReplayRouteLocationEngine");
      location.setLatitude(point.latitude());
      location.setLongitude(point.longitude());
      location.setSpeed((float) (speed * 1000.0 / 3600.0));
      location.setAccuracy(3.0f);
      location.setTime(nextTimeMillis);

      if (localPoints.size() >= 2) {
        double bearing = TurfMeasurement.bearing(point, localPoints.get(1));
        location.setBearing((float) bearing);
      }

      nextTimeMillis += timeStepSeconds * 1000L;
      locations.add(location);
      // With [p0, p1, p2], p0 takes its bearing toward p1 and p1 toward p2, while p2 has no
      // successor and keeps the default bearing.
      localPoints.remove(point);
    }

    return locations;
  }

  public final void advance() {
    if (route.legs() == null) {
      return;
    }

    List<LegStep> steps = route.legs().get(legIndex).steps();
    if (steps == null) {
      return;
    }

    // True only on the last step of the last leg, which has already been sampled by then.
    finished =
            legIndex == route.legs().size() - 1
                    && stepIndex == steps.size() - 1;
    if (finished) {
      return;
    }

    if (stepIndex < steps.size() - 1) {
      stepIndex++;
    } else if (legIndex < route.legs().size() - 1) {
      legIndex++;
      stepIndex = 0;
    }
  }

  /**
   * Starts at a given leg and step, with speed in km/h as in the other constructor.
   */
  public ReplayRouteGenerator(DirectionsRoute route, int speed, int timeStepSeconds, int legIndex, int stepIndex) {
    this.legIndex = legIndex;
    this.stepIndex = stepIndex;
    this.route = route;
    this.speed = speed;
    this.timeStepSeconds = timeStepSeconds > 0 ? timeStepSeconds : 1;
    this.stepMeters = speed * 1000.0 * this.timeStepSeconds / 3600.0;
  }
}
