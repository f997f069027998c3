/*
 * Requests routes from a directions service and hands the results to callbacks, either a callback
 * passed to getRoute or the registered routing and rerouting lists. getRoute records its request
 * as params, and an off-route event later turns that into a reroute request. The reroute request
 * starts from rawLocation, keeps only the remaining waypoints, and adds heading bearings. The
 * rerouting flag drops new reroutes while one is in flight. Successful responses are wrapped with
 * the request params before delivery. updateRawLocation must be called before an off-route event,
 * and a request must have been stored, or reroute does nothing.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.kits.core.NBFeatureFlag;
import ai.garvevel.kits.directions.models.DirectionsResponse;
import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.directions.models.RoutingBearing;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.offroute.NbLogger;
import ai.garvevel.navigation.core.offroute.OffRouteEvent;
import ai.garvevel.navigation.core.utils.RouteUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SimpleRouteFetcher {
    /**
     * Index of the route taken from a non-empty reroute response.
     */
    private static final int FIRST_ROUTE = 0;
    /**
     * The last request sent. It is replaced by getRoute and by each reroute response, and a null
     * value stops any reroute.
     */
    RouteRequestParams params;
    /**
     * The reroute origin, set only through updateRawLocation.
     */
    Location rawLocation;

    /**
     * Copy-on-write lists let the dispatch loops iterate a snapshot while callbacks are added or
     * cleared.
     */
    List<GarvevelRoutingCallback> routingCallbackList = new CopyOnWriteArrayList<>();
    List<GarvevelReroutingCallback> reroutingCallbackList = new CopyOnWriteArrayList<>();

    /**
     * Set before a reroute call is enqueued and cleared in both Retrofit callbacks.
     */
    boolean rerouting = false;
    private String mRequestId = "";

    public SimpleRouteFetcher() {
    }

    public SimpleRouteFetcher(RouteRequestParams params) {
        this.params = params;
    }

    /**
     * params stays null when the route carries no options, so rerouting stays off until getRoute
     * is called.
     */
    public SimpleRouteFetcher(DirectionsRoute directionsRoute) {
        RouteRequestParams options = directionsRoute.routeOptions();
        RouteRequestParams.Builder builder;
        if (options != null && (builder = options.toBuilder()) != null) {
            params = builder.build();
        }
    }

    /**
     * Reroute
     * @param lastLocation current location
     * @param currentProgress current navigation progress
     * @param travelledRawLocations passed by locations
     */
    private void reroute(Location lastLocation, NavProgress currentProgress, List<TravelledRawLocation> travelledRawLocations) {
        // -1 tells the overload that no waypoint was deleted.
        reroute(lastLocation, currentProgress, travelledRawLocations, -1);
    }

    /**
     * Reroute
     *
     * @param lastLocation current location
     * @param progress current navigation progress
     * @param travelledRawLocations passed by locations
     * @param deletedWaypointIndex deleted waypoint index, -1 means no deleted waypoint
     */
    private void reroute(final Location lastLocation, NavProgress progress,
                         List<TravelledRawLocation> travelledRawLocations, int deletedWaypointIndex) {
        // While a reroute is in flight, further off-route events are dropped rather than queued.
        if (rerouting || this.params == null || lastLocation == null) {
            return;
        }
        rerouting = true;
        // The request is built from a rebuilt params object. this.params is only replaced when a
        // response arrives.
        RouteRequestParams params = this.params.toBuilder().build();
        final long timeBeforeApiCall = System.currentTimeMillis();
        mRequestId = UUID.randomUUID().toString();
        // The heading is cast to int, which truncates it, so 87.9 becomes 87. This entry stays
        // first and the (0, 180) entry stays last, and waypoint bearings are inserted between
        // them.
        RoutingBearing currentBearing = new RoutingBearing((int) lastLocation.getBearing(), 45);
        RoutingBearing northBearing = new RoutingBearing(0, 180);
        List<RoutingBearing> bearingList = new ArrayList<>();
        bearingList.add(currentBearing);
        bearingList.add(northBearing);
        Point newDestination = params.destination();
        // This must run before calcRemainingWaypoints. When it returns a point, it has already
        // removed the last waypoint from params' waypoint list.
        Point updatedDestination = checkUpdatedDestination(params, deletedWaypointIndex);
        if (updatedDestination != null) {
            newDestination = updatedDestination;
        }
        // The flag tells calcRemainingWaypoints that the last waypoint has been promoted to
        // destination.
        final List<Point> waypoints = RouteUtils.calcRemainingWaypoints(progress, params, updatedDestination != null);

        if (deletedWaypointIndex >= 0 && waypoints != null) {
            calcWaypointsWithDeletedWaypoint(params, deletedWaypointIndex, waypoints);
        }

        List<RoutingBearing> waypointBearings = RouteUtils.calcWayPointsBearing(waypoints);
        if (waypointBearings != null && waypointBearings.size() > 0) {
            // Insertion at index 1 keeps the order origin, waypoints, end. For example, two
            // waypoints give [current, w1, w2, (0,180)].
            bearingList.addAll(1, waypointBearings);
        }

        // Point.fromLngLat takes longitude first.
        RouteRequestParams requestParams = params.toBuilder()
                .origin(Point.fromLngLat(lastLocation.getLongitude(), lastLocation.getLatitude()))
                .bearings(bearingList)
                .waypoints(waypoints)
                .departureTime(generateDepartureTime())
                .destination(newDestination)
                .build();
        if (NBFeatureFlag.isTravelledLocationEnabled()) {
            requestParams = requestParams.toBuilder()
                    .travelledRawLocations(travelledRawLocations)
                    .build();
        }

        final RouteRequestParams finalParams = requestParams;
        NBNavigationService.Builder builder =
                NBNavigationService.builder(finalParams);
        // This second id replaces the one set above, and it is the id that is sent and returned by
        // getRequestId.
        mRequestId = UUID.randomUUID().toString();
        builder.requestId(mRequestId);
        NBNavigationService directionsService = builder.build();
        directionsService.enqueueCall(new Callback<DirectionsResponse>() {
            @Override
            public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> response) {
                // Elapsed time in milliseconds.
                long timeElapsed = System.currentTimeMillis() - timeBeforeApiCall;
                if (NBFeatureFlag.isInstrumentationEnabled()) {
                    saveRouteRetrievalDuration(timeElapsed);
                }
                // params is updated before processReroute so the wrapper attaches this request,
                // and the next reroute starts from it. This happens even when the body is null,
                // and processReroute then reports "No routes in response".
                SimpleRouteFetcher.this.params = finalParams;
                processReroute(response.body());
                // The flag is cleared only after the callbacks have run. An off-route event raised
                // inside a callback is therefore skipped.
                rerouting = false;
            }

            @Override
            public void onFailure(Call<DirectionsResponse> call, Throwable t) {
                long timeElapsed = System.currentTimeMillis() - timeBeforeApiCall;
                if (NBFeatureFlag.isInstrumentationEnabled()) {
                    saveRouteRetrievalDuration(timeElapsed);
                }
                onReroutingError(t);
                rerouting = false;
            }
        });
    }


    /**
     * @param deletedWaypointIndex deleted waypoint index, -1 means no deleted waypoint
     * @param waypoints all waypoints
     */
    private static void calcWaypointsWithDeletedWaypoint(RouteRequestParams params, int deletedWaypointIndex,List<Point> waypoints) {
        if (params == null || params.waypoints() == null) {
            return;
        }
        // The index is checked against the original waypoint list, and the point is then removed
        // by equality. List.remove(Object) drops only the first equal point.
        if (deletedWaypointIndex >= 0 && deletedWaypointIndex < params.waypoints().size()) {
            Point deletedPoint = params.waypoints().get(deletedWaypointIndex);
            if (!waypoints.isEmpty() && waypoints.contains(deletedPoint)) {
                waypoints.remove(deletedPoint);
            }
        }
    }

    /**
     * check if waypoints contain updated destination
     * @param deletedWaypointIndex deleted waypoint index, -1 means no deleted waypoint
     * @return updated destination, null means no updated destination
     */
    static Point checkUpdatedDestination(RouteRequestParams params, int deletedWaypointIndex) {
        // No waypoints means nothing can be promoted, so the current destination stands.
        if (params == null || params.waypoints() == null || params.waypoints().isEmpty()) {
            return null;
        }
        List<Point> waypoints = params.waypoints();
        int size = waypoints.size();
        // an index one past the last waypoint turns the last waypoint into the destination
        if (deletedWaypointIndex == size) {
            // This removes the waypoint from params' own list and returns it. For example, with 3
            // waypoints and index 3, the third waypoint becomes the destination.
            return waypoints.remove(size - 1);
        }
        return null;
    }

    /**
     * Only the latest duration is kept under one key, and apply() writes it asynchronously.
     */
    protected static void saveRouteRetrievalDuration(long timeElapsed) {
        SharedPreferences sharedPreferences = Garvevel.getApplicationContext()
                .getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor = editor.putLong("ROUTE_RETRIEVAL_DURATION", timeElapsed);
        if (editor == null) {
            return;
        }
        editor.apply();
    }

    private int generateDepartureTime() {
        // Epoch seconds narrowed to int. For example, 1234567890123 ms becomes 1234567890.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Builds a query-style summary of a request. Waypoints come first, latitude before longitude
     * with five decimals, joined by "|". For example, one waypoint at (1.2, 103.8) with mode "car"
     * gives "waypoints=1.20000,103.80000&mode=car&alternatives=" followed by the alternatives
     * value.
     */
    private String formatRequestParams(RouteRequestParams params) {
        if (params == null) {
            return "null";
        }
        StringBuilder request = new StringBuilder(256);
        boolean prefixAdded = false;

        // Add waypoints first if present
        if (params.waypoints() != null && !params.waypoints().isEmpty()) {
            request.append("waypoints=");
            for (int i = 0; i < params.waypoints().size(); i++) {
                if (i > 0) request.append("|");
                Point point = params.waypoints().get(i);
                Double lat = point.latitude();
                Double longi = point.longitude();
                request.append(String.format("%.5f,%.5f", lat, longi));
            }
            prefixAdded = true;
        }

        // Add mode after waypoints if present
        if (params.mode() != null && !params.mode().isEmpty()) {
            if (prefixAdded) {
                request.append("&");
            }
            request.append("mode=").append(params.mode());
            prefixAdded = true;
        }

        // Add other optional parameters
        if (prefixAdded) {
            request.append("&");
        }
        request.append("alternatives=").append(params.alternatives());

        if (params.overview() != null && !params.overview().isEmpty()) {
            request.append("&overview=").append(params.overview());
        }

        if (params.language() != null && !params.language().isEmpty()) {
            request.append("&language=").append(params.language());
        }

        if (params.unit() != null && !params.unit().isEmpty()) {
            request.append("&unit=").append(params.unit());
        }

        if (params.avoid() != null && !params.avoid().isEmpty()) {
            request.append("&avoid=").append(params.avoid());
        }

        if (params.option() != null && !params.option().isEmpty()) {
            request.append("&option=").append(params.option());
        }

        if (params.approaches() != null && !params.approaches().isEmpty()) {
            request.append("&approaches=").append(params.approaches());
        }

        if (params.prefer() != null && !params.prefer().isEmpty()) {
            request.append("&prefer=").append(params.prefer());
        }

        if (params.truckSize() != null && !params.truckSize().isEmpty()) {
            request.append("&truckSize=").append(params.truckSize());
        }

        // Zero is treated as unset, so a weight or axle load of 0 is omitted.
        if (params.truckWeight() != 0) {
            request.append("&truckWeight=").append(params.truckWeight());
        }

        if (params.truckAxleLoad() != 0) {
            request.append("&truckAxleLoad=").append(params.truckAxleLoad());
        }

        if (params.truckType() != null && !params.truckType().isEmpty()) {
            request.append("&truckType=").append(params.truckType());
        }

        // Add travelledRawLocations if present
        if (params.travelledRawLocations() != null && !params.travelledRawLocations().isEmpty()) {
            // Travelled locations are joined by ";", not the "|" used for waypoints.
            request.append("&travelledRawLocations=");
            for (int i = 0; i < params.travelledRawLocations().size(); i++) {
                if (i > 0) request.append(";");
                TravelledRawLocation location = params.travelledRawLocations().get(i);
                Double lat = location.latitude;
                Double longi = location.longitude;
                request.append(String.format("%.5f,%.5f", lat, longi));
            }
        }

        return request.toString();
    }

    public List<GarvevelReroutingCallback> getReroutingCallbackList() {
        return reroutingCallbackList;
    }

    public List<GarvevelRoutingCallback> getRoutingCallbackList() {
        return routingCallbackList;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public String getLastRequestInfo() {
        // Returns null after clearRequest or before any request.
        return params == null ? null : params.toJson();
    }

    /**
     * Routes only to the given callback, not to the registered list. routeRequestParams must be
     * non-null because toBuilder is called on it.
     */
    public void getRoute(RouteRequestParams routeRequestParams, @NonNull final GarvevelRoutingCallback callback) {
        this.params = routeRequestParams.toBuilder()
                .departureTime(generateDepartureTime())
                .language(checkLanguageParams(routeRequestParams.language()))
                .build();
        mRequestId = UUID.randomUUID().toString();
        NBNavigationService.Builder builder = NBNavigationService.builder(this.params);
        builder.requestId(mRequestId);
        NBNavigationService directionsService = builder.build();
        final long timeBeforeApiCall = System.currentTimeMillis();
        directionsService.enqueueCall(new Callback<DirectionsResponse>() {
            @Override
            public void onResponse(@NonNull Call<DirectionsResponse> call, @NonNull Response<DirectionsResponse> response) {
                if (NBFeatureFlag.isInstrumentationEnabled()) {
                    // The elapsed time is truncated to whole seconds, so 2700 ms is stored as 2.
                    saveRouteRetrievalDuration(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - timeBeforeApiCall));
                }
                // Only a 2xx status with a body reaches processRoute. Any other status, or an
                // empty body, becomes an error carrying the code and message.
                if (response.code() >= 200 && response.code() < 300) {
                    if (response.body() != null) {
                        processRoute(response.body(), callback);
                    } else {
                        Throwable throwable =
                                new Exception("Request failed with code:" + response.code() + " message:" + response.message() +" body:" + response.body());
                        callback.onRoutingError(throwable);
                    }
                } else {
                    Throwable throwable =
                            new Exception("Request failed with code:" + response.code() + " message:" + response.message() +" body:" + response.body());
                    callback.onRoutingError(throwable);
                }
            }

            @Override
            public void onFailure(Call<DirectionsResponse> call, Throwable throwable) {
                if (NBFeatureFlag.isInstrumentationEnabled()) {
                    saveRouteRetrievalDuration(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - timeBeforeApiCall));
                }
                if (callback != null) {
                    callback.onRoutingError(throwable);
                }
            }
        });
    }


    public void updateRawLocation(Location location) {
        this.rawLocation = location;
    }

    public boolean isRerouting() {
        return rerouting;
    }

    /**
     * Disables rerouting until getRoute stores a new request.
     */
    public void clearRequest() {
        params = null;
    }

    protected String checkLanguageParams(String language) {
        // Only the exact value "zh" is mapped. Null and every other value pass through unchanged.
        if (TextUtils.equals(language, "zh")) {
            language = "zh-Hans";
        }
        return language;
    }

    /**
     * A response without routes is reported as a routing error.
     */
    protected void processRoute(@NonNull DirectionsResponse directionsResponse, GarvevelRoutingCallback callback) {
        // A null callback sends results to the registered routing callbacks instead. getRoute
        // always passes its own callback.
        if (!isValidRoute(directionsResponse)) {
            Throwable throwable = new Throwable("No routes in response");
            if (callback == null) {
                onRoutingError(throwable);
            } else {
                callback.onRoutingError(throwable);
            }
            return;
        }
        directionsResponse = new RequestParamsWrapper().wrapRequestParams(directionsResponse, params);
        List<DirectionsRoute> directionsRoutes = directionsResponse.routes();
        if (callback == null) {
            receiveRoutingResponse(directionsRoutes);
        } else {
            callback.onRoutingReady(directionsRoutes);
        }
    }


    /**
     * As in processRoute, an empty response is reported to the rerouting callbacks as an error.
     */
    protected void processReroute(DirectionsResponse directionsResponse) {
        if (!isValidRoute(directionsResponse)) {
            onReroutingError(new Throwable("No routes in response"));
            return;
        }
        RequestParamsWrapper wrapper = new RequestParamsWrapper();
        // Marks the wrapped response as coming from a reroute. The wrapper attaches the params
        // updated just before this call.
        wrapper.isFromReroute = true;
        directionsResponse = wrapper.wrapRequestParams(directionsResponse, params);
        List<DirectionsRoute> directionsRoutes = directionsResponse.routes();
        DirectionsRoute route = directionsRoutes.get(FIRST_ROUTE);
        receiveReroutingResponse(directionsRoutes);
    }

    protected boolean isValidRoute(DirectionsResponse directionsResponse) {
        // A null response and an empty route list are both reported as "No routes in response".
        if (directionsResponse == null || directionsResponse.routes().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * A reroute starts only for a valid event whose remaining distance is at least 10. For
     * example, 9.5 is skipped and logged, while 10 triggers reroute. Logging runs only when
     * enabled and never changes that outcome.
     */
    public void onOffRoute(OffRouteEvent offRouteEvent) {
        if (NbLogger.getInstance().isLoggingEnabled()) {
            Map<String, Object> logData = new HashMap<>();

            logData.put("type", "offroute.event_received");
            logData.put("isValid", OffRouteEvent.isValid(offRouteEvent));

            if (offRouteEvent != null && offRouteEvent.getRouteProgress() != null) {
                logData.put("distanceRemaining", offRouteEvent.getRouteProgress().distanceRemaining);
                logData.put("meetDistanceThreshold", offRouteEvent.getRouteProgress().distanceRemaining >= 10);
            }

            // This mirrors the checks below, not the guards inside reroute, so reroute can still
            // return early when rerouting is in flight or params or rawLocation is null.
            logData.put("willCallReroute", OffRouteEvent.isValid(offRouteEvent) &&
                    offRouteEvent.getRouteProgress().distanceRemaining >= 10);

            NbLogger.getInstance().write(logData);
        }

        if (OffRouteEvent.isValid(offRouteEvent)) {
            if (offRouteEvent.getRouteProgress().distanceRemaining >= 10) {
                NavProgress navProgress = offRouteEvent.getRouteProgress();
                // The stored raw location, not the event, supplies the origin. The removed
                // waypoint index flows into checkUpdatedDestination and
                // calcWaypointsWithDeletedWaypoint.
                reroute(rawLocation, navProgress, offRouteEvent.getTravelledRawLocations(), offRouteEvent.getRemovedWaypoint());
            } else {
                if (NbLogger.getInstance().isLoggingEnabled()) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("type", "reroute.skipped");
                    data.put("reason", "distance_remaining_too_low");
                    data.put("distanceRemaining", offRouteEvent.getRouteProgress().distanceRemaining);
                    data.put("threshold", 10);
                    NbLogger.getInstance().write(data);
                }
            }
        } else {
            if (NbLogger.getInstance().isLoggingEnabled()) {
                Map<String, Object> data = new HashMap<>();
                data.put("type", "reroute.skipped");
                data.put("reason", "invalid_offroute_event");
                NbLogger.getInstance().write(data);
            }
        }
    }

    /**
     * Each registered callback is called in the order it was added, on the calling thread.
     */
    public void receiveRoutingResponse(List<DirectionsRoute> routes) {
        for (GarvevelRoutingCallback callback : routingCallbackList) {
            callback.onRoutingReady(routes);
        }
    }

    public void onRoutingError(Throwable throwable) {
        for (GarvevelRoutingCallback callback : routingCallbackList) {
            callback.onRoutingError(throwable);
        }
    }

    public void receiveReroutingResponse(List<DirectionsRoute> routes) {
        for (GarvevelReroutingCallback callback : reroutingCallbackList) {
            callback.onRerouteReady(routes);
        }
    }

    public void onReroutingError(Throwable throwable) {
        for (GarvevelReroutingCallback callback : reroutingCallbackList) {
            callback.onReroutingError(throwable);
        }
    }

    /**
     * Adding the same callback twice, by equals, has no effect, so each callback is notified once
     * per dispatch.
     */
    public void addRoutingCallback(GarvevelRoutingCallback routingCallback) {
        if (!routingCallbackList.contains(routingCallback)) {
            routingCallbackList.add(routingCallback);
        }
    }

    public void clearRoutingCallbacks() {
        routingCallbackList.clear();
    }

    public void addReroutingCallback(GarvevelReroutingCallback reroutingCallback) {
        if (!reroutingCallbackList.contains(reroutingCallback)) {
            reroutingCallbackList.add(reroutingCallback);
        }
    }

    public void clearReroutingCallbacks() {
        reroutingCallbackList.clear();
    }

}
