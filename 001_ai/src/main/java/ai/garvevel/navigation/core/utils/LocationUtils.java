package ai.garvevel.navigation.core.utils;

import android.location.Location;

/**
 * Checks on raw fixes.
 */
public final class LocationUtils {

  /**
   * Fixes less accurate than this (meters) are not used to judge the start of a route.
   */
  private static final float STARTING_ROUTE_ACCURACY_METERS = 20f;

  private LocationUtils() {
  }

  /**
   * True for a fix with an accuracy better than 20 m and a bearing, which is good enough to tell
   * whether the user has left the start of the route.
   */
  public static boolean isQualifiedForStartingRoute(Location location) {
    return location != null
        && location.hasAccuracy()
        && location.getAccuracy() < STARTING_ROUTE_ACCURACY_METERS
        && location.hasBearing();
  }
}
