/*
 * Computes the navigation camera's target, tilt and zoom from route progress, overriding the base
 * simple camera while guidance is active. Static classifiers look at the current and upcoming
 * steps: maneuver type, roundabouts, intersection lanes, bearings and entries, and road classes.
 * Their results feed both tilt and zoom. Tilt flattens as the step's remaining distance shrinks,
 * and the ramp is longer near complex maneuvers or at speed. Zoom keeps state across calls in the
 * last step, distance bucket, context signature and one-shot time thresholds, and recomputes a
 * fitted, context-driven zoom only when one of these changes. Otherwise it falls back to the base
 * or current map zoom, and the overview flag replaces all three outputs with fixed values.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.StepIntersection;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.camera.CameraPosition;
import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.maps.geometry.LatLngBounds;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigation.camera.RouteInformation;
import ai.garvevel.navigation.core.navigation.camera.SimpleCamera;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.StepProgress;
import ai.garvevel.navigation.core.tunnel.RoadClass;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class NavigationCamera2 extends SimpleCamera {

  public GarvevelMap map;
  /**
   * Default tilt and zoom limits; the constructor replaces all four with values from the engine
   * config.
   */
  public double maxTilt = 40.0;
  public double minTilt = 5.0;
  public double maxZoom = 18.0;
  public double minZoom = 14.5;

  /**
   * Fixed 0,0 point returned as the camera target while in overview mode.
   */
  public static final Point origin = Point.fromLngLat(0.0, 0.0);

  /**
   * When true, target, tilt and zoom return fixed overview values, and zoom touches none of its
   * state.
   */
  public boolean overview = false;
  /**
   * One-shot flag: the next guided zoom call clears it and recomputes without updating step,
   * bucket or signature state.
   */
  public boolean skipUpdate;
  public LegStep lastStep;

  /**
   * Base distance over which tilt ramps down from maxTilt; tilt() widens it near complex maneuvers
   * or at speed.
   */
  public final double tiltDistanceLimit = 180.0;

  /**
   * Time thresholds compared against the step's remaining and total duration; each fires at most
   * once per step and triggers a zoom recompute.
   */
  public final ArrayList<ValueFlagHolder> zoomThresholds = new ArrayList<>();
  /**
   * Distance bucket and context signature from the previous zoom call; -1 means no bucket yet, so
   * the next comparison counts as a change.
   */
  public int lastZoomBucket = -1;
  public String lastRouteSignature = "";

  public NavigationCamera2(GarvevelMap map, NavEngineConfig config) {
    this.map = map;

    maxTilt = config.maxNavCameraTilt();
    minTilt = config.minNavCameraTilt();
    maxZoom = config.maxNavCameraZoom();
    minZoom = config.minNavCameraZoom();

    // Order matters: the threshold loop activates the first inactive match, scanning from 120
    // downward.
    zoomThresholds.add(new ValueFlagHolder(120));
    zoomThresholds.add(new ValueFlagHolder(100));
    zoomThresholds.add(new ValueFlagHolder(80));
    zoomThresholds.add(new ValueFlagHolder(40));
    zoomThresholds.add(new ValueFlagHolder(20));
    zoomThresholds.add(new ValueFlagHolder(10));
    zoomThresholds.add(new ValueFlagHolder(5));
  }

  /**
   * True for fork, merge, on ramp, off ramp and end of road, compared case-insensitively, and for
   * continue with a modifier other than straight; a null step, maneuver or type gives false.
   */
  public static boolean isComplexManeuver(LegStep step) {
    String type =
      step != null && step.maneuver() != null && step.maneuver().type() != null
        ? step.maneuver().type().toLowerCase(Locale.US)
        : null;
    if (type == null) {
      return false;
    }

    if (
      "fork".equals(type) ||
      "merge".equals(type) ||
      "on ramp".equals(type) ||
      "off ramp".equals(type) ||
      "end of road".equals(type)
    ) {
      return true;
    }

    if ("continue".equals(type)) {
      String modifier = step.maneuver() != null ? step.maneuver().modifier() : null;
      if (modifier == null || "straight".equals(modifier.toLowerCase(Locale.US))) {
        return false;
      }
      return true;
    }

    return false;
  }

  /**
   * A missing step, maneuver or type leaves type null, which matches none of the five names, so
   * the result is false.
   */
  public static boolean isRoundaboutStep(LegStep step) {
    String type =
      step != null && step.maneuver() != null && step.maneuver().type() != null
        ? step.maneuver().type().toLowerCase(Locale.US)
        : null;
    return (
      "roundabout".equals(type) ||
      "rotary".equals(type) ||
      "roundabout turn".equals(type) ||
      "exit roundabout".equals(type) ||
      "exit rotary".equals(type)
    );
  }

  /**
   * True if any single intersection has at least 3 lanes, 4 bearings or 3 true entry flags; counts
   * are per intersection and are not summed across the step, and null intersections are skipped.
   */
  public static boolean hasComplexIntersection(LegStep step) {
    if (step == null || step.intersections() == null) {
      return false;
    }

    for (StepIntersection intersection : step.intersections()) {
      if (intersection == null) {
        continue;
      }

      if (intersection.lanes() != null && intersection.lanes().size() >= 3) {
        return true;
      }

      if (intersection.bearings() != null && intersection.bearings().size() >= 4) {
        return true;
      }

      int transitions = 0;
      if (intersection.entry() != null) {
        for (Boolean entry : intersection.entry()) {
          if (Boolean.TRUE.equals(entry)) {
            transitions++;
          }
        }
      }
      if (transitions >= 3) {
        return true;
      }
    }

    return false;
  }

  /**
   * Exact, case-sensitive test for the class name in any intersection's class list.
   */
  public static boolean hasIntersectionClass(LegStep step, String wantedClass) {
    if (step == null || wantedClass == null || step.intersections() == null) {
      return false;
    }

    for (StepIntersection intersection : step.intersections()) {
      if (intersection == null || intersection.classes() == null) {
        continue;
      }

      if (intersection.classes().contains(wantedClass)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Overview wins first, then the device location, then the base camera's route target, and the
   * map's current target only when there is neither a location nor a route.
   */
  @Override
  public Point target(RouteInformation routeInformation) {
    if (overview) {
      return origin;
    } else if (routeInformation.location() != null) {
      Location location = routeInformation.location();
      return Point.fromLngLat(location.getLongitude(), location.getLatitude());
    } else if (routeInformation.route() != null) {
      return super.target(routeInformation);
    } else {
      LatLng latLng = map.getCameraPosition().target;
      return Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
    }
  }

  @Override
  public double tilt(RouteInformation routeInformation) {
    if (overview) return 50.0;
    NavProgress progress = routeInformation.routeProgress();
    if (progress != null) {
      double distanceRemaining = progress.currentLegProgress.currentStepProgress.distanceRemaining;
      Location location = routeInformation.location();
      double adaptiveLimit = tiltDistanceLimit;

      StepProgress stepProgress = progress.currentLegProgress.currentStepProgress;
      LegStep currentStep = stepProgress.currentStep;
      LegStep nextStep = stepProgress.upComingStep;
      boolean complexContext =
        isComplexManeuver(nextStep) ||
        isRoundaboutStep(nextStep) ||
        hasComplexIntersection(currentStep) ||
        hasComplexIntersection(nextStep);

      // A complex next maneuver or intersection stretches the ramp to at least 300, so flattening
      // starts earlier.
      if (complexContext) {
        adaptiveLimit = Math.max(adaptiveLimit, 300.0);
      }

      // At 22 m/s or more (Location speed is in meters per second), complex contexts stretch the
      // ramp further to 500; speed on its own changes nothing.
      if (location != null && location.getSpeed() >= 22.0f && complexContext) {
        adaptiveLimit = Math.max(adaptiveLimit, 500.0);
      }

      // Tilt scales linearly with remaining distance inside the limit and stays at maxTilt beyond
      // it. With maxTilt 40, minTilt 5 and a limit of 180, 90 remaining gives 40 × 0.5 = 20, while
      // 10 remaining gives 2.2, which is raised to the minTilt of 5.
      double distanceFactor =
        distanceRemaining <= adaptiveLimit ? Math.min(distanceRemaining, adaptiveLimit) / adaptiveLimit : 1.0;

      return Math.max(maxTilt * distanceFactor, minTilt);
    } else {
      return super.tilt(routeInformation);
    }
  }

  @Override
  public double zoom(RouteInformation routeInformation) {
    // Overview returns a fixed 16 before any zoom state is read or reset.
    if (overview) return 16.0;

    if (
      routeInformation.location() != null &&
      routeInformation.routeProgress() != null &&
      routeInformation.routeProgress() != null
    ) {
      // Consuming skipUpdate falls straight through to the full recompute below.
      if (skipUpdate) {
        skipUpdate = false;
      } else {
        // A new step clears every threshold and the bucket and then recomputes. On the next calls,
        // the cleared bucket and then the cleared signature each count as a change, so those calls
        // recompute as well.
        boolean stepChanged =
          lastStep == null ||
          !lastStep.equals(routeInformation.routeProgress().currentLegProgress.currentStepProgress.currentStep);
        lastStep = routeInformation.routeProgress().currentLegProgress.currentStepProgress.currentStep;
        if (stepChanged) {
          for (ValueFlagHolder zoomThreshold : zoomThresholds) {
            zoomThreshold.active = false;
          }
          lastZoomBucket = -1;
          lastRouteSignature = "";
        }

        if (!stepChanged) {
          StepProgress stepProgress = routeInformation.routeProgress().currentLegProgress.currentStepProgress;
          double distanceRemaining = stepProgress.distanceRemaining;
          int distanceBucket;
          // The buckets match the distance steps of the dynamic target below, so crossing 500,
          // 250, 120, 60 or 30 forces a recompute.
          if (distanceRemaining <= 30.0) {
            distanceBucket = 5;
          } else if (distanceRemaining <= 60.0) {
            distanceBucket = 4;
          } else if (distanceRemaining <= 120.0) {
            distanceBucket = 3;
          } else if (distanceRemaining <= 250.0) {
            distanceBucket = 2;
          } else if (distanceRemaining <= 500.0) {
            distanceBucket = 1;
          } else {
            distanceBucket = 0;
          }
          boolean bucketChanged = distanceBucket != lastZoomBucket;
          lastZoomBucket = distanceBucket;

          if (!bucketChanged) {
            LegStep currentStep = stepProgress.currentStep;
            LegStep nextStep = stepProgress.upComingStep;
            // Joins the eight booleans that drive the zoom target; a flip in any maneuver,
            // intersection or road-class check forces a recompute.
            String routeSignature =
              isComplexManeuver(nextStep) +
              "|" +
              isRoundaboutStep(nextStep) +
              "|" +
              hasComplexIntersection(currentStep) +
              "|" +
              hasComplexIntersection(nextStep) +
              "|" +
              hasIntersectionClass(currentStep, RoadClass.HIGHWAY) +
              "|" +
              hasIntersectionClass(currentStep, RoadClass.MOTORWAY) +
              "|" +
              hasIntersectionClass(currentStep, RoadClass.TUNNEL) +
              "|" +
              hasIntersectionClass(nextStep, RoadClass.TUNNEL);
            if (!routeSignature.equals(lastRouteSignature)) {
              lastRouteSignature = routeSignature;
            } else {
              double remainingTime =
                routeInformation.routeProgress().currentLegProgress.currentStepProgress.durationRemaining;
              double totalTime =
                routeInformation
                  .routeProgress()
                  .currentLegProgress.currentStepProgress.currentStep.duration();
              boolean thresholdReached = false;
              // At most one threshold fires per call. Example: with a step duration of 90 and 70
              // remaining, 120 and 100 fail because the total is not above them, and 80 fires. A
              // later call with 35 remaining fires 40. Thresholds above the step's total duration
              // never fire.
              for (int ix = 0; ix < zoomThresholds.size(); ix++) {
                ValueFlagHolder threshold = zoomThresholds.get(ix);
                if (
                  !threshold.active &&
                  remainingTime < threshold.distance &&
                  totalTime > threshold.distance &&
                  !threshold.active
                ) {
                  threshold.active = true;
                  thresholdReached = true;
                  break;
                }
              }
              // Nothing changed since the last update: fall back to the default camera zoom.
              if (!thresholdReached) {
                if (routeInformation.route() != null) return super.zoom(routeInformation);
                return map.getCameraPosition().zoom;
              }
            }
          }
        }
      }
    } else {
      if (routeInformation.route() != null) return super.zoom(routeInformation);
      return map.getCameraPosition().zoom;
    }

    if (routeInformation.routeProgress() == null) {
      return map.getCameraPosition().zoom;
    }

    // location is non-null here, because the branch above returns whenever it is missing.
    Location location = routeInformation.location();
    LegStep upcomingStep = routeInformation.routeProgress().currentLegProgress.currentStepProgress.upComingStep;
    CameraPosition position;
    if (upcomingStep != null) {
      // Fit the camera to the user location and the next maneuver location.
      Point maneuverPoint = upcomingStep.maneuver().location();
      List<LatLng> points = new ArrayList<LatLng>();
      LatLng userLatLng = new LatLng(location);
      LatLng maneuverLatLng = new LatLng(maneuverPoint.latitude(), maneuverPoint.longitude());
      points.add(userLatLng);
      points.add(maneuverLatLng);
      // Identical user and maneuver points skip the bounds fit and keep the current camera
      // position.
      if (userLatLng.equals(maneuverLatLng)) {
        position = map.getCameraPosition();
      } else {
        LatLngBounds bounds = new LatLngBounds.Builder().includes(points).build();
        position = map.getCameraForLatLngBounds(bounds, map.getPadding());
      }
    } else {
      position = map.getCameraPosition();
    }

    boolean hasUpcomingManeuver =
      routeInformation.routeProgress().currentLegProgress.currentStepProgress.upComingStep != null;
    // The fitted zoom is a base that the context target below can only raise.
    double newZoom = position.zoom;

    StepProgress currentStepProgress = routeInformation.routeProgress().currentLegProgress.currentStepProgress;
    double distanceRemaining = currentStepProgress.distanceRemaining;
    LegStep currentStep = currentStepProgress.currentStep;
    LegStep nextStep = currentStepProgress.upComingStep;

    boolean complexManeuver = isComplexManeuver(nextStep);
    boolean roundabout = isRoundaboutStep(nextStep);
    boolean complexIntersection =
      hasComplexIntersection(currentStep) || hasComplexIntersection(nextStep);
    boolean highwayContext =
      hasIntersectionClass(currentStep, RoadClass.HIGHWAY) ||
      hasIntersectionClass(currentStep, RoadClass.MOTORWAY);
    boolean tunnelContext =
      hasIntersectionClass(currentStep, RoadClass.TUNNEL) ||
      hasIntersectionClass(nextStep, RoadClass.TUNNEL);

    // Each distance step and context rule raises the target through max and never lowers it.
    // Example: a highway step with a complex next maneuver and 200 remaining goes from 15.6 to 16
    // and 16.5 by distance, then to 17.2 for the complex maneuver.
    double dynamicTarget = highwayContext ? 15.6 : 15.2;

    if (distanceRemaining <= 500.0) {
      dynamicTarget = Math.max(dynamicTarget, 16.0);
    }
    if (distanceRemaining <= 250.0) {
      dynamicTarget = Math.max(dynamicTarget, 16.5);
    }
    if (distanceRemaining <= 120.0) {
      dynamicTarget = Math.max(dynamicTarget, 17.0);
    }
    if (distanceRemaining <= 60.0) {
      dynamicTarget = Math.max(dynamicTarget, 17.5);
    }
    if (distanceRemaining <= 30.0) {
      dynamicTarget = Math.max(dynamicTarget, 18.0);
    }

    if (complexManeuver || complexIntersection) {
      dynamicTarget = Math.max(dynamicTarget, distanceRemaining <= 500.0 ? 17.2 : 16.0);
    }
    if (roundabout && distanceRemaining <= 500.0) {
      dynamicTarget = Math.max(dynamicTarget, 17.5);
    }
    if (tunnelContext && distanceRemaining <= 500.0) {
      dynamicTarget = Math.max(dynamicTarget, 16.8);
    }

    // The target is clamped before it is combined with the fitted zoom, and the result is clamped
    // again after the last-step boost.
    if (dynamicTarget > maxZoom) {
      dynamicTarget = maxZoom;
    } else if (dynamicTarget < minZoom) {
      dynamicTarget = minZoom;
    }
    newZoom = Math.max(newZoom, dynamicTarget);

    // Zoom in further on the last step.
    if (!hasUpcomingManeuver) {
      newZoom += 1.0;
    }

    // Clamp down to max camera zoom.
    if (newZoom > maxZoom) {
      return maxZoom;
    }

    // Clamp up to minimum camera zoom.
    if (newZoom < minZoom) {
      return minZoom;
    }

    return newZoom;
  }
}
