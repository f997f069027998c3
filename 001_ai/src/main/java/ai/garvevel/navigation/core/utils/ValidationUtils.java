/*
 * Validates directions data before routing and throws on the first problem it finds.
 * validDirectionsRoute checks only that route options exist, and only when asked to.
 * checkInvalidRequest checks a request's origin, destination, mode, avoid list, overview and truck
 * size in turn. Each rule is a fixed set or count built on every call, and no state is kept
 * between calls.
 */
package ai.garvevel.navigation.core.utils;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.RouteRequestParams;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.MissingFormatArgumentException;
import java.util.Set;

/**
 * Validation checks for directions routes and route requests.
 */
public final class ValidationUtils {

  private ValidationUtils() {
  }

  /**
   * Given a {@link DirectionsRoute}, this method will check the contents for potential
   * issues and throw if one is found.
   *
   * @param directionsRoute to be validated
   * @param shouldVerifyRouteOptionsCompleteness true to also check that the {@link DirectionsRoute}
   *                                             includes its route options.
   */
  public static void validDirectionsRoute(DirectionsRoute directionsRoute,
                                          boolean shouldVerifyRouteOptionsCompleteness) {
    // When the flag is false nothing is checked at all, so any route passes.
    if (shouldVerifyRouteOptionsCompleteness) {
      checkNullRouteOptions(directionsRoute.routeOptions());
    }
  }

  private static void checkNullRouteOptions(RouteRequestParams routeOptions) {
    // A missing options object raises an unchecked exception, so callers need no throws clause.
    if (routeOptions == null) {
      throw new MissingFormatArgumentException("Using the default milestones"
              + " requires the directions route to include the route options object.");
    }
  }

  /**
   * Checks run in a fixed order and the first failure throws a plain Exception naming the field,
   * so a request missing both origin and destination reports only origin.
   */
  public static void checkInvalidRequest(@NonNull RouteRequestParams params) throws Exception {
    if (params.origin() == null) {
      throw new Exception("origin can't be null");
    }
    if (params.destination() == null) {
      throw new Exception("destination can't be null");
    }
    Set<String> modeValues = new HashSet<>();
    modeValues.add("car");
    modeValues.add("truck");

    // A null mode fails too, since HashSet.contains(null) is false here; only "car" or "truck"
    // pass.
    if (!modeValues.contains(params.mode())) {
      throw new Exception("mode value should be " + modeValues);
    }

    Set<String> avoidValues = new HashSet<>();
    avoidValues.add("");
    avoidValues.add("ferry");
    avoidValues.add("toll");
    avoidValues.add("highway");
    avoidValues.add("sharp_turn");
    avoidValues.add("service_road");

    // A null or empty avoid list is skipped; otherwise each entry must be allowed, so ["toll",
    // "bridge"] throws at "bridge".
    if (params.avoid()!=null && params.avoid().size() > 0) {
      for(String avoid:params.avoid()){
        if(!avoidValues.contains(avoid)){
          throw new Exception("avoid value should be " + avoidValues);
        }
      }
    }

    Set<String> overviewValues = new HashSet<>();
    overviewValues.add("false");
    overviewValues.add("full");
    overviewValues.add("simplified");

    // A null overview fails the same way as an unknown string.
    if (!overviewValues.contains(params.overview())) {
      throw new Exception("overview value should be " + overviewValues);
    }

    Set<String> truckSizeValues = new HashSet<>();
    truckSizeValues.add("curb");
    truckSizeValues.add("unrestricted");
    // Only the element count is checked: null passes, and a list of two values throws.
    if (params.truckSize() != null && params.truckSize().size() != 3) {
      throw new Exception(
          "The truckSize format is Height,width,length, only valid when mode=6w");
    }
  }
}
