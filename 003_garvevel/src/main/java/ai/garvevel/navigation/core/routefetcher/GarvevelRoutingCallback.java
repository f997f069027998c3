package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.kits.directions.models.DirectionsRoute;

import java.util.List;

/**
 * Callback interface for routing requests, used to dispatch the result
 * of the routing request back to the developer's implementation.
 *
 */
public interface GarvevelRoutingCallback {

  /**
   * This callback is invoked when a route request is ready.
   *
   */
  void onRoutingReady(List<DirectionsRoute> routes);

  /**
   * This callback is invoked when an exception occurs.
   *
   * @param throwable the cause
   */
  void onRoutingError(Throwable throwable);
}
