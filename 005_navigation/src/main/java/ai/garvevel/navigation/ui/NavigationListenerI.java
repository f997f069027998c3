/*
 * Decides whether and how to reroute when the user leaves the route or a leg is removed. Both
 * paths first check whether a network is connected, or whether offline navigation is available and
 * allowed by the routing mode. They then either announce the reroute by speech and ask the view
 * model to reroute, or mark the route as offline-unavailable. The host's dispatcher can veto an
 * ordinary off-route reroute.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.navigation.core.offline.RouteMode;
import ai.garvevel.navigation.core.offline.RoutingConfig;
import ai.garvevel.navigation.core.offroute.OffRouteListener;
import ai.garvevel.navigation.ui.listeners.RouteListener;

import android.location.Location;

public final class NavigationListenerI implements OffRouteListener {

  public final NavigationViewModel viewModel;

  public NavigationListenerI(NavigationViewModel viewModel) {
    this.viewModel = viewModel;
  }

  @Override
  public final void userOffRoute(boolean isInRoute, Location rawLocation, String tip) {
  }

  @Override
  public final void onRerouteRequested(Location offRouteLocation, String preReason) {
    // The host's route listener may refuse the reroute; then nothing is requested.
    if (!allowRerouteFrom(offRouteLocation)) {
      return;
    }
    RoutingConfig config = NBNavigation.getRoutingConfig();
    // The network counts as available when the active network is connected or connecting. A
    // missing connectivity manager or no active network counts as offline.
    boolean networkAvailable = viewModel.connectivityManager != null
      && viewModel.connectivityManager.getActiveNetworkInfo() != null
      && viewModel.connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();

    // With no config or no mode, SMART is assumed. Only ONLINE_ONLY turns off the offline
    // fallback; every other mode keeps what the SDK reports.
    RouteMode mode = config != null && config.getMode() != null ? config.getMode() : RouteMode.SMART;
    boolean offlineNavigationAvailable = NBNavigation.internalHasOfflineNavigationSdk();
    switch (mode) {
      case ONLINE_ONLY:
        offlineNavigationAvailable = false;
        break;
      default:
        break;
    }

    if (networkAvailable || offlineNavigationAvailable) {
      viewModel.speechPlayer.onOffRoute();
      // An ordinary off-route reroute passes -1 as the leg index, whereas leg removal passes the
      // removed leg's index.
      viewModel.triggerReroute(offRouteLocation, -1, preReason);
    } else {
      // Without a dispatcher nothing is reported and the status is not changed. The failure
      // message is sent only in ONLINE_ONLY mode.
      if(viewModel.viewEventDispatcher!=null) {
        if (viewModel.viewEventDispatcher != null
          && config != null
          && config.getMode() == RouteMode.ONLINE_ONLY) {
          String message = viewModel.getApplication().getString(R.string.navigation_reroute_network_error);
          RouteListener routeListener = viewModel.viewEventDispatcher.routeListener;
          if (routeListener != null) {
            routeListener.onFailedReroute(message);
          }
        }
        viewModel.routeConnectionStatusLiveData.setValue(RouteConnectionStatus.OFFLINE_UNAVAILABLE);
      }
    }
  }

  @Override
  public final void userOffRouteByRemoveLeg(int legIndex) {
    Location location = viewModel.rawLocationLiveData.getValue();
    // A leg earlier than the current one is ignored, as is the case where there is no progress or
    // no raw location yet.
    if (viewModel.routeProgress != null && location != null && legIndex >= viewModel.routeProgress.currentLegIndex) {

      // Example: with 3 legs and current leg 2 the user is on the last leg and nothing happens.
      // With current leg 1 the reroute proceeds. Null legs also proceed.
      if (viewModel.routeProgress.route.legs() == null
        || viewModel.routeProgress.currentLegIndex != viewModel.routeProgress.route.legs().size() - 1) {

        RoutingConfig config = NBNavigation.getRoutingConfig();
        boolean networkAvailable = viewModel.connectivityManager != null
          && viewModel.connectivityManager.getActiveNetworkInfo() != null
          && viewModel.connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();

        RouteMode mode = config != null && config.getMode() != null ? config.getMode() : RouteMode.SMART;
        boolean offlineNavigationAvailable = NBNavigation.internalHasOfflineNavigationSdk();
        switch (mode) {
          case ONLINE_ONLY:
            offlineNavigationAvailable = false;
            break;
          default:
            break;
        }

        if (networkAvailable || offlineNavigationAvailable) {
          viewModel.speechPlayer.onOffRoute();
          // The reason is built by plain concatenation, so leg 2 gives "Remove leg of index2".
          viewModel.triggerReroute(location, legIndex, "Remove leg of index" + legIndex);
        } else {
          if(viewModel.viewEventDispatcher!=null) {
            if (viewModel.viewEventDispatcher != null
              && config != null
              && config.getMode() == RouteMode.ONLINE_ONLY) {
              String message = viewModel.getApplication().getString(R.string.navigation_reroute_network_error);
              RouteListener routeListener = viewModel.viewEventDispatcher.routeListener;
              if (routeListener != null) {
                routeListener.onFailedReroute(message);
              }
            }
            viewModel.routeConnectionStatusLiveData.setValue(RouteConnectionStatus.OFFLINE_UNAVAILABLE);
          }
        }
      }
    }
  }

  @Override
  public final boolean allowRerouteFrom(Location offRouteLocation) {
    NavigationViewEventDispatcher dispatcher = viewModel.viewEventDispatcher;
    if (dispatcher != null) {
      return dispatcher.shouldAllowReroute(offRouteLocation);
    }
    return true;
  }
}
