/*
 * Implemented by off-route engines that keep per-route history and must clear it when the
 * navigation switches to another route.
 */
package ai.garvevel.navigation.core.offroute;

public interface RouteChangeAwareOffRoute {
  void onRouteChanged();
}
