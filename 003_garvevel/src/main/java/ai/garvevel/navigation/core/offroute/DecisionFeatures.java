/*
 * Immutable bundle of per-fix measurements handed to the decision step: distance and heading delta
 * to the route, along-segment speed, snapped coordinate and route index, parallel and elevation
 * flags, and distance remaining.
 */
package ai.garvevel.navigation.core.offroute;

import ai.garvevel.maps.geometry.LatLng;

import androidx.annotation.NonNull;

/**
 * Describes route distance and metadata used to evaluate on-route progress.
 */
public class DecisionFeatures {
  public final double distance;
  public final double theta;
  public final double sdot;
  public final LatLng snapCoord;
  public final int indexOnRoute;
  public final boolean parallel;
  public final boolean zOK;
  public final double distanceRemaining;

  /**
   * Stores every argument as given with no checks, so a null snapCoord is accepted. toString omits
   * snapCoord and indexOnRoute.
   */
  public DecisionFeatures(double distance,
                   double theta,
                   double sdot,
                   LatLng snapCoord,
                   int indexOnRoute,
                   boolean parallel,
                   boolean zOK,
                   double distanceRemaining) {
    this.distance = distance;
    this.theta = theta;
    this.sdot = sdot;
    this.snapCoord = snapCoord;
    this.indexOnRoute = indexOnRoute;
    this.parallel = parallel;
    this.zOK = zOK;
    this.distanceRemaining = distanceRemaining;
  }

  @NonNull
  @Override
  public String toString() {
    return String.format("Features(d=%.1f, theta=%.1f, sdot=%.1f, parallel=%b, zOK=%b, distRem=%.1f)",
        distance, theta, sdot, parallel, zOK, distanceRemaining);
  }
}
