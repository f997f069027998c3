/*
 * Holds the state of one navigation session for the navigation UI and publishes it to the view
 * through LiveData fields. createNavigation builds the distance formatter, speech player, route
 * fetcher, location engine and navigation engine from a view config, registers the listener
 * objects declared at the end on them, and then starts navigation on the primary route through
 * updateRoute. After that, route changes go through updateRoute, which restarts the engine, clears
 * off-route and arrival state and recomputes the connection status. Off-route events go through
 * triggerReroute to the route fetcher, and checkArrival reports each leg's arrival once.
 * setEventDispatcher must be called before createNavigation, because createNavigation attaches the
 * config's listeners through that dispatcher. onDestroy either tears the session down or, when a
 * new view takes over, keeps the engine and speech player but drops callbacks, pending reroute
 * work and per-session flags.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.core.NBFeatureFlag;
import ai.garvevel.kits.core.constants.Constants;
import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.maps.location.engine.LocationEngine;
import ai.garvevel.navigation.core.instrumentation.InstrumentationRouteSession;
import ai.garvevel.navigation.core.instrumentation.NBEventType;
import ai.garvevel.navigation.core.instrumentation.NBTelemetryManager;
import ai.garvevel.navigation.core.instrumentation.v2.ArriveEvent;
import ai.garvevel.navigation.core.instrumentation.v2.EventFactory;
import ai.garvevel.navigation.core.instrumentation.v2.LocationPoint;
import ai.garvevel.navigation.core.instrumentation.v2.RemainingInfo;
import ai.garvevel.navigation.core.instrumentation.v2.RerouteEvent;
import ai.garvevel.navigation.core.instrumentation.v2.RouteInfo;
import ai.garvevel.navigation.core.instrumentation.v2.SimpleLocation;
import ai.garvevel.navigation.core.instrumentation.v2.TripEvent;
import ai.garvevel.navigation.core.location.replay.ReplayRouteLocationEngine;
import ai.garvevel.navigation.core.navigation.NavigationResultEventDispatcher;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigation.trip.NBTripSession;
import ai.garvevel.navigation.core.navigator.LegProgress;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.offline.OfflineNavigationEngine;
import ai.garvevel.navigation.core.offline.OfflineNavigationSdk;
import ai.garvevel.navigation.core.offline.RouteMode;
import ai.garvevel.navigation.core.offline.RoutingConfig;
import ai.garvevel.navigation.core.offroute.OffRouteEvent;
import ai.garvevel.navigation.core.routefetcher.SimpleRouteFetcher;
import ai.garvevel.navigation.core.routefetcher.TravelledRawLocation;
import ai.garvevel.navigation.core.utils.DistanceFormatter;
import ai.garvevel.navigation.core.utils.LocaleUtils;
import ai.garvevel.navigation.core.utils.RingBuffer;
import ai.garvevel.navigation.core.utils.RouteUtils;
import ai.garvevel.maps.location.engine.LocationEngineProvider;
import ai.garvevel.navigation.core.location.OffRouteLocationListener;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.internal.ui.SpeechPlayerManager;
import ai.garvevel.navigation.internal.ui.LocationEngineHolder;
import ai.garvevel.navigation.internal.ui.NavigationCamera2;
import ai.garvevel.navigation.internal.ui.BannerState;
import ai.garvevel.navigation.internal.ui.AlternativeRouteHandler;
import ai.garvevel.navigation.internal.ui.LocationUpdateRunnable;
import ai.garvevel.navigation.internal.ui.RerouteResetTask;
import ai.garvevel.navigation.internal.ui.NavigationRunningListener;
import ai.garvevel.navigation.internal.ui.BannerInstructionModel;
import ai.garvevel.navigation.internal.ui.FasterRouteHandler;
import ai.garvevel.navigation.internal.ui.RawLocationRecorder;
import ai.garvevel.navigation.ui.summary.SummaryModel;
import ai.garvevel.navigation.ui.voice.SpeechPlayer;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NavigationViewModel extends AndroidViewModel {

    public static final double ERROR_REROUTE = -1000;
    // Constants
    public static final double ARRIVED_DISTANCE_REMAINING = 30;
    /**
     * Re-emitted unchanged by resetInstructionInfoValue so that a re-created view receives the
     * current banner again.
     */
    public final MutableLiveData<BannerState> instructionModel = new MutableLiveData<>();
    public final MutableLiveData<BannerInstructionModel> bannerInstructionModel = new MutableLiveData<>();
    public final MutableLiveData<SummaryModel> summaryModel = new MutableLiveData<>();
    public final MutableLiveData<Location> rawLocationLiveData = new MutableLiveData<>();
    public final MutableLiveData<Boolean> isOffRoute = new MutableLiveData<>();
    public final MutableLiveData<Location> navigationLocation = new MutableLiveData<>();
    public final MutableLiveData<DirectionsRoute> primaryRouteAfterRedraw = new MutableLiveData<>();
    public final MutableLiveData<DirectionsRoute> primaryRoute = new MutableLiveData<>();
    public final MutableLiveData<List<DirectionsRoute>> routes = new MutableLiveData<>();
    /**
     * Raw type; updateRoute casts its value to Point and sets a new value only when the route's
     * destination differs from the stored one.
     */
    public final MutableLiveData destinationLiveData = new MutableLiveData();
    public final MutableLiveData<Map<String, Object>> bannerInfoLiveData = new MutableLiveData<>();
    public final MutableLiveData<DirectionsRoute> initRoute = new MutableLiveData<>();
    public final MutableLiveData<Boolean> speedingLiveData = new MutableLiveData<>();
    public final MutableLiveData<GarvevelNav> garvevelNavLiveData = new MutableLiveData<>();
    public final MutableLiveData<Boolean> gpsStatusLiveData = new MutableLiveData<>();
    /**
     * livedata the maneuver point of the first fork after the next.
     */
    public final MutableLiveData<Point> firstForkManeuverPoint = new MutableLiveData<>();
    public final MutableLiveData<Location> offRouteLocationLiveData = new MutableLiveData<>();
    public final MutableLiveData<NavProgress> navProgressMutableLiveData = new MutableLiveData<>();
    @Deprecated
    public final MutableLiveData<Location> gnssLocationMutableLiveData = new MutableLiveData<>();
    /**
     * Replaced by a new session on every createNavigation call; trip, arrive and reroute telemetry
     * read it, and triggerReroute writes reroute details into it.
     */
    public final MutableLiveData<InstrumentationRouteSession> instrumentationRouteSessionMutableLiveData = new MutableLiveData<>();
    /**
     * Keeps the 50 most recent raw fixes; triggerReroute copies them with toList into each
     * OffRouteEvent.
     */
    public final RingBuffer<TravelledRawLocation> travelledRawLocations = new RingBuffer<>(50);
    public final MutableLiveData<Integer> calibrationWayPointIndexMutableLiveData = new MutableLiveData<>();
    public final MutableLiveData<NavProgress> legArriveMutableLiveData = new MutableLiveData<>();
    public final MutableLiveData<Boolean> inTurnLiveData = new MutableLiveData<>();
    /**
     * Set in the constructor, in updateRoute and in setRestart from computeConnectionStatus;
     * triggerReroute sets it to SWITCHING when the fetcher accepts an off-route event.
     */
    public final MutableLiveData<RouteConnectionStatus> routeConnectionStatusLiveData = new MutableLiveData<>();
    public final String accessKey;
    public final ConnectivityManager connectivityManager;
    public final LocationEngineHolder locationSource;
    public final RouteUtils routeUtils;
    public final LocaleUtils localeUtils;
    /**
     * Latest progress snapshot, read by trip and arrive telemetry, by triggerReroute's arrival
     * guard and by getOriginLocationOfMainRoute.
     */
    protected NavProgress routeProgress;
    public boolean checkLocationEnabled = true;
    public String lastRouteTag;
    public GarvevelNav garvevelNav;
    SpeechPlayer speechPlayer;
    public DistanceFormatter distanceFormatter;
    public NavigationViewEventDispatcher viewEventDispatcher;
    /**
     * Time format (12/24 hour, or -1 for the device setting) the summary's arrival time uses; set
     * from the engine config by createNavigation.
     */
    public int timeFormatType = -1;
    /**
     * Cleared only by a full onDestroy; createNavigation builds a new engine when this is false,
     * and reuses the existing one otherwise.
     */
    public boolean navigationActive;
    /**
     * Set to the startNewView argument of onDestroy and reset to false by the next updateRoute.
     */
    public boolean destroyed;
    /**
     * Gates checkArrival and the near-stop exception in triggerReroute; checkArrival turns it off
     * after it reports an arrival.
     */
    public boolean arrivalCheckEnabled = false;
    /**
     * updateRoute resets it to -1 each time the route changes.
     */
    public int cachedRouteIndex = -1;
    public SimpleRouteFetcher routeFetcher;
    /**
     * Keys are leg indexes as strings and values are true; a leg in the map is never reported as
     * arrived again. The map is cleared by updateRoute and onDestroy.
     */
    public final HashMap arrivedLegs = new HashMap();
    public long lastUpdateTime = 0;
    public NBTripSession tripSession;
    /**
     * Bound to the main looper; pendingRerouteRunnable is removed from this handler, not from
     * rerouteHandler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public NBTelemetryManager telemetryManager;
    /**
     * These three fields hold one pending reroute; onDestroy and setRestart clear all of them
     * together.
     */
    public RerouteResetTask pendingRerouteRunnable = null;
    public RerouteEvent.Builder rerouteEventBuilder = null;
    public InstrumentationRouteSession rerouteSession = null;
    public boolean isRerouting = false;
    public boolean isCheckingLocation = false;
    public boolean isSwitchingRoute = false;
    /**
     * Created with new Handler(), so it uses the looper of the thread that constructs the model;
     * it runs locationCheckRunnable.
     */
    public final Handler rerouteHandler;

    /**
     * Maneuver location of the first step of every leg after the first, so a route with N legs
     * gives N-1 points; calibrationWayPointIndex counts how many have been reached.
     */
    public final ArrayList<Point> allWayPoints = new ArrayList<>();
    public int calibrationWayPointIndex = 0;

    public final LocationUpdateRunnable locationCheckRunnable = new LocationUpdateRunnable(this);

    /**
     * LiveData.setValue is called at the end, so the model has to be constructed on the main
     * thread, and connectivityManager must be assigned before computeConnectionStatus reads it.
     */
    public NavigationViewModel(Application application) {
        super(application);
        accessKey = Garvevel.getAccessKey();
        connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        locationSource = new LocationEngineHolder();
        routeUtils = new RouteUtils();
        localeUtils = new LocaleUtils();
        rerouteHandler = new Handler();
        routeConnectionStatusLiveData.setValue(computeConnectionStatus());
    }

    // Picks the first available origin: last known location, last raw location, or the route's first coordinate.
    public static Location resolveOriginLocation(Location lastKnownLocation, Location lastRawLocation,
                                          DirectionsRoute route,
                                          boolean isOwnFetcherRerouting) {
        if (lastKnownLocation != null) {
            return lastKnownLocation;
        }
        if (lastRawLocation != null) {
            return lastRawLocation;
        }
        if (isOwnFetcherRerouting) {
            // Decodes the polyline with the route's own precision; a malformed geometry throws a
            // RuntimeException, which is caught below and leads to a null result.
            if (route != null && !TextUtils.isEmpty(route.geometry())) {
                try {
                    LineString lineString = LineString.fromPolyline(route.geometry(), route.precision());
                    List<Point> coordinates = lineString.coordinates();
                    if (!coordinates.isEmpty()) {
                        Point p = coordinates.get(0);
                        double lat = p.latitude();
                        double lng = p.longitude();

                        // Sanitize: ensure finite, within range, and not (0,0)
                        if (!Double.isFinite(lat) || !Double.isFinite(lng)) return null;
                        // For example, a decoded latitude of 91.2 falls outside [-90, 90], so
                        // there is no fallback origin.
                        if (lat < -90.0 || lat > 90.0 || lng < -180.0 || lng > 180.0) return null;
                        // Give up if it's effectively the null-island point
                        if (Math.abs(lat) <= 1e-6 && Math.abs(lng) <= 1e-6) return null;

                        Location fromMain = new Location("RouteOriginFallback");
                        fromMain.setLatitude(lat);
                        fromMain.setLongitude(lng);
                        // The synthetic fix gets a fixed 5 m accuracy and the current wall-clock
                        // time, so consumers that filter by accuracy or age accept it.
                        fromMain.setAccuracy(5.0f);
                        fromMain.setTime(System.currentTimeMillis());

                        // setElapsedRealtimeNanos exists only from API 17 on; on older devices the
                        // fix carries only wall-clock time.
                        if (Build.VERSION.SDK_INT >= 17) {
                            fromMain.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                        }
                        return fromMain;
                    }
                } catch (RuntimeException e) {
                    // invalid geometry, no fallback origin
                }
            }
        }
        return null;
    }

    /**
     * Replaces any previous trip session with one built from all the config's routes; trip events
     * are observed only when the instrumentation flag is on.
     */
    public final void startTripSession(NavViewConfig config) {
        tripSession = new NBTripSession(config.routes());
        if (NBFeatureFlag.isInstrumentationEnabled()) {
            tripSession.addTripStateObserver(this::trackTripEvent);
        }
    }

    /**
     * Returns null for a null route. A missing geometry becomes an empty string, missing distance
     * or duration become 0.0, and without a route fetcher the request id and info are empty
     * strings.
     */
    public final RouteInfo buildRouteInfo(DirectionsRoute directionsRoute, String geometry, double remainingDistance, double remainingDuration) {
        if (directionsRoute == null) return null;
        RouteInfo.Builder builder = RouteInfo.builder().geometry(geometry != null ? geometry : "")
                .geometryType("polyline")
                .distanceMeters(directionsRoute.distance() != null ? directionsRoute.distance() : 0.0)
                .durationSeconds(directionsRoute.duration() != null ? directionsRoute.duration() : 0.0)
                .remaining(new RemainingInfo(remainingDistance, remainingDuration))
                .requestId(routeFetcher != null ? routeFetcher.getRequestId() : "")
                .requestInfo(routeFetcher != null ? routeFetcher.getLastRequestInfo() : "");
        // Without route options, mode, origin, destination and waypoints stay unset on the
        // builder.
        if (directionsRoute.routeOptions() != null) {
            builder.mode(directionsRoute.routeOptions().mode());
            if (directionsRoute.routeOptions().origin() != null) {
                Point origin = directionsRoute.routeOptions().origin();
                builder.origin(new SimpleLocation(origin.latitude(), origin.longitude()));
            }
            if (directionsRoute.routeOptions().destination() != null) {
                Point dest = directionsRoute.routeOptions().destination();
                builder.destination(new SimpleLocation(dest.latitude(), dest.longitude()));
            }
            if (directionsRoute.routeOptions().waypoints() != null) {
                ArrayList<SimpleLocation> waypoints = new ArrayList<>();
                for (Point wp : directionsRoute.routeOptions().waypoints()) {
                    waypoints.add(new SimpleLocation(wp.latitude(), wp.longitude()));
                }
                builder.waypoints(waypoints);
            }
        }
        return builder.build();
    }

    /**
     * Returns without tracking when there is no telemetry manager or no instrumentation session.
     */
    public final void trackTripEvent() {
        if (telemetryManager == null) return;
        InstrumentationRouteSession session = instrumentationRouteSessionMutableLiveData.getValue();
        if (session == null) return;
        double foregroundTime = session.foregroundTime;
        TripEvent event = EventFactory.createTripEvent(session, routeProgress, foregroundTime);
        telemetryManager.trackEvent(NBEventType.EventTypeNavigationTrip.name(), event.toHashMap());
    }

    /**
     * With no routing config or no mode, the mode counts as SMART.
     */
    public final RouteConnectionStatus computeConnectionStatus() {
        RoutingConfig routingConfig = NBNavigation.getRoutingConfig();
        RouteMode mode = (routingConfig != null && routingConfig.getMode() != null)
                ? routingConfig.getMode()
                : RouteMode.SMART;

        NetworkInfo activeNetworkInfo = connectivityManager != null
                ? connectivityManager.getActiveNetworkInfo()
                : null;
        // Online means the active network is connected or connecting; a null ConnectivityManager
        // or no active network counts as offline.
        boolean onlineAvailable = activeNetworkInfo != null
                && activeNetworkInfo.isConnectedOrConnecting();
        OfflineNavigationSdk sdk = NBNavigation.internalGetOfflineNavigationSdk();
        // An offline SDK counts as available unless it is an OfflineNavigationEngine whose data is
        // not yet loaded. For example, OFFLINE_PREFERRED with that engine still loading and the
        // network up gives ONLINE.
        boolean offlineAvailable = sdk != null && (!(sdk instanceof OfflineNavigationEngine)
                || ((OfflineNavigationEngine) sdk).getState() == OfflineNavigationEngine.EngineState.DATA_LOADED);

        switch (mode) {
            case ONLINE_ONLY:
                return onlineAvailable
                        ? RouteConnectionStatus.ONLINE
                        : RouteConnectionStatus.OFFLINE_UNAVAILABLE;
            case OFFLINE_ONLY:
                return offlineAvailable
                        ? RouteConnectionStatus.OFFLINE
                        : RouteConnectionStatus.OFFLINE_UNAVAILABLE;
            case OFFLINE_PREFERRED:
                if (offlineAvailable) return RouteConnectionStatus.OFFLINE;
                if (onlineAvailable) return RouteConnectionStatus.ONLINE;
                return RouteConnectionStatus.OFFLINE_UNAVAILABLE;
            // SMART and any other mode prefer online, then offline. OFFLINE_PREFERRED uses the reverse
            // order, and the *_ONLY modes never fall back.
            default:
                if (onlineAvailable) return RouteConnectionStatus.ONLINE;
                if (offlineAvailable) return RouteConnectionStatus.OFFLINE;
                return RouteConnectionStatus.OFFLINE_UNAVAILABLE;
        }
    }

    /**
     * With startNewView true, the speech player, the engine, navigationActive and the telemetry
     * manager survive for the next view; per-view callbacks, flags and pending work are dropped in
     * both cases.
     */
    public final void onDestroy(boolean startNewView) {
        destroyed = startNewView;
        if (!startNewView) {
            if (speechPlayer != null) {
                speechPlayer.onDestroy();
            }
            if (garvevelNav != null) {
                garvevelNav.onDestroy();
            }
            navigationActive = false;
        }
        if (garvevelNav != null) {
            garvevelNav.removeRawLocationListener(null);
            garvevelNav.removeFasterRouteListener(null);
            garvevelNav.removeOffRouteLocationListener(null);
        }
        arrivalCheckEnabled = false;
        // Switches the camera to overview and drops its map reference, so the camera keeps no
        // reference to the destroyed view's map.
        if (garvevelNav != null && garvevelNav.getCameraEngine() instanceof NavigationCamera2) {
            NavigationCamera2 navigationCameraEngine2 = (NavigationCamera2) garvevelNav.getCameraEngine();
            navigationCameraEngine2.overview = true;
            navigationCameraEngine2.map = null;
        }
        this.viewEventDispatcher = null;
        if (routeFetcher != null) {
            routeFetcher.clearReroutingCallbacks();
            routeFetcher.clearRoutingCallbacks();
        }
        // Stops any scheduled location check so that it cannot run against a torn-down view.
        rerouteHandler.removeCallbacks(locationCheckRunnable);
        isCheckingLocation = false;
        isSwitchingRoute = false;
        arrivedLegs.clear();
        if (tripSession != null) {
            tripSession.clearTripStateObservers();
        }
        if (pendingRerouteRunnable != null) {
            mainHandler.removeCallbacks(pendingRerouteRunnable);
            pendingRerouteRunnable = null;
        }
        rerouteEventBuilder = null;
        rerouteSession = null;
        // The original exception handler is restored only on a full teardown, together with
        // dropping the manager.
        if (!startNewView && telemetryManager != null) {
            telemetryManager.backToOriginalExceptionHandler();
            telemetryManager = null;
        }
    }

    /**
     * Delegates to the speech player set by createNavigation.
     */
    public final void setMuted(boolean isMuted) {
        speechPlayer.setMuted(isMuted);
    }

    public final boolean isMuted() {
        return speechPlayer.isMuted();
    }

    /**
     * Has an effect only with a route replay engine; with a real location engine the call does
     * nothing.
     */
    public final void setPaused(boolean isPaused) {
        if (locationSource.locationEngine instanceof ReplayRouteLocationEngine) {
            ReplayRouteLocationEngine replayRouteLocationEngine = (ReplayRouteLocationEngine) locationSource.locationEngine;
            if (isPaused) {
                replayRouteLocationEngine.stopSimulation();
            } else {
                replayRouteLocationEngine.resumeRouteSimulation();
            }
        }
    }

    /**
     * Always false unless the location engine is a route replay whose simulation is paused.
     */
    public final boolean isPaused() {
        boolean isPaused = false;
        if (locationSource.locationEngine instanceof ReplayRouteLocationEngine) {
            ReplayRouteLocationEngine replayRouteLocationEngine = (ReplayRouteLocationEngine) locationSource.locationEngine;
            return replayRouteLocationEngine.isSimulationPaused();
        }
        return isPaused;
    }

    /**
     * Acts only during simulation. It resets waypoint progress and the replay's paused flag, stops
     * the engine, drops any pending reroute, refreshes the connection status and notifies the
     * view, and then starts again on the route the engine currently holds.
     */
    public final void setRestart() {
        if (locationSource.locationEngine instanceof ReplayRouteLocationEngine) {
            calibrationWayPointIndex = 0;
            ReplayRouteLocationEngine replayRouteLocationEngine = (ReplayRouteLocationEngine) locationSource.locationEngine;
            replayRouteLocationEngine.resetSimulationPausedFlag();
            garvevelNav.stopNavigation();
            if (pendingRerouteRunnable != null) {
                mainHandler.removeCallbacks(pendingRerouteRunnable);
                pendingRerouteRunnable = null;
            }
            rerouteEventBuilder = null;
            rerouteSession = null;
            RouteConnectionStatus connectionStatus = computeConnectionStatus();
            routeConnectionStatusLiveData.setValue(connectionStatus);
            if (viewEventDispatcher != null) {
                viewEventDispatcher.notifyRestart();
            }
            garvevelNav.startNavigation(garvevelNav.getRoute());

        }
    }

    @Nullable
    public final GarvevelNav retrieveNavigation() {
        return garvevelNav;
    }

    /**
     * @deprecated This method is a no-op.
     */
    @Deprecated
    public final void stopGNSSLocationTracking() {
    }

    /**
     * Returns early when there is no telemetry manager or no pending reroute builder. The session
     * and builder are captured here, so later changes to those fields do not affect this send.
     */
    public final void sendPendingRerouteEvent(final String eventName) {
        if (telemetryManager == null || rerouteEventBuilder == null) return;

        final InstrumentationRouteSession session = rerouteSession;
        final RerouteEvent.Builder builder = rerouteEventBuilder;

        // The raw GPS points are copied into a new list on the calling thread, so the background
        // thread does not read session.rawGPS while it changes.
        final ArrayList<LocationPoint> points = new ArrayList<>();
        if (session != null && session.rawGPS != null && !session.rawGPS.isEmpty()) {
            for (LocationPoint point : session.rawGPS) {
                points.add(point);
            }
        }

        new Thread(() -> {
            try {
                // 完全在子线程中构建 RerouteEvent
                RerouteEvent rerouteEvent = builder.rawGPS(points).build();
                // Reads the field again on the worker thread; if a full onDestroy has cleared it
                // in the meantime, nothing is tracked.
                NBTelemetryManager manager = telemetryManager;
                if (manager != null) {
                    manager.trackEvent(eventName, rerouteEvent.toHashMap());
                }
                // Clears the reroute start time after the event is sent so that the next reroute
                // starts a new timing.
                if (session != null) {
                    session.saveRerouteStartTime(null);
                }
            } catch (Exception e) {
                android.util.Log.e("NavigationViewModel", "Failed to send pending reroute event", e);
            }
        }).start();
    }

    public final SpeechPlayer getSpeechPlayer() {
        return speechPlayer;
    }

    /**
     * 更新路线
     *
     * @param route 路线
     */

    public final void updateRoute(DirectionsRoute route) {
        List<DirectionsRoute> routeList = new ArrayList<>();
        routeList.add(route);
        updateRoute(routeList, route);
    }

    /**
     * 更新路线
     *
     * @param routeList    路线列表
     * @param currentRoute 当前路线
     */

    public final void updateRoute(List<DirectionsRoute> routeList, DirectionsRoute currentRoute) {
        // An empty list gets the current route added to it in place, so the caller's list is
        // changed; createNavigation passes a copy for this reason.
        if (routeList.isEmpty()) {
            routeList.add(currentRoute);
        }
        // Both primary-route LiveData fields get the same route; the engine restarts only for a
        // non-null route.
        primaryRoute.setValue(currentRoute);
        primaryRouteAfterRedraw.setValue(currentRoute);
        routes.setValue(routeList);
        if (currentRoute != null) {
            garvevelNav.startNavigation(currentRoute);
        }
        if (destroyed) {
            destroyed = false;
        }
        // If the view was showing off-route when the new route arrives, the dispatcher is told the
        // reroute completed along it; after that, off-route is cleared whether or not a dispatcher
        // exists.
        boolean isOffRoute = false;
        if (viewEventDispatcher != null) {
            try {
                isOffRoute = Boolean.TRUE.equals(this.isOffRoute.getValue());
            } catch (NullPointerException e) {
                // 如果发生空指针异常，isOffRoute保持为false
                isOffRoute = false;
            }
            if (isOffRoute) {
                viewEventDispatcher.notifyRerouteAlong(currentRoute);
            }
        }
        this.isOffRoute.setValue(false);
        RouteConnectionStatus connectionStatus = computeConnectionStatus();
        routeConnectionStatusLiveData.setValue(connectionStatus);
        arrivedLegs.clear();

        DirectionsRoute route = primaryRoute.getValue();
        RouteRequestParams routeOptions = route == null ? null : primaryRoute.getValue().routeOptions();
        Point oldDestination = (Point) destinationLiveData.getValue();

        if (routeOptions != null && routeOptions.destination() != null && !routeOptions.destination().equals(oldDestination)) {
            destinationLiveData.setValue(routeOptions.destination());
        }

        // The waypoint list is rebuilt only for routes with two or more legs. For example, 3 legs
        // give the first-step maneuvers of legs 1 and 2, with the index reset to 0; a single-leg
        // route leaves the previous list and index as they were.
        if (currentRoute != null && currentRoute.legs() != null && currentRoute.legs().size() >= 2) {
            allWayPoints.clear();
            for (int index = 1; index < currentRoute.legs().size(); index++) {
                RouteLeg leg = currentRoute.legs().get(index);
                if (leg == null) continue;
                List<LegStep> steps = leg.steps();
                if (steps == null || steps.size() < 1) continue;
                // Legs that are null or have no steps are skipped, so the list can be shorter than
                // the leg count minus one.
                allWayPoints.add(steps.get(0).maneuver().location());
            }
            calibrationWayPointIndex = 0;
        }
        cachedRouteIndex = -1;
    }

    /**
     * 开始导航
     */

    public final void startNavigationAfterSwitchRoute(DirectionsRoute route,
                                                         boolean shouldCalibrating) {
        primaryRoute.setValue(route);
        speechPlayer.onOffRoute();
        if (shouldCalibrating) {
            garvevelNav.updateRoute(route);
            if (garvevelNav.navEngineConfig().enableSwitchingRouteInSimulation()) {
                LocationEngine source = locationSource.locationEngine;
                if (source instanceof ReplayRouteLocationEngine) {
                    ((ReplayRouteLocationEngine) source).assignRouteFromTheMiddle(route);
                }
            }
        } else {
            if (route != null) {
                garvevelNav.startNavigation(route);
            }
        }
        isCheckingLocation = true;
        isSwitchingRoute = false;
        rerouteHandler.removeCallbacks(locationCheckRunnable);
        rerouteHandler.postDelayed(locationCheckRunnable, 1100);
    }

    /**
     * 开始定时检查位置更新
     */

    public final void startCheckingLocationUpdate(int delayMills) {
        // Any scheduled check is removed before posting, so only one location check is pending at
        // a time.
        isCheckingLocation = true;
        isSwitchingRoute = false;
        rerouteHandler.removeCallbacks(locationCheckRunnable);
        rerouteHandler.postDelayed(locationCheckRunnable, delayMills);
    }

    /**
     * For example, with metersRemainingTillArrival at 20 and 15 m left on leg 0, which is not yet
     * in arrivedLegs, the leg is posted and then marked. The leg is marked even without a
     * dispatcher, but in that case arrivalCheckEnabled stays on.
     */
    public final void checkArrival(NavProgress step) {
        if (!arrivalCheckEnabled) {
            return;
        }
        String key = String.valueOf(step.currentLegIndex);
        if ((double) step.currentLegProgress.distanceRemaining < garvevelNav.navEngineConfig().metersRemainingTillArrival() && !Boolean.TRUE.equals(arrivedLegs.get(key))) {
            if (viewEventDispatcher != null) {
                // postValue is used, so this is safe to call off the main thread; observers
                // receive the value asynchronously.
                legArriveMutableLiveData.postValue(step);
                arrivalCheckEnabled = false;
                if (NBFeatureFlag.isInstrumentationEnabled() && telemetryManager != null) {
                    // The remaining distance of the whole route is passed where the arrive event
                    // expects its snapped value.
                    double snappedLocation = routeProgress != null ? routeProgress.distanceRemaining : 0.0;
                    InstrumentationRouteSession session = instrumentationRouteSessionMutableLiveData.getValue();
                    if (session != null) {
                        ArriveEvent arriveEvent = EventFactory.createArriveEvent(session, routeProgress, snappedLocation);
                        telemetryManager.trackEvent(NBEventType.EventTypeNavigationArrive.name(), arriveEvent.toHashMap());
                    }
                }
            }
            arrivedLegs.put(key, true);
        }
    }

    /**
     * While arrival checking is on and the remaining distance is below the arrival threshold, a
     * reroute goes ahead only when the fix is farther than
     * minDistanceToReenableReroutingAfterArrivalMeters from the current leg's stop.
     */
    public final void triggerReroute(Location latestLocation, int offRouteCause, String rerouteReason) {
        Point locationPoint = Point.fromLngLat(latestLocation.getLongitude(), latestLocation.getLatitude());

        if (!(routeProgress.distanceRemaining >= garvevelNav.navEngineConfig().metersRemainingTillArrival()) && arrivalCheckEnabled) {
            float acceptableDistance = garvevelNav.navEngineConfig().minDistanceToReenableReroutingAfterArrivalMeters();
            NavProgress step = routeProgress;
            if (step == null) return;
            int legIndex = step.currentLegIndex;
            DirectionsRoute pickRoute = step.route;
            List<RouteLeg> legs = pickRoute != null ? pickRoute.legs() : null;
            if (legs == null || legs.isEmpty() || legIndex < 0 || legIndex >= legs.size()) return;
            RouteLeg leg = legs.get(legIndex);
            List<LegStep> steps = leg != null ? leg.steps() : null;
            Point target = null;

            // The stop is the last maneuver of the current leg. Failing that, it is the requested
            // destination on the last leg or the requested waypoint at the leg index, and if none
            // of these can be found the reroute is skipped.
            if (steps != null && !steps.isEmpty()) {
                LegStep lastStep = steps.get(steps.size() - 1);
                if (lastStep != null && lastStep.maneuver() != null && lastStep.maneuver().location() != null) {
                    target = lastStep.maneuver().location();
                }
            }

            if (target == null && routeProgress.route != null) {
                DirectionsRoute progressRoute = routeProgress.route;
                if (progressRoute.routeOptions() == null) return;
                if (legIndex == legs.size() - 1) {
                    if (routeProgress.route.routeOptions().destination() != null) {
                        target = routeProgress.route.routeOptions().destination();
                    }
                } else {
                    List<Point> waypoints = routeProgress.route.routeOptions().waypoints();
                    if (waypoints != null && legIndex >= 0 && legIndex < waypoints.size()) {
                        target = waypoints.get(legIndex);
                    }
                }
            }

            if (target != null) {
                double distance = TurfMeasurement.distance(target, Point.fromLngLat(latestLocation.getLongitude(), latestLocation.getLatitude()), "meters");
                // For example, with an acceptable distance of 50 m, a fix 30 m from the stop
                // returns without rerouting, while one 80 m away goes on.
                if (distance > acceptableDistance) {
                    // keep going to build event and trigger fetcher
                } else {
                    return; // still close to planned stop, skip reroute
                }
            } else {
                return; // can't compute target, skip reroute
            }
        }

        // The event carries the fix, the current progress, a snapshot of the travelled raw
        // locations and the cause code.
        OffRouteEvent offRouteEvent = new OffRouteEvent(locationPoint, routeProgress, travelledRawLocations.toList(), offRouteCause);
        offRouteEvent.setLocation(latestLocation);
        InstrumentationRouteSession session = instrumentationRouteSessionMutableLiveData.getValue();
        // Reroute start time, old remaining distance and duration, reason and old geometry are
        // stored before the fetcher runs, so later reroute telemetry can compare the old and new
        // routes.
        if (session != null) {
            session.saveRerouteStartTime(Constants.DATE_FORMAT.format(new Date()));
            session.saveOldRouteRemaining(routeProgress.distanceRemaining, routeProgress.durationRemaining);
            instrumentationRouteSessionMutableLiveData.getValue().saveReroutereason(rerouteReason);
            instrumentationRouteSessionMutableLiveData.getValue().saveOldRouteCompressedGeometry(routeProgress.route.geometry());
        }
        // Off-route and SWITCHING are published only when the fetcher accepts the event; the
        // dispatcher is told about the off-route location either way.
        if (routeFetcher.onOffRoute(offRouteEvent)) {
            isOffRoute.setValue(true);
            routeConnectionStatusLiveData.setValue(RouteConnectionStatus.SWITCHING);
        }
        if (viewEventDispatcher != null) {
            viewEventDispatcher.notifyOffRoute(locationPoint);
        }
    }

    /**
     * Setting the current values again makes LiveData redeliver them to observers, for example
     * after the view is recreated.
     */
    public final void resetSummaryInfoValue() {
        isOffRoute.setValue(isOffRoute.getValue());
        summaryModel.setValue(summaryModel.getValue());
    }


    public final void resetInstructionInfoValue() {
        isOffRoute.setValue(isOffRoute.getValue());
        instructionModel.setValue(instructionModel.getValue());
        bannerInstructionModel.setValue(bannerInstructionModel.getValue());
    }

    /**
     * Does nothing when no route fetcher has been created yet.
     */
    public final void replayRemoveRouteRequest() {
        if (routeFetcher == null) {
            return;
        }
        routeFetcher.clearRequest();
    }

    @Nullable
    public final Location getOriginLocationOfMainRoute() {
        if (routeProgress == null || routeProgress.route == null || routeProgress.route.geometry() == null) {
            return null;
        }
        Point originPoint = LineString.fromPolyline(routeProgress.route.geometry(), routeProgress.route.precision()).coordinates().get(0);
        Location originLocation = new Location("restart");
        originLocation.setLatitude(originPoint.latitude());
        originLocation.setLongitude(originPoint.longitude());
        originLocation.setAccuracy(3f);
        return originLocation;
    }

    /**
     * Reports a result only when a progress value has been published; the refresh decision and the
     * remaining waypoint count both come from that value.
     */
    public final void onNavigationExit() {
        NavProgress navProgress = navProgressMutableLiveData.getValue();
        if (navProgress != null) {
            final boolean shouldRefresh = shouldRefreshForNavigationResult(navProgress);
            final int remainingWaypoints = navProgress.remainingWaypoints;
            NavigationResultEventDispatcher.getInstance().
                    onNavigationResult(shouldRefresh, remainingWaypoints);
        }
    }

    /**
     * Returns false when the current leg has no steps. It is true above 250 m remaining, or above
     * 50 m with at least two steps after the current one. For example, 100 m at step 3 of 6 gives
     * 6-1-3=2 and true, while 40 m gives false.
     */
    public final boolean shouldRefreshForNavigationResult(NavProgress navProgress) {
        LegProgress legProgress = navProgress.currentLegProgress;
        int currentStepIndex = legProgress.currentStepProgress.stepIndex;
        List<LegStep> steps = legProgress.routeLeg.steps();
        if (steps == null) {
            return false;
        }

        int remainingSteps = steps.size() - 1 - currentStepIndex;

        double distanceRemaining = navProgress.distanceRemaining;

        if (distanceRemaining > 250) {
            return true;
        }

        if (distanceRemaining > 50 && remainingSteps >= 2) {
            return true;
        }

        return false;
    }

    /**
     * Must be set before createNavigation, which attaches the config's listeners through this
     * dispatcher.
     */
    public final void setEventDispatcher(NavigationViewEventDispatcher eventDispatcher) {
        this.viewEventDispatcher = eventDispatcher;
    }

    /**
     * True while a navigation session runs, e.g. when the view is recreated during navigation.
     */
    public final boolean isRunning() {
        return navigationActive;
    }

    /**
     * Stops the session; the engine and its listeners stay for a later start.
     */
    public final void stopNavigationAndTracking() {
        if (garvevelNav != null) {
            garvevelNav.stopNavigation();
        }
    }

    /**
     * Builds what a navigation session needs from the view config (language, distance formatter,
     * speech player, route fetcher; on the first call also the location engine and the navigation
     * engine with this model's listeners and the config's milestones), attaches the config's
     * listeners to the view's dispatcher, then applies the config's routes, which starts
     * navigation on the primary route, and opens an instrumentation session.
     * While a session already runs, only the routes and the session are applied again.
     */
    public final GarvevelNav createNavigation(NavViewConfig config) {
        // The engine config is a copy flagged as coming from the navigation UI.
        NavEngineConfig engineConfig = config.navConfig().toBuilder().isFromNavigationUi(true).build();
        // The config must have a route; its options, when present, override the device language
        // and unit below.
        RouteRequestParams routeOptions = config.route().routeOptions();
        // Language and unit come from the route options when it has them, else from the device.
        String language = localeUtils.inferDeviceLanguage(getApplication());
        String unitType = localeUtils.getUnitTypeForDeviceLocale(getApplication());
        if (routeOptions != null) {
            if (routeOptions.language() != null) {
                language = routeOptions.language();
            }
            if (routeOptions.unit() != null) {
                unitType = routeOptions.unit();
            }
        }
        timeFormatType = engineConfig.timeFormatType();
        distanceFormatter = new DistanceFormatter(getApplication(), language, unitType, engineConfig.roundingIncrement());
        // A speech player in the config always wins. Otherwise an existing one is kept, and only
        // the first time is one taken from a new SpeechPlayerManager.
        if (config.speechPlayer() != null) {
            speechPlayer = config.speechPlayer();
        } else if (speechPlayer == null) {
            speechPlayer = new SpeechPlayerManager(getApplication(), language).speechPlayers.get(0);
        }
        // A new fetcher is built on every call and stateListener is registered on it; a running
        // engine is only pointed at the new fetcher below.
        routeFetcher = new SimpleRouteFetcher(config.route());
        routeFetcher.addReroutingCallback(stateListener);
        // The engine and its listeners are registered once per active session; registering them
        // again on a reused engine would deliver each event twice.
        if (!navigationActive || garvevelNav == null) {
            locationSource.locationEngine = createLocationEngine(config);
            garvevelNav = new GarvevelNav(getApplication(), accessKey, engineConfig, locationSource.locationEngine, routeFetcher);
            garvevelNav.addProgressChangeListener(navigationListenerH);
            garvevelNav.addOffRouteListener(navigationListenerI);
            garvevelNav.addMilestoneEventListener(navigationListenerJ);
            garvevelNav.addNavigationEventListener(navigationRunningListener);
            garvevelNav.addFasterRouteListener(fasterRouteHandler);
            garvevelNav.addRawLocationListener(rawLocationRecorder);
            garvevelNav.addAlternativeRouteListener(alternativeRouteHandler);
            garvevelNav.addOffRouteLocationListener(offRouteLocationListener);
            if (config.milestones() != null && !config.milestones().isEmpty()) {
                garvevelNav.addMilestones(config.milestones());
            }
            garvevelNavLiveData.setValue(garvevelNav);
        } else {
            garvevelNav.updateRerouteFetcher(routeFetcher);
        }
        // The telemetry manager is created once and kept until a full onDestroy.
        if (NBFeatureFlag.isInstrumentationEnabled() && telemetryManager == null) {
            telemetryManager = new NBTelemetryManager();
        }
        startTripSession(config);
        DirectionsRoute initialRoute = config.route();
        // The config's listeners are attached before the route starts, so the host hears it run.
        viewEventDispatcher.attachListeners(config, garvevelNav);
        // The config's routes are copied because updateRoute may add to the list it receives.
        updateRoute(new ArrayList<>(config.routes()), initialRoute);
        initRoute.setValue(initialRoute);
        // Each call starts a new session id, stored in private preferences before the session
        // object is published.
        String sessionId = UUID.randomUUID().toString();
        // Read back by the telemetry events of this session.
        getApplication().getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE)
                .edit().putString("ROUTE_SESSION_ID", sessionId).apply();
        // The session records the location engine's description and whether the route is
        // simulated.
        InstrumentationRouteSession session = new InstrumentationRouteSession(sessionId,
                locationSource.locationEngine.toString(), config.shouldSimulateRoute());
        session.setLocationManagerDesiredAccuracy(engineConfig.locationAcceptableAccuracyInMetersThreshold());
        instrumentationRouteSessionMutableLiveData.setValue(session);
        return garvevelNav;
    }

    /**
     * The config's engine if it has one, a route replay when simulating, else the device's best
     * engine.
     */
    private LocationEngine createLocationEngine(NavViewConfig config) {
        if (config.locationEngine() != null) {
            return config.locationEngine();
        }
        if (config.shouldSimulateRoute()) {
            ReplayRouteLocationEngine replayEngine = new ReplayRouteLocationEngine(getApplication());
            replayEngine.assign(config.route());
            return replayEngine;
        }
        return LocationEngineProvider.getBestLocationEngine(getApplication());
    }

    /**
     * Raw fixes taken while off route, drawn as dots by the view.
     */
    public final OffRouteLocationListener offRouteLocationListener = offRouteLocationLiveData::setValue;

    /**
     * Returns the live list, so callers see it change when updateRoute rebuilds it.
     */
    public final List<Point> getAllWayPoints() {
        return allWayPoints;
    }

    /**
     * Returns views backed by allWayPoints, clamped to its size. For example, with 3 waypoints,
     * index 2 gives the first two and index 5 gives all three.
     */
    public final List<Point> getReachedWayPoints() {
        if (allWayPoints.size() == 0 || calibrationWayPointIndex == 0)
            return new ArrayList<>(0);
        if (calibrationWayPointIndex > allWayPoints.size())
            return allWayPoints.subList(0, allWayPoints.size());
        return allWayPoints.subList(0, calibrationWayPointIndex);
    }

    /**
     * Not bounded here; getReachedWayPoints clamps an index past the end.
     */
    public final void onLegArrive() {
        calibrationWayPointIndex = calibrationWayPointIndex + 1;
    }

    public final int getCalibrationWayPointIndex() {
        return calibrationWayPointIndex;
    }

    public final void updateCalibrationWayPointIndex(int wayPointIndex) {
        calibrationWayPointIndex = wayPointIndex;
    }

    /**
     * Field initializers create these listeners with this model while the object is being built;
     * createNavigation then registers stateListener on each new fetcher and the rest on the
     * engine.
     */
    public final NavigationListenerG stateListener = new NavigationListenerG(this);
    public final NavigationListenerH navigationListenerH = new NavigationListenerH(this);
    public final NavigationListenerI navigationListenerI = new NavigationListenerI(this);
    public final NavigationListenerJ navigationListenerJ = new NavigationListenerJ(this);
    public final NavigationRunningListener navigationRunningListener = new NavigationRunningListener(this);
    public final FasterRouteHandler fasterRouteHandler = new FasterRouteHandler(this);
    public final RawLocationRecorder rawLocationRecorder = new RawLocationRecorder(this);
    public final AlternativeRouteHandler alternativeRouteHandler = new AlternativeRouteHandler(this);
}
