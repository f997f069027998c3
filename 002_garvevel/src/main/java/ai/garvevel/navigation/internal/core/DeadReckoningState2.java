/*
 * Walks a route step by step to predict evenly spaced future positions from the current speed. The
 * constructor copies the route, the leg and step indices, the speed, the time and the step's
 * remaining distance from the navigation progress. Each predictLocations call samples points along
 * the current step, advances the indices, and turns the points into Locations whose times continue
 * from timeMillis. Repeated calls therefore cover the route one step at a time until routeEnded is
 * set.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.navigation.core.navigator.LegProgress;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.StepProgress;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maintains an index of where we are for dead reckoning
 */
public final class DeadReckoningState2 {

  public int legIndex;
  public int stepIndex;
  /**
   * Set once the last step of the last leg has been sampled. After that, predictLocations returns
   * an empty list.
   */
  public boolean routeEnded = false;
  public double distanceRemaining;
  public float speedMps;
  public long timeMillis;

  public int intervalMs;

  public DirectionsRoute route;
  public double stepDistance;

  public DeadReckoningState2(
      NavigationState state,
      Location startingDrLocation
  ) {
    // With no progress, every field keeps its default and route stays null, so predictions are
    // empty. The starting location is read only in this branch.
    NavProgress progress = state.progress;
    if (progress != null) {
      this.route = progress.route;
      this.legIndex = progress.currentLegIndex;
      this.stepIndex = progress.currentStepIndex;

      // Initial values for location updates.
      speedMps = startingDrLocation.getSpeed();
      timeMillis = startingDrLocation.getTime();
      this.intervalMs =  1000;
      // Metres covered per interval. For example, 12.5 m/s over 1000 ms places the points 12.5 m
      // apart.
      this.stepDistance = (speedMps * intervalMs / 1000f);

      LegProgress leg = state.progress.currentLegProgress;
      if (leg != null) {
        StepProgress stepProgress = leg.currentStepProgress;
        if (stepProgress != null) {
          // Stays 0 when the leg or step progress is missing.
          distanceRemaining = stepProgress.distanceRemaining;
        }
      }
    }
  }

  /**
   * Predicts locations along the current step at fixed time intervals and then advances the
   * index to the next step or leg.
   *
   * @param includeJump whether to start ahead of the current position along the step instead of
   * at the start of the step.
   * @return the predicted locations, in the order expected to appear on the route.
   */
  public ArrayList<Location> predictLocations(boolean includeJump) {
    List<Point> locations = new ArrayList<>();

    if (route != null && route.legs() != null) {
      if (route.legs().size() > legIndex) {
        List<LegStep> steps = route.legs().get(legIndex).steps();
        if (steps != null) {
          final int currentStepIndex = stepIndex;
          if (steps.size() > currentStepIndex) {
            LegStep step = steps.get(currentStepIndex);
            if (step != null && step.geometry() != null) {
              if (!routeEnded) {
                LineString lineString =
                    LineString.fromPolyline(step.geometry(), route.precision());
                Double distance = TurfMeasurement.length(lineString, "meters");
                List<Point> points;
                // A zero-length step, or a speed under 1 m/s, yields no points, but the indices
                // below still advance.
                if (distance <= 0.0) {
                  points = Collections.emptyList();
                } else if (stepDistance < 1) {
                  points = Collections.emptyList();
                } else {
                  // This is the distance already travelled on the step. With includeJump, the
                  // first point lies two seconds of travel beyond it. For example, a 500 m step
                  // with 300 m remaining at 10 m/s gives a start of 220 m and points at 220, 230 …
                  // 490 m, 28 in all. Without the jump, 50 points are sampled starting from 0 m.
                  double distanceRemainingAlongStep = distance - this.distanceRemaining;
                  double start = (includeJump ? (speedMps * 2) + distanceRemainingAlongStep : 0.0);
                  points = new ArrayList<Point>(16);
                  while (start < distance) {
                    points.add(TurfMeasurement.along(lineString, start, "meters"));
                    start += stepDistance;
                  }
                }
                locations.addAll(points);
                // advance to the next step or leg
                List<RouteLeg> legs = route.legs();
                if (legs != null && legIndex < legs.size()) {
                  List<LegStep> legSteps = legs.get(legIndex).steps();
                  if (legSteps != null && stepIndex < legSteps.size()) {
                    boolean isLastStep = (stepIndex == legSteps.size() - 1);
                    boolean isLastRoute = (legIndex == legs.size() - 1);

                    // On the last step of the last leg the indices stay put, and routeEnded blocks
                    // further prediction.
                    routeEnded = isLastStep && isLastRoute;

                    if (!routeEnded) {
                      if (!isLastStep) {
                        this.stepIndex++;
                      } else if (!isLastRoute) {
                        this.legIndex++;
                        this.stepIndex = 0;
                      }
                      // Nothing of the new step has been travelled yet, so all of it remains.
                      List<LegStep> nextSteps = legs.get(legIndex).steps();
                      LegStep nextStep = (nextSteps != null && stepIndex < nextSteps.size())
                          ? nextSteps.get(stepIndex) : null;
                      this.distanceRemaining = (nextStep != null && nextStep.geometry() != null)
                          ? TurfMeasurement.length(
                              LineString.fromPolyline(nextStep.geometry(), route.precision()),
                              "meters")
                          : 0;
                    }
                  } else {
                    routeEnded = true;
                  }
                } else {
                  routeEnded = true;
                }
              }
            }
          }
        }
      }
    }

    // A working copy whose head is always the current point, because each processed point is
    // removed below. Index 1 is therefore the next point.
    List<Point> points = new ArrayList<>(locations);
    ArrayList<Location> predictedLocations = new ArrayList<>();
    for (Point point : locations) {
      Location location = new Location(
          "ai.garvevel.navigation.core.location.reckoning.GarveVelDeadReckoningRouteConverter");
      location.setLatitude(point.latitude());
      location.setLongitude(point.longitude());
      location.setSpeed(speedMps);
      location.setAccuracy(3.0F);
      location.setTime(timeMillis);

      // The final point has no successor, so it gets no bearing.
      if (points.size() >= 2) {
        location.setBearing((float) TurfMeasurement.bearing(point, points.get(1)));
      }

      // Timestamps advance by one interval per point and persist in timeMillis, so the next call
      // continues the sequence.
      timeMillis += intervalMs;
      predictedLocations.add(location);
      points.remove(point);
    }

    return predictedLocations;
  }

}
