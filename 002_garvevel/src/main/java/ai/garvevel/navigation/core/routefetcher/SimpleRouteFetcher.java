/*
 * Fetches routes from the online directions service and runs rerouting when the user leaves the
 * route. getRoute stamps a request with a timestamp, an adjusted language, "max_speed" road info
 * and a fresh request id, then stores it as requestParams. It enqueues the call with a
 * RouteRetrievalCallback that holds this fetcher and the caller's callback. onOffRoute filters
 * events, then gates and marks reroute state under this instance's monitor. startReroute then
 * rebuilds the request from the latest raw location and the remaining waypoints, asks
 * RoutingStrategyRegistry for sources, and hands them to RerouteAttempt. Results go to the
 * listeners registered in the two callback lists.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.kits.core.NBService;
import ai.garvevel.kits.directions.models.DirectionsResponse;
import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.directions.models.RouteRequestParamsBuilderImpl;
import ai.garvevel.kits.directions.models.RoutingBearing;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.offline.RouteSource;
import ai.garvevel.navigation.core.offline.RoutingConfig;
import ai.garvevel.navigation.core.offroute.NbLogger;
import ai.garvevel.navigation.core.offroute.OffRouteEvent;
import ai.garvevel.navigation.core.utils.RouteUtils;
import ai.garvevel.navigation.internal.core.RouteListExtractor;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Simple implementation that fetch route
 */

public class SimpleRouteFetcher {

    /**
     * Copy-on-write lists let the dispatch loops iterate a snapshot while other threads add or
     * clear callbacks.
     */
    public final CopyOnWriteArrayList<GarvevelRoutingCallback> routingCallbacks = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<GarvevelReroutingCallback> reroutingCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Set by getRoute or at construction; startReroute copies from it, checkRerouteGate reports an
     * error while it is null, and clearRequest nulls it.
     */
    public volatile RouteRequestParams requestParams;
    /**
     * Updated only by receiveRoutingResponse, to the first route of an initial routing result.
     */
    public volatile DirectionsRoute route;
    public volatile boolean rerouting = false;
    /**
     * Zero means no reroute is in progress or the last one was reset; otherwise checkRerouteGate
     * uses it for its 8000 ms window.
     */
    public volatile long rerouteStartedAt = 0L;
    /**
     * Origin of the latest accepted reroute; checkRerouteGate skips new reroutes within 50 m of
     * it.
     */
    public volatile Location lastRerouteLocation;
    /**
     * Cancel flag of the newest reroute attempt; when another reroute is accepted while one is
     * running, this flag is set to true first.
     */
    public volatile AtomicBoolean rerouteCancelFlag;
    /**
     * Latest raw fix pushed through updateRawLocation; onOffRoute uses it as the new origin and as
     * the gate's location.
     */
    public volatile Location rawLocation;
    /**
     * Empty until the first getRoute call, which replaces it with a new UUID.
     */
    public volatile String requestId = "";
    /**
     * Id of the newest online reroute request, set by RerouteAttempt on every try.
     */
    public volatile String rerouteRequestId;

    /**
     * ACCEPT starts a reroute, SKIP drops the event silently, and ERROR reports the gate's error
     * to the rerouting callbacks.
     */
    public enum RerouteGateDecision {
        ACCEPT,
        SKIP,
        ERROR
    }

    public SimpleRouteFetcher() {
    }

    public SimpleRouteFetcher(RouteRequestParams requestParams) {
        this.requestParams = requestParams;
    }

    /**
     * Takes requestParams from the route's options, rebuilt through a builder. If the route has
     * none, requestParams stays null and checkRerouteGate reports an error until getRoute is
     * called.
     */
    public SimpleRouteFetcher(DirectionsRoute route) {
        this.route = route;
        RouteRequestParams optionParams = route.routeOptions();
        if (optionParams != null) {
            this.requestParams = optionParams.toBuilder().build();
        }
    }

    /**
     * Stores the duration under ROUTE_RETRIEVAL_DURATION in private preferences; apply() writes it
     * in the background.
     */
    public static void saveRouteRetrievalDuration(long duration) {
        SharedPreferences prefs = Garvevel.getApplicationContext().getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        SharedPreferences.Editor result =
                editor.putLong("ROUTE_RETRIEVAL_DURATION", duration);
        if (result == null) {
            return;
        }
        result.apply();
    }

    /**
     * Makes the first error the primary and attaches the rest as suppressed. Later references to
     * the primary itself are skipped, because Throwable.addSuppressed rejects self-suppression.
     * Example: [A, B, A] → A with B suppressed; [null, B] → a new IllegalStateException with B
     * suppressed.
     */
    public static Throwable combineErrors(ArrayList<Throwable> errors) {
        if (errors.isEmpty()) {
            return new IllegalStateException("Reroute failed with unknown error.");
        }
        Throwable combined = errors.get(0) != null
                ? errors.get(0) : new IllegalStateException("Reroute failed with unknown error.");
        for (int i = 1; i < errors.size(); i++) {
            Throwable error = errors.get(i);
            if (error != null && error != combined) {
                combined.addSuppressed(error);
            }
        }
        return combined;
    }

    /**
     * Returns the live list, not a copy, so changes through it affect dispatch directly.
     */
    public final List<GarvevelReroutingCallback> getReroutingCallbackList() {
        return reroutingCallbacks;
    }

    public final List<GarvevelRoutingCallback> getRoutingCallbackList() {
        return routingCallbacks;
    }

    public final String getRequestId() {
        return requestId;
    }

    public final String getLastRequestInfo() {
        return requestParams != null ? requestParams.toJson() : "";
    }

    /**
     * The builder is cast to RouteRequestParamsBuilderImpl so fields can be assigned directly. The
     * timestamp is whole seconds since the epoch, cast to int.
     */
    public final void getRoute(RouteRequestParams requestData, @NonNull GarvevelRoutingCallback callback) {
        RouteRequestParams.Builder builder = requestData.toBuilder();
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        RouteRequestParamsBuilderImpl impl = (RouteRequestParamsBuilderImpl) builder;
        impl.timestamp = timestamp;
        impl.language = checkLanguageParams(requestData.language());

        // Any addition goes to a new list, so requestData's list is never modified. Example: null
        // → [max_speed]; [toll] → [toll, max_speed]; a list that already has max_speed is kept as
        // is.
        List<String> roadInfoList = requestData.roadInfo();
        if (roadInfoList == null) {
            roadInfoList = new ArrayList<>();
        }
        if (!roadInfoList.contains("max_speed")) {
            roadInfoList = new ArrayList<>(roadInfoList);
            roadInfoList.add("max_speed");
        }
        impl.roadInfo = roadInfoList;
        requestParams = builder.build();
        // Each call gets a new id, passed to the service builder, and replaces the id returned by
        // getRequestId even while an earlier call is still in flight.
        requestId = UUID.randomUUID().toString();
        NBNavigationService.Builder navigationServiceBuilder = NBNavigationService.builder(requestParams);
        ((NavigationServiceBuilder) navigationServiceBuilder).requestId = requestId;

        // The start time goes to RouteRetrievalCallback along with this fetcher and the caller's
        // callback.
        long requestTime = System.currentTimeMillis();
        NBService client = navigationServiceBuilder.build();
        RouteRetrievalCallback routeRetrievalCallback = new RouteRetrievalCallback(this, requestTime, callback);
        client.getCall().enqueue(routeRetrievalCallback);
    }

    public final void updateRawLocation(Location rawLocation) {
        this.rawLocation = rawLocation;
    }

    public final boolean isRerouting() {
        return rerouting;
    }

    public final void clearRequest() {
        requestParams = null;
    }

    /**
     * Only the exact value "zh" becomes "zh-Hans"; other values, including null, pass through
     * unchanged.
     */
    public final String checkLanguageParams(String language) {
        if (TextUtils.equals(language, "zh")) {
            language = "zh-Hans";
        }
        return language;
    }

    /**
     * With a null callback, results go to every registered routing callback; otherwise only the
     * given callback hears. Online is recorded as a successful source only when extraction yields
     * at least one route.
     */
    public final void processRoute(@NonNull DirectionsResponse response, GarvevelRoutingCallback callback) {
        if (isValidRoute(response)) {
            List<DirectionsRoute> routeList =
                    RouteListExtractor.INSTANCE.extractRoutes(response, requestParams, false);
            if (routeList.isEmpty()) {
                IllegalStateException error =
                        new IllegalStateException("No routes in wrapped response.");
                if (callback == null) {
                    onRoutingError(error);
                } else {
                    callback.onRoutingError(error);
                }
                return;
            }
            RoutingStrategyRegistry.recordSuccessSource(RouteSource.Online);
            if (callback == null) {
                receiveRoutingResponse(routeList);
            } else {
                callback.onRoutingReady(routeList);
            }
        } else {
            IllegalStateException error = new IllegalStateException("No routes in response.");
            if (callback == null) {
                onRoutingError(error);
            } else {
                callback.onRoutingError(error);
            }
        }
    }

    /**
     * Needs a response with routes and a non-null requestParams; any other case is reported as a
     * single "No routes in response" error. Rerouting state is not reset here.
     */
    public final void processReroute(DirectionsResponse directionsResponse) {
        RouteRequestParams params = this.requestParams;
        List<DirectionsRoute> routes = null;
        if (isValidRoute(directionsResponse) && params != null) {
            List<DirectionsRoute> parsedRoutes =
                    RouteListExtractor.INSTANCE.extractRoutes(directionsResponse, params, true);
            if (!parsedRoutes.isEmpty()) {
                routes = parsedRoutes;
            }
        }
        if (routes == null || routes.isEmpty()) {
            onReroutingError(new Throwable("No routes in response"));
            return;
        }
        receiveReroutingResponse(routes);
    }

    public final boolean isValidRoute(DirectionsResponse response) {
        return response != null && response.routes() != null && !response.routes().isEmpty();
    }

    /**
     * when user off route, check distance is greater than minimum distance, then call to nb server to get off-route path
     * @param offRouteEvent {@link OffRouteEvent}
     */
    public final boolean onOffRoute(OffRouteEvent offRouteEvent) {
        // The diagnostic log runs only when NbLogger is enabled. It records the same 10.0
        // distanceRemaining threshold that the check below applies.
        if (NbLogger.getInstance().isLoggingEnabled()) {
            Map<String, Object> params = new HashMap<>();
            params.put("type", "offroute.event_received");
            params.put("isValid", OffRouteEvent.isValid(offRouteEvent));
            if (offRouteEvent != null && offRouteEvent.getRouteProgress() != null) {
                params.put("distanceRemaining", offRouteEvent.getRouteProgress().distanceRemaining);
                params.put("meetDistanceThreshold",
                        offRouteEvent.getRouteProgress().distanceRemaining >= 10.0);
            }
            params.put("willCallReroute",
                    OffRouteEvent.isValid(offRouteEvent) &&
                            offRouteEvent.getRouteProgress().distanceRemaining >= 10.0);
            NbLogger.getInstance().write(params);
        }
        // Invalid events, and events with distanceRemaining below 10.0 (for example 8.5), return
        // false without touching reroute state; they are only logged, with a reason.
        if (!OffRouteEvent.isValid(offRouteEvent) || offRouteEvent.getRouteProgress().distanceRemaining < 10.0) {
            if (OffRouteEvent.isValid(offRouteEvent) && NbLogger.getInstance().isLoggingEnabled()) {
                Map<String, Object> params = new HashMap<>();
                params.put("type", "reroute.skipped");
                params.put("reason", "distance_remaining_too_low");
                params.put("distanceRemaining", offRouteEvent.getRouteProgress().distanceRemaining);
                params.put("threshold", 10);
                NbLogger.getInstance().write(params);
            } else if (!OffRouteEvent.isValid(offRouteEvent) && NbLogger.getInstance().isLoggingEnabled()) {
                Map<String, Object> params = new HashMap<>();
                params.put("type", "reroute.skipped");
                params.put("reason", "invalid_offroute_event");
                NbLogger.getInstance().write(params);
            }
            return false;
        }

        NavProgress progress = offRouteEvent.getRouteProgress();
        // The volatile rawLocation is read once, so the gate and the reroute use the same fix.
        Location latestRawLocation = rawLocation;
        List<TravelledRawLocation> travelledRawLocations = offRouteEvent.getTravelledRawLocations();
        int removedWaypoint = offRouteEvent.getRemovedWaypoint();
        RouteRequestParams currentRequestParams;
        // The gate check and the state update share one monitor, so two concurrent off-route
        // events cannot both pass; the second sees the new rerouteStartedAt and is skipped for
        // 8000 ms.
        synchronized (this) {
            RerouteOutcome gate = checkRerouteGate(latestRawLocation, progress);
            if (gate.gateDecision != RerouteGateDecision.ACCEPT) {
                if (gate.gateError != null) {
                    onReroutingError(gate.gateError);
                }
                return false;
            }
            // A reroute still marked as running is cancelled through its flag before the new one
            // replaces rerouteCancelFlag.
            if (rerouting && rerouteCancelFlag != null) {
                rerouteCancelFlag.set(true);
            }
            rerouting = true;
            rerouteStartedAt = System.currentTimeMillis();
            lastRerouteLocation = latestRawLocation;
            // requestParams is captured inside the lock, so startReroute works from the value that
            // passed the gate.
            currentRequestParams = requestParams;
        }

        // A synchronous failure clears the start time and location, so the 50 m and 8000 ms gates
        // do not block the next off-route event.
        try {
            startReroute(latestRawLocation, progress, travelledRawLocations, removedWaypoint,
                    currentRequestParams);
        } catch (Throwable error) {
            synchronized (this) {
                rerouting = false;
                rerouteStartedAt = 0L;
                lastRerouteLocation = null;
            }
            onReroutingError(error);
        }

        // Reads rerouting now; it is already false if startReroute found no source or threw.
        return rerouting;
    }

    /**
     * Callbacks are notified even for a null or empty list, in which case route keeps its previous
     * value.
     */
    public final void receiveRoutingResponse(List<DirectionsRoute> routeList) {
        if (routeList != null && !routeList.isEmpty()) {
            route = routeList.get(0);
        }
        for (GarvevelRoutingCallback callback : routingCallbacks) {
            callback.onRoutingReady(routeList);
        }
    }

    public final void onRoutingError(Throwable throwable) {
        for (GarvevelRoutingCallback callback : routingCallbacks) {
            callback.onRoutingError(throwable);
        }
    }

    /**
     * A null or empty list, or one whose first route is null, is turned into a rerouting error
     * instead of being dispatched.
     */
    public final void receiveReroutingResponse(List<DirectionsRoute> routeList) {
        if (routeList == null || routeList.isEmpty() || routeList.get(0) == null) {
            onReroutingError(new IllegalStateException("Reroute returned empty route list."));
            return;
        }
        for (GarvevelReroutingCallback callback : reroutingCallbacks) {
            callback.onRerouteReady(routeList);
        }
    }

    public final void onReroutingError(Throwable throwable) {
        for (GarvevelReroutingCallback callback : reroutingCallbacks) {
            callback.onReroutingError(throwable);
        }
    }

    /**
     * Callbacks already present by equals are not added again.
     */
    public final void addRoutingCallback(GarvevelRoutingCallback callback) {
        if (!routingCallbacks.contains(callback)) {
            routingCallbacks.add(callback);
        }
    }

    public final void clearRoutingCallbacks() {
        routingCallbacks.clear();
    }

    public final void addReroutingCallback(GarvevelReroutingCallback callback) {
        if (!reroutingCallbacks.contains(callback)) {
            reroutingCallbacks.add(callback);
        }
    }

    public final void clearReroutingCallbacks() {
        reroutingCallbacks.clear();
    }

    /**
     * Checks run in order: missing location → ERROR; within 50 m (Location.distanceTo, metres) of
     * the last reroute origin → SKIP; less than 8000 ms since the last start → SKIP; missing
     * progress or request → ERROR. Example: 30 m from the last origin skips even after 20 s.
     */
    public final RerouteOutcome checkRerouteGate(Location latestRawLocation, NavProgress routeProgress) {
        if (latestRawLocation == null) {
            return new RerouteOutcome(
                    RerouteGateDecision.ERROR,
                    new IllegalStateException("Raw location unavailable for reroute.")
            );
        }
        // Skip reroutes too close to the last reroute position or too soon after it
        if (lastRerouteLocation != null
                && latestRawLocation.distanceTo(lastRerouteLocation) < 50f) {
            return new RerouteOutcome(RerouteGateDecision.SKIP, null);
        }
        if (rerouteStartedAt != 0L && System.currentTimeMillis() - rerouteStartedAt < 8000L) {
            return new RerouteOutcome(RerouteGateDecision.SKIP, null);
        }
        if (routeProgress == null) {
            return new RerouteOutcome(
                    RerouteGateDecision.ERROR,
                    new IllegalStateException("Route progress unavailable for reroute.")
            );
        }
        if (requestParams == null) {
            return new RerouteOutcome(
                    RerouteGateDecision.ERROR,
                    new IllegalStateException("Route request context unavailable for reroute.")
            );
        }
        return new RerouteOutcome(RerouteGateDecision.ACCEPT, null);
    }

    /**
     * The caller must pass a non-null location and request; onOffRoute's gate guarantees both.
     */
    public final void startReroute(
            Location latestRawLocation,
            NavProgress routeProgress,
            List<TravelledRawLocation> travelledRawLocations,
            int removedWaypoint,
            RouteRequestParams currentRequestParams
    ) {
        // Rebuilding and copying the waypoints into a new ArrayList means the in-place removal
        // below never touches the stored requestParams list.
        RouteRequestParams requestParams = currentRequestParams.toBuilder().build();
        if (requestParams.waypoints() != null) {
            RouteRequestParams.Builder requestBuilder = requestParams.toBuilder();
            List<Point> waypoints = new ArrayList<>(requestParams.waypoints());
            RouteRequestParamsBuilderImpl impl =
                    (RouteRequestParamsBuilderImpl) requestBuilder;
            impl.waypoints = waypoints;
            requestParams = impl.build();
        }
        long startTime = System.currentTimeMillis();
        // The bearings start as [start, end]; waypoint bearings are later inserted at index 1,
        // between them.
        RoutingBearing startBearing = new RoutingBearing((int) latestRawLocation.getBearing(), 45);
        RoutingBearing endBearing = new RoutingBearing(0, 180);
        ArrayList<RoutingBearing> bearings = new ArrayList<>();
        bearings.add(startBearing);
        bearings.add(endBearing);
        Point destination = requestParams.destination();
        Point finalWayPoint = null;
        // A removedWaypoint equal to the waypoint count promotes the last waypoint to destination.
        // Example: [A, B, C] with 3 → C is the destination and the waypoints are [A, B].
        if (requestParams.waypoints() != null && !requestParams.waypoints().isEmpty()
                && removedWaypoint == requestParams.waypoints().size()) {
            finalWayPoint = requestParams.waypoints().remove(requestParams.waypoints().size() - 1);
        }
        if (finalWayPoint != null) {
            destination = finalWayPoint;
        }
        List<Point> remaining = RouteUtils.calcRemainingWaypoints(
                routeProgress,
                requestParams,
                finalWayPoint != null
        );

        // When removedWaypoint indexes a current waypoint, that point is dropped from the
        // remaining list. Example: [A, B, C] with 1 and remaining [B, C] → [C].
        if (removedWaypoint >= 0
                && remaining != null
                && requestParams.waypoints() != null
                && removedWaypoint >= 0
                && removedWaypoint < requestParams.waypoints().size()) {
            Point removedPoint = requestParams.waypoints().get(removedWaypoint);
            if (!remaining.isEmpty() && remaining.contains(removedPoint)) {
                remaining.remove(removedPoint);
            }
        }

        List<RoutingBearing> wayPointsBearings = RouteUtils.calcWayPointsBearing(remaining);
        if (wayPointsBearings != null && wayPointsBearings.size() > 0) {
            bearings.addAll(1, wayPointsBearings);
        }

        // The new request starts at the raw fix, carries the merged bearings and remaining
        // waypoints, and gets a fresh timestamp.
        RouteRequestParams.Builder requestBuilder = requestParams.toBuilder();
        Point origin = Point.fromLngLat(
                latestRawLocation.getLongitude(),
                latestRawLocation.getLatitude()
        );
        RouteRequestParamsBuilderImpl impl =
                (RouteRequestParamsBuilderImpl) requestBuilder;
        impl.origin = origin;
        impl.bearings = bearings;
        impl.waypoints = remaining;
        impl.timestamp = (int) (System.currentTimeMillis() / 1000);
        impl.destination = destination;
        // The travelled raw locations are attached as travelledRawLocations through a second
        // builder built from the finished request.
        RouteRequestParamsBuilderImpl offRouteBuilder =
                (RouteRequestParamsBuilderImpl) impl.build().toBuilder();
        offRouteBuilder.travelledRawLocations = travelledRawLocations;
        requestParams = offRouteBuilder.build();
        RouteRequestParams finalRequestParams = requestParams;

        // Source choice uses the global config at this moment. The candidates hold the primary
        // first and then a distinct fallback, so there are at most two.
        RoutingConfig config = RoutingStrategyRegistry.getRoutingConfig();
        RouteSourceFailure selection = RoutingStrategyRegistry.resolveRouteSource(config);
        ArrayList<RouteSource> candidates = new ArrayList<>(2);
        if (selection.originSource != null) {
            candidates.add(selection.originSource);
        }
        if (selection.targetSource != null && selection.targetSource != selection.originSource) {
            candidates.add(selection.targetSource);
        }
        // With no source available, the reroute state is reset so the gates do not block the next
        // event, and the registry's error, or a default one, is reported.
        if (selection.originSource == null) {
            synchronized (this) {
                rerouting = false;
                rerouteStartedAt = 0L;
                lastRerouteLocation = null;
            }
            IllegalStateException error = selection.error != null
                    ? selection.error : new IllegalStateException("No available reroute source.");
            onReroutingError(error);
            return;
        }

        // The main-looper handler, the shared resolved flag, the error list and the new cancel
        // flag, published as rerouteCancelFlag, all go to RerouteAttempt, which starts at
        // candidate index 0.
        Handler callbackHandler = new Handler(Looper.getMainLooper());
        AtomicBoolean resolved = new AtomicBoolean(false);
        ArrayList<Throwable> errors = new ArrayList<>();
        AtomicBoolean cancelFlag = new AtomicBoolean(false);
        rerouteCancelFlag = cancelFlag;
        new RerouteAttempt(
                this,
                cancelFlag,
                resolved,
                candidates,
                errors,
                config,
                callbackHandler,
                finalRequestParams,
                latestRawLocation,
                routeProgress,
                startTime
        ).attemptFrom(0);
    }

}
