/*
 * Handles the two results of a reroute request by updating the shared NavigationViewModel and,
 * when instrumentation is on, reporting telemetry. On success the first returned route becomes the
 * primary route, and the summary and banner models are rebuilt from the latest progress. A reroute
 * event is then built from the instrumentation session and held in the view model for 20 seconds
 * before it is sent. On failure the host's route listener may be told, any held event is sent at
 * once, and a failure event is built and sent. Both paths end by recomputing the route connection
 * status.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.core.NBFeatureFlag;
import ai.garvevel.kits.core.constants.Constants;
import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.core.instrumentation.InstrumentationRouteSession;
import ai.garvevel.navigation.core.instrumentation.NBEventType;
import ai.garvevel.navigation.core.instrumentation.NBPerformanceEvent;
import ai.garvevel.navigation.core.instrumentation.v2.RemainingInfo;
import ai.garvevel.navigation.core.instrumentation.v2.RerouteEvent;
import ai.garvevel.navigation.core.instrumentation.v2.RouteInfo;
import ai.garvevel.navigation.core.instrumentation.v2.SimpleLocation;
import ai.garvevel.navigation.core.routefetcher.GarvevelReroutingCallback;
import ai.garvevel.navigation.internal.ui.BannerState;
import ai.garvevel.navigation.internal.ui.RerouteResetTask;
import ai.garvevel.navigation.ui.summary.SummaryModel;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Every callback writes LiveData through setValue, which Android allows only on the main thread,
 * so the navigator must call these methods there.
 */
public final class NavigationListenerG implements GarvevelReroutingCallback {

  public final NavigationViewModel viewModel;

  public NavigationListenerG(NavigationViewModel viewModel) {
    this.viewModel = viewModel;
  }

  @Override
  public final void onRerouteReady(List<DirectionsRoute> routes) {
    // Without an instrumentation session only the session bookkeeping is skipped; the new routes
    // are still applied.
    InstrumentationRouteSession session = viewModel.instrumentationRouteSessionMutableLiveData.getValue();
     if(session != null){
    // The original route is read from primaryRoute before updateRoute runs below, so the session
    // keeps the route that was being followed.
    session.setOriginalRoute(viewModel.primaryRoute.getValue());
    session.increaseRerouteCount();
    long lastUpdateTime = viewModel.lastUpdateTime;
    // Seconds are measured from the previous successful reroute and truncated: 10,500 ms ago gives
    // 10.0. When lastUpdateTime is still 0 there has been no earlier reroute, and 0.0 is stored.
    session.setSecondsSinceLastReroute(lastUpdateTime != 0 ?
      TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastUpdateTime) : 0.0);
     }
    // The first route becomes the primary route and the whole list is passed on as well. An empty
    // list throws IndexOutOfBoundsException here.
    viewModel.updateRoute(routes, routes.get(0));
    // routeProgress is only set by the progress listener, so before the first progress update the
    // summary and banner stay as they were.
    if(viewModel.routeProgress!=null) {
      SummaryModel summaryModel = new SummaryModel(Garvevel.getApplicationContext(),
              viewModel.distanceFormatter, viewModel.routeProgress, viewModel.timeFormatType);
      viewModel.summaryModel.setValue(summaryModel);
      BannerState instructionModel = new BannerState(viewModel.distanceFormatter, viewModel.routeProgress);
      viewModel.instructionModel.setValue(instructionModel);
    }
    // This is updated after the session has read the old value, so the next reroute measures its
    // interval from this one.
    viewModel.lastUpdateTime = System.currentTimeMillis();
    if (NBFeatureFlag.isInstrumentationEnabled()) {
      // 1. Pending Route Retrieval Event
      if (viewModel.telemetryManager != null) {
        // When no id is stored, a fresh random UUID is used for this event only and is not written
        // back.
        String sessionId = Garvevel.getApplicationContext()
                .getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE)
                .getString("ROUTE_SESSION_ID", UUID.randomUUID().toString());
        // The duration is stored as the raw bits of a double inside a long preference. A missing
        // key gives 0 bits, which decodes to 0.0.
        double routeRetrievalDuration = Double.longBitsToDouble(
                Garvevel.getApplicationContext()
                        .getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE)
                        .getLong("ROUTE_RETRIEVAL_DURATION", 0)
        );
        NBPerformanceEvent performanceEvent = new NBPerformanceEvent(NBEventType.EventTypeRouteRetrieval, sessionId,
                routeRetrievalDuration);
        viewModel.telemetryManager.trackEvent(NBEventType.EventTypeRouteRetrieval.name(),
                performanceEvent.toHashMap());
      }

      // 2. Pending Reroute Event
      RerouteResetTask task = viewModel.pendingRerouteRunnable;
      // A reroute event still held from an earlier reroute is sent now, before it is replaced. Its
      // delayed task is removed first so that it cannot run after the fields below are cleared.
      if (task != null) {
        viewModel.mainHandler.removeCallbacks(task);
        viewModel.sendPendingRerouteEvent(NBEventType.EventTypeNavigationReroute.name());
        viewModel.pendingRerouteRunnable = null;
        viewModel.rerouteEventBuilder = null;
        viewModel.rerouteSession = null;
      }

      InstrumentationRouteSession session1 = viewModel.instrumentationRouteSessionMutableLiveData.getValue();
      if (session1 != null && viewModel.routeProgress != null) {
        // Falls back to the current time when no trip start timestamp is stored.
        String tripStartAtFormatted = Constants.DATE_FORMAT.format(new Date(Garvevel.getApplicationContext()
          .getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE)
          .getLong("ROUTE_START_TIMESTAMP", System.currentTimeMillis())));

        SimpleLocation location = null;

        if (viewModel.routeProgress.lastLocation != null) {
          location = new SimpleLocation(
                  viewModel.routeProgress.lastLocation.getLatitude(),
                  viewModel.routeProgress.lastLocation.getLongitude()
          );
        }

        // The profile comes from the primary route's options and defaults to "driving-traffic"
        // when that route or its options are absent.
        String routeProfile = "driving-traffic";
        DirectionsRoute primaryRoute = viewModel.primaryRoute.getValue();
        if (primaryRoute != null && primaryRoute.routeOptions() != null) {
          routeProfile = primaryRoute.routeOptions().mode();
        }
        // The old route is described from the session's stored geometry and remaining distance and
        // duration, not from the new route's progress.
        RouteInfo oldRouteInfo = viewModel.buildRouteInfo(
          primaryRoute,
          session1.oldRouteCompressedGeometry,
          session1.oldRouteDistanceRemaining,
          session1.oldRouteDurationRemaining
        );

        // The new route is taken from the latest progress, and its remaining values come from that
        // progress object.
        DirectionsRoute currentRoute = viewModel.routeProgress.route;

        String newRouteGeometry = currentRoute.geometry();
        double newRouteDistanceRemaining = viewModel.routeProgress.distanceRemaining;
        double newRouteDurationRemaining = viewModel.routeProgress.durationRemaining;
        // Precision 5 maps to "polyline"; any other value, for example 6, maps to "polyline6".
        String newRouteGeometryType = (currentRoute.precision() == 5) ? "polyline" : "polyline6";

        RouteInfo.Builder newRouteInfoBuilder = RouteInfo.builder()
                .geometry(newRouteGeometry != null ? newRouteGeometry : "")
                .geometryType(newRouteGeometryType)
                .distanceMeters(currentRoute.distance() != null ? currentRoute.distance() : 0.0)
                .durationSeconds(currentRoute.duration() != null ? currentRoute.duration() : 0.0)
                .remaining(new RemainingInfo(newRouteDistanceRemaining, newRouteDurationRemaining));
        // Without a route fetcher, the request id and request info are empty strings.
        newRouteInfoBuilder
                .requestId(viewModel.routeFetcher != null ? viewModel.routeFetcher.getRequestId() : "")
                .requestInfo(viewModel.routeFetcher != null ? viewModel.routeFetcher.getLastRequestInfo() : "");

        // Mode, origin, destination and waypoints are added only when the route carries options.
        // Each of the last three is added only when present.
        if (currentRoute.routeOptions() != null) {
          newRouteInfoBuilder.mode(currentRoute.routeOptions().mode());

          if (currentRoute.routeOptions().origin() != null) {
            Point origin = currentRoute.routeOptions().origin();
            newRouteInfoBuilder.origin(new SimpleLocation(origin.latitude(), origin.longitude()));
          }

          if (currentRoute.routeOptions().destination() != null) {
            Point destination = currentRoute.routeOptions().destination();
            newRouteInfoBuilder.destination(new SimpleLocation(destination.latitude(), destination.longitude()));
          }

          if (currentRoute.routeOptions().waypoints() != null) {
            List<SimpleLocation> waypoints = new ArrayList<>();
            for (Point wp : currentRoute.routeOptions().waypoints()) {
              waypoints.add(new SimpleLocation(wp.latitude(), wp.longitude()));
            }
            newRouteInfoBuilder.waypoints(waypoints);
          }
        }
        RouteInfo newRouteInfo = newRouteInfoBuilder.build();
        // The current time marks reroute success, paired with the start time that the session
        // recorded.
        String rerouteSystemTime = Constants.DATE_FORMAT.format(new Date());
        RerouteEvent.TimeInfo timeInfo = RerouteEvent.TimeInfo.withStartAndSuccess(
          session1.rerouteStartTime,
          rerouteSystemTime);

        RerouteEvent.OccurrenceInfo occurrenceInfo = new RerouteEvent.OccurrenceInfo(
          timeInfo,
          session1.rerouteReason,
          location,
          session1.rerouteCount,
          session1.secondsSinceLastReroute
        );
        // The event is built but not sent. It is stored together with the session so that the
        // delayed task, or the next reroute callback, can send it.
        viewModel.rerouteEventBuilder =  RerouteEvent.builder()
          .sessionId(session1.sessionIdentifier)
          .simulation(session1.simulation)
          .profile(routeProfile)
          .tripStartAt(tripStartAtFormatted)
          .applicationState("Foreground")
          .occurrence(occurrenceInfo)
          .oldRoute(oldRouteInfo)
          .newRoute(newRouteInfo);
        viewModel.rerouteSession = session1;
        RerouteResetTask newTask = new RerouteResetTask(viewModel);
        viewModel.pendingRerouteRunnable = newTask;
        // The event waits 20,000 ms (20 seconds) on the main handler. An onRerouteReady or
        // onReroutingError call within that time removes the task and sends the event itself.
        viewModel.mainHandler.postDelayed(newTask, 20000);
      }
      // The trip session is told about the new routes only when instrumentation is enabled,
      // whether or not a reroute event was built.
      viewModel.tripSession.onRouteChanged(routes);
    }
    // The connection status is recomputed after the routes and the off-route state may have
    // changed.
    RouteConnectionStatus status = viewModel.computeConnectionStatus();
    viewModel.routeConnectionStatusLiveData.setValue(status);
  }

  @Override
  public final void onReroutingError(Throwable throwable) {
    boolean isOffRoute = false;
    try {
      isOffRoute = Boolean.TRUE.equals(viewModel.isOffRoute.getValue());
    } catch (NullPointerException e) {
      // ignore
    }
    // The host learns of the failure only if the user was off route when it happened. The flag is
    // cleared afterwards in every case.
    if (isOffRoute) {
      String message = throwable.getMessage();
      if (viewModel.viewEventDispatcher != null
              && viewModel.viewEventDispatcher.routeListener != null) {
        viewModel.viewEventDispatcher.routeListener.onFailedReroute(message);
      }
    }
    viewModel.isOffRoute.setValue(false);
    DirectionsRoute instructions = DirectionsRoute.builder()
            .distance(-1000.0)
            .duration(100.0)
            .weightName(throwable.getMessage())
            .build();
    List<DirectionsRoute> tips = new ArrayList<>();
    tips.add(instructions);
    // reroute fail
    String preReason = throwable.toString();
    // A success event still held from an earlier reroute is sent before the failure event, so the
    // events go out in the order they happened.
    RerouteResetTask task = viewModel.pendingRerouteRunnable;
    if (task != null) {
      viewModel.mainHandler.removeCallbacks(task);
      viewModel.sendPendingRerouteEvent(NBEventType.EventTypeNavigationReroute.name());
      viewModel.pendingRerouteRunnable = null;
      viewModel.rerouteEventBuilder = null;
      viewModel.rerouteSession = null;
    }
    InstrumentationRouteSession session = viewModel.instrumentationRouteSessionMutableLiveData.getValue();

    // Unlike the success path, this block is not gated by the instrumentation flag. It needs only
    // a session and a progress.
    if (session != null && viewModel.routeProgress!= null) {
      String tripStartAtFormatted = Constants.DATE_FORMAT.format(new Date(Garvevel.getApplicationContext()
        .getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE)
        .getLong("ROUTE_START_TIMESTAMP", System.currentTimeMillis())));

      SimpleLocation location = null;

      if (viewModel.routeProgress.lastLocation != null) {
        location = new SimpleLocation(
          viewModel.routeProgress.lastLocation.getLatitude(),
          viewModel.routeProgress.lastLocation.getLongitude()
        );
      }

      String routeProfile = "driving-traffic";
      DirectionsRoute primaryRoute = viewModel.primaryRoute.getValue();
      if (primaryRoute != null && primaryRoute.routeOptions() != null) {
        routeProfile = primaryRoute.routeOptions().mode();
      }
      RouteInfo oldRouteInfo = viewModel.buildRouteInfo(
        primaryRoute,
        session.oldRouteCompressedGeometry,
        session.oldRouteDistanceRemaining,
        session.oldRouteDurationRemaining
      );

      String rerouteSystemTime = Constants.DATE_FORMAT.format(new Date());
      RerouteEvent.TimeInfo timeInfo = RerouteEvent.TimeInfo.withStartAndSuccess(
        session.rerouteStartTime,
        rerouteSystemTime);

      RerouteEvent.OccurrenceInfo occurrenceInfo = new RerouteEvent.OccurrenceInfo(
        timeInfo,
        session.rerouteReason,
        location,
        session.rerouteCount,
        session.secondsSinceLastReroute
      );
      // The failure event carries the throwable's toString() as its error and has no new route.
      viewModel.rerouteEventBuilder =  RerouteEvent.builder()
        .sessionId(session.sessionIdentifier)
        .simulation(session.simulation)
        .profile(routeProfile)
        .tripStartAt(tripStartAtFormatted)
        .applicationState("Foreground")
        .occurrence(occurrenceInfo)
        .error(preReason)
        .oldRoute(oldRouteInfo)
      ;
      viewModel.rerouteSession = session;
      // The failure event is sent immediately instead of being delayed.
      viewModel.sendPendingRerouteEvent(NBEventType.EventTypeNavigationRerouteFail.name());
    }
    RouteConnectionStatus status = viewModel.computeConnectionStatus();
    viewModel.routeConnectionStatusLiveData.setValue(status);
  }
}
