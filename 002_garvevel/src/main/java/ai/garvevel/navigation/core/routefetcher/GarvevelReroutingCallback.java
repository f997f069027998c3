package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.kits.directions.models.DirectionsRoute;

import java.util.List;

/**
 * Callback interface for rerouting requests, used to dispatch the routes found after the user
 * left the route, or the error that stopped the reroute, back to the developer's implementation.
 */
public interface GarvevelReroutingCallback {

  /**
   * This callback is invoked when the new routes are ready; the first one is the new primary
   * route.
   */
  void onRerouteReady(List<DirectionsRoute> routes);

  /**
   * This callback is invoked when every reroute source failed.
   *
   * @param throwable the cause
   */
  void onReroutingError(Throwable throwable);
}
