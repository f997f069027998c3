/*
 * Captures navigation progress and route-session statistics at construction and reports them as a
 * flat map. The constructor reads the current NavProgress for position, distances, durations and
 * step and leg indexes, and copies counters from the InstrumentationRouteSession. Only when the
 * session has rerouted does it also record the new remaining figures and the original route's
 * metrics. toHashMap adds these fields on top of the stringified parent map.
 */
package ai.garvevel.navigation.core.instrumentation;

import ai.garvevel.kits.core.constants.Constants;
import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.navigation.core.navigator.NavProgress;

import android.content.Intent;
import android.media.AudioManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * POJO class for reporting a base navigation event that contains details about the routes completed during this navigation session.
 */
@Deprecated
public class NBNavigationEventDetails extends NBNavigationEvent {

  private String coordinate;
  private double distance;
  private double estimatedDuration;
  private double distanceCompleted;
  private double distanceRemaining;
  private double durationRemaining;
  private String geometry;
  private final String locationEngine;
  private final String locationManagerDesiredAccuracy;
  private final int rerouteCount;
  private final boolean simulation;
  private String profile;
  private int stepIndex;
  private int stepCount;
  private int legIndex;
  private int legCount;
  private int totalStepCount;
  private final String arrivalTimestamp;
  private double secondsSinceLastReroute;
  private double newDistanceRemaining;
  private double newDurationRemaining;
  private String newGeometry;
  private double originalDistance;
  private double originalEstimatedDuration;
  private String originalGeometry;
  private int originalStepCount;

  /**
   * Without battery and audio state, which are then reported as unknown.
   */
  public NBNavigationEventDetails(NBEventType eventId, NavProgress progress, InstrumentationRouteSession navigationSession) {
    this(eventId, progress, navigationSession, null, null);
  }

  public NBNavigationEventDetails(
    NBEventType eventId,
    NavProgress progress,
    InstrumentationRouteSession navigationSession,
    Intent batteryIntent,
    AudioManager audioManager
  ) {
    super(eventId, navigationSession.sessionIdentifier, navigationSession, batteryIntent, audioManager);

    // With a null progress, every progress-derived field keeps its default: null for strings and
    // zero for numbers.
    if (progress != null) {
      if (progress.lastLocation != null) {
        Double latitude = progress.lastLocation.getLatitude();
        Double longitude = progress.lastLocation.getLongitude();
        // Produces text such as "{52.5, 13.4}" for latitude 52.5 and longitude 13.4, using the
        // boxed Double's toString.
        coordinate = String.format("{%s, %s}", latitude, longitude);
      }

      if (progress.route != null) {
        distance = progress.route.distance();
        estimatedDuration = progress.route.duration();
        geometry = progress.route.geometry();
        if (progress.route.routeOptions() != null) {
          // Left null when the route carries no route options.
          profile = progress.route.routeOptions().mode();
        }
        // A route without legs yields a leg count of 0 instead of failing.
        legCount = getListCountWithSafe(progress.route.legs());
      }

      distanceCompleted = progress.distanceTraveled;
      distanceRemaining = progress.distanceRemaining;
      durationRemaining = progress.durationRemaining;
      stepIndex = progress.currentStepIndex;
      // Counts only the steps of the current leg, while totalStepCount below sums steps over every
      // leg.
      stepCount = getListCountWithSafe(progress.currentLegProgress.routeLeg.steps());
      legIndex = progress.currentLegIndex;
      totalStepCount = getRouteStepCount(progress.route);
    }

    locationEngine = navigationSession.locationEngine;
    locationManagerDesiredAccuracy = navigationSession.locationManagerDesiredAccuracy;
    rerouteCount = navigationSession.rerouteCount;
    simulation = navigationSession.simulation;
    // Taken at construction, so it marks when this event was created.
    arrivalTimestamp = Constants.DATE_FORMAT.format(System.currentTimeMillis());

    // Reroute data is gathered only after at least one reroute; otherwise these fields stay 0 or
    // null.
    if (rerouteCount > 0) {
      secondsSinceLastReroute = navigationSession.secondsSinceLastReroute;

      if (progress != null) {
        newDistanceRemaining = progress.distanceRemaining;
        newDurationRemaining = progress.durationRemaining;
        if (progress.route != null) {
          newGeometry = progress.route.geometry();
        }
      }

      if (navigationSession.originalRoute != null) {
        originalDistance = navigationSession.originalRoute.distance();
        originalEstimatedDuration = navigationSession.originalRoute.duration();
        originalGeometry = navigationSession.originalRoute.geometry();
        // Uses the same leg-by-leg summation as totalStepCount, so the two counts can be compared
        // before and after rerouting.
        originalStepCount = getRouteStepCount(navigationSession.originalRoute);
      }
    }
  }

  /**
   * Treats a null list as empty and returns 0.
   */
  private int getListCountWithSafe(List dataList) {
    int count = 0;
    if (dataList != null) {
      count = dataList.size();
    }
    return count;
  }

  /**
   * Sums step counts across all legs and skips legs whose steps are null. For legs of 3 and 4
   * steps the result is 7; a null route or leg list gives 0.
   */
  private int getRouteStepCount(DirectionsRoute originalRoute) {
    int stepCount = 0;
    if (originalRoute != null && originalRoute.legs() != null) {
      for (RouteLeg routeLeg : originalRoute.legs()) {
        if (routeLeg.steps() != null) {
          stepCount += routeLeg.steps().size();
        }
      }
    }
    return stepCount;
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> hashMap = super.toHashMap();
    HashMap<String, Object> customHashMap = new HashMap<>();
    for (Map.Entry<String, Object> entry : hashMap.entrySet()) {
      // Parent values are stringified, but the fields added below keep their boxed numeric and
      // boolean types. The map therefore mixes String, Double, Integer and Boolean values.
      customHashMap.put(entry.getKey(), String.valueOf(entry.getValue()));
    }
    customHashMap.put("coordinate", coordinate);
    customHashMap.put("distance", distance);
    customHashMap.put("distanceCompleted", distanceCompleted);
    customHashMap.put("distanceRemaining", distanceRemaining);
    customHashMap.put("durationRemaining", durationRemaining);
    customHashMap.put("estimatedDuration", estimatedDuration);
    customHashMap.put("geometry", geometry);
    customHashMap.put("locationEngine", locationEngine);
    customHashMap.put("locationManagerDesiredAccuracy", locationManagerDesiredAccuracy);
    customHashMap.put("profile", profile);
    customHashMap.put("rerouteCount", rerouteCount);
    customHashMap.put("simulation", simulation);
    customHashMap.put("stepIndex", stepIndex);
    customHashMap.put("stepCount", stepCount);
    customHashMap.put("legIndex", legIndex);
    customHashMap.put("legCount", legCount);
    customHashMap.put("totalStepCount", totalStepCount);
    customHashMap.put("arrivalTimestamp", arrivalTimestamp);
    customHashMap.put("secondsSinceLastReroute", secondsSinceLastReroute);
    // These three keys are always included and hold 0 or null when no reroute occurred. The
    // original-route keys below appear only after a reroute.
    customHashMap.put("newDistanceRemaining", newDistanceRemaining);
    customHashMap.put("newDurationRemaining", newDurationRemaining);
    customHashMap.put("newGeometry", newGeometry);
    if (rerouteCount > 0) {
      customHashMap.put("originalDistance", originalDistance);
      customHashMap.put("originalEstimatedDuration", originalEstimatedDuration);
      customHashMap.put("originalGeometry", originalGeometry);
      customHashMap.put("originalStepCount", originalStepCount);
    }
    return customHashMap;
  }
}
