/*
 * Takes each progress update from the navigator and spreads it across the shared
 * NavigationViewModel. It stores the progress and the raw location, publishes the banner, summary,
 * location and GPS status, and clears the off-route and location-check state once the fetcher is
 * no longer rerouting. It tracks the tunnel state, checks for arrival, and sends a depart event
 * whenever the leg index changes. The stored routeProgress is what the reroute callbacks later
 * read to build their events.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.core.NBFeatureFlag;
import ai.garvevel.navigation.core.instrumentation.InstrumentationRouteSession;
import ai.garvevel.navigation.core.instrumentation.NBEventType;
import ai.garvevel.navigation.core.instrumentation.v2.DepartEvent;
import ai.garvevel.navigation.core.instrumentation.v2.EventFactory;
import ai.garvevel.navigation.core.location.reckoning.DeadReckoningUtils;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.ProgressChangeListener;
import ai.garvevel.navigation.core.tunnel.TunnelAuthority;
import ai.garvevel.navigation.internal.ui.BannerState;
import ai.garvevel.navigation.ui.listeners.RouteListener;
import ai.garvevel.navigation.ui.summary.SummaryModel;

import android.location.Location;

public final class NavigationListenerH implements ProgressChangeListener {

  public final NavigationViewModel viewModel;

  public NavigationListenerH(NavigationViewModel viewModel) {
    this.viewModel = viewModel;
  }

  @Override
  public final void onProgressChange(Location rawLocation, NavProgress routeProgress) {
    // The raw location is attached to the progress so that the reroute callbacks can later read it
    // as the last known position.
    routeProgress.lastLocation = rawLocation;
    viewModel.routeProgress = routeProgress;
    BannerState instructionModel = new BannerState(viewModel.distanceFormatter, routeProgress);
    viewModel.instructionModel.setValue(instructionModel);
    viewModel.summaryModel.setValue(new SummaryModel(viewModel.getApplication(),
      viewModel.distanceFormatter, routeProgress, viewModel.timeFormatType));
    viewModel.routeFetcher.updateRawLocation(rawLocation);
    viewModel.navigationLocation.setValue(rawLocation);
    if (viewModel.instrumentationRouteSessionMutableLiveData.getValue() != null) {
      viewModel.instrumentationRouteSessionMutableLiveData.getValue().addRawGPSLocation(rawLocation);
    }
    // A location replayed by dead reckoning counts as having no GPS; any other location sets the
    // GPS status to true.
    if (DeadReckoningUtils.isDeadReckoningReplayLocation(rawLocation)) {
      viewModel.gpsStatusLiveData.setValue(false);
    } else {
      viewModel.gpsStatusLiveData.setValue(true);
    }
    viewModel.navProgressMutableLiveData.setValue(routeProgress);
    // The off-route flag is cleared only once the fetcher has finished rerouting, so progress
    // updates that arrive during a reroute keep the user marked off route.
    if (Boolean.TRUE.equals(viewModel.isOffRoute.getValue()) && viewModel.routeFetcher != null
      && !viewModel.routeFetcher.isRerouting()) {
      viewModel.isOffRoute.setValue(false);
    }
    // Any progress update ends a pending location check and removes its scheduled runnable.
    if (viewModel.isCheckingLocation) {
      viewModel.isCheckingLocation = false;
      viewModel.isSwitchingRoute = false;
      viewModel.rerouteHandler.removeCallbacks(viewModel.locationCheckRunnable);
    }
    // tunnel state
    if (viewModel.viewEventDispatcher != null) {
      boolean isInTunnel = TunnelAuthority.isInTunnel(rawLocation, routeProgress);
      // The tunnel value is published only when it is unset or has changed, so observers see
      // transitions and not every update.
      if (viewModel.inTurnLiveData.getValue() == null || viewModel.inTurnLiveData.getValue() != isInTunnel) {
        RouteListener routeListener = viewModel.viewEventDispatcher.routeListener;
        viewModel.inTurnLiveData.setValue(isInTunnel);
      }
    }
    viewModel.checkArrival(routeProgress);
    if (NBFeatureFlag.isInstrumentationEnabled() && viewModel.tripSession != null) {
      viewModel.tripSession.onRouteProgressUpdate(routeProgress);
    }
    // Example: with the cached index at 0 and progress reaching leg 1, a depart event is sent and
    // the cache becomes 1.
    if (NBFeatureFlag.isInstrumentationEnabled()
      && routeProgress.currentLegIndex != viewModel.cachedRouteIndex) {
      if (viewModel.telemetryManager != null) {
        InstrumentationRouteSession session = viewModel.instrumentationRouteSessionMutableLiveData.getValue();
        if (session != null) {
          DepartEvent departEvent = EventFactory.createDepartEvent(session, viewModel.routeProgress);
          viewModel.telemetryManager.trackEvent(NBEventType.EventTypeNavigationDepart.name(),
            departEvent.toHashMap());
        }
      }
      // The cache is updated even when no event was sent, so that leg change never produces an
      // event later.
      viewModel.cachedRouteIndex = routeProgress.currentLegIndex;
    }
    // While the user is off route the connection status is left alone; the reroute callbacks
    // recompute it.
    if (!Boolean.TRUE.equals(viewModel.isOffRoute.getValue())) {
      RouteConnectionStatus status = viewModel.computeConnectionStatus();
      viewModel.routeConnectionStatusLiveData.setValue(status);
    }
  }
}
