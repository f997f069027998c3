/*
 * Single-method callback that passes no progress data to the implementer.
 */
package ai.garvevel.navigation.core.offline;

/** Receives generic offline-route progress updates. */
public interface RouteProgressListener {

  void onRouteProgress();
}
