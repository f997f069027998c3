/*
 * Keeps the state of one navigation session for the UI as LiveData and forwards engine callbacks
 * to an optional NavigationViewEventDispatcher. createNavigation builds the formatter, speech
 * player, route fetcher and engine from a NavViewConfig, then registers the listener fields below
 * on the engine. Progress, milestone, off-route, reroute, faster-route, alternative and
 * raw-location callbacks all end in LiveData updates or dispatcher calls. Every new route goes
 * through updateRoute, which publishes it, restarts the engine on it and resets the off-route,
 * leg-arrival and waypoint state. createNavigation must run before any method that uses
 * garvevelNav or speechPlayer, and most dispatcher calls are skipped while no dispatcher is set.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.core.NBFeatureFlag;
import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.directions.models.instruction.BannerInstructions;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.maps.location.engine.LocationEngine;
import ai.garvevel.navigation.core.fasterroute.FasterRouteListener;
import ai.garvevel.navigation.core.instrumentation.InstrumentationRouteSession;
import ai.garvevel.navigation.core.instrumentation.NBBillingEvent;
import ai.garvevel.navigation.core.instrumentation.NBEventType;
import ai.garvevel.navigation.core.instrumentation.NBNavigationEventDetails;
import ai.garvevel.navigation.core.instrumentation.NBPerformanceEvent;
import ai.garvevel.navigation.core.instrumentation.NBTelemetryManager;
import ai.garvevel.navigation.core.location.OffRouteLocationListener;
import ai.garvevel.navigation.core.location.RawLocationListener;
import ai.garvevel.navigation.core.location.alternative.AlternativeRouteListener;
import ai.garvevel.navigation.core.location.reckoning.DeadReckoningUtils;
import ai.garvevel.navigation.core.location.replay.ReplayRouteLocationEngine;
import ai.garvevel.navigation.core.milestone.BannerInstructionMilestone;
import ai.garvevel.navigation.core.milestone.Milestone;
import ai.garvevel.navigation.core.milestone.MilestoneEventListener;
import ai.garvevel.navigation.core.milestone.VoiceInstructionMilestone;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigation.NavigationEventDispatcher;
import ai.garvevel.navigation.core.navigation.NavigationEventListener;
import ai.garvevel.navigation.core.navigation.NavigationResultEventDispatcher;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigation.camera.Camera;
import ai.garvevel.navigation.core.navigator.LegProgress;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.ProgressCalibrationListener;
import ai.garvevel.navigation.core.navigator.ProgressChangeListener;
import ai.garvevel.navigation.core.offroute.OffRouteEvent;
import ai.garvevel.navigation.core.offroute.OffRouteListener;
import ai.garvevel.navigation.core.offroute.OffRouteStatus;
import ai.garvevel.navigation.core.routefetcher.GarvevelReroutingCallback;
import ai.garvevel.navigation.core.routefetcher.SimpleRouteFetcher;
import ai.garvevel.navigation.core.routefetcher.TravelledRawLocation;
import ai.garvevel.navigation.core.tunnel.TunnelAuthority;
import ai.garvevel.navigation.core.utils.DistanceFormatter;
import ai.garvevel.navigation.core.utils.LocaleUtils;
import ai.garvevel.navigation.core.utils.LogUtil;
import ai.garvevel.navigation.core.utils.RingBuffer;
import ai.garvevel.navigation.core.utils.RouteUtils;
import ai.garvevel.navigation.ui.camera.DynamicCamera;
import ai.garvevel.navigation.ui.gnss.GNSSLocationTracking;
import ai.garvevel.navigation.ui.instruction.BannerInstructionModel;
import ai.garvevel.navigation.ui.instruction.InstructionModel;
import ai.garvevel.navigation.ui.summary.SummaryModel;
import ai.garvevel.navigation.ui.voice.NavigationSpeechPlayer;
import ai.garvevel.navigation.ui.voice.SpeechAnnouncement;
import ai.garvevel.navigation.ui.voice.SpeechPlayer;
import ai.garvevel.navigation.ui.voice.SpeechPlayerProvider;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * View model which stores and manages key pieces of navigation state.
 */
public class NavigationViewModel extends AndroidViewModel {

  /**
   * Used as the distance of the placeholder route that onReroutingError publishes to reRoutes, so
   * observers can tell a failure from a real route by this negative distance.
   */
  public static final double ERROR_REROUTE = -1000;
  /**
   * Meters. handleOffRouteAtLeg requests a reroute only while the total remaining distance is at
   * least this much. The first alternative-route check also passes it as the distance argument.
   */
  public static final double ARRIVED_DISTANCE_REMAINING = 30.0;


  /**
   * Rebuilt from the latest progress on every progress change, together with summaryModel.
   */
  public final MutableLiveData<InstructionModel> instructionModel = new MutableLiveData<>();
  public final MutableLiveData<BannerInstructionModel> bannerInstructionModel = new MutableLiveData<>();
  public final MutableLiveData<SummaryModel> summaryModel = new MutableLiveData<>();
  public final MutableLiveData<Location> rawLocationLiveData = new MutableLiveData<>();
  /**
   * Set true when an off-route reroute starts, and false after every route update or reroute
   * error. It holds null until first set, which isCurrentlyOffRoute reads as false.
   */
  public final MutableLiveData<Boolean> isOffRoute = new MutableLiveData<>();
  public final MutableLiveData<Location> navigationLocation = new MutableLiveData<>();

  /**
   * Set together with primaryRoute in updateRoute. startNavigationAfterSwitchRoute sets only
   * primaryRoute, so this one keeps the previous route there.
   */
  public final MutableLiveData<DirectionsRoute> primaryRouteAfterRedraw = new MutableLiveData<>();
  public final MutableLiveData<DirectionsRoute> primaryRoute = new MutableLiveData<>();
  /**
   * Full route list, primary included. The alternative-route checks republish the same list to
   * make observers redraw it.
   */
  public final MutableLiveData<List<DirectionsRoute>> routes = new MutableLiveData<>();
  /**
   * Kept equal to the primary route's requested destination by syncDestination whenever that
   * destination is present and differs.
   */
  final MutableLiveData<Point> destinationPoint = new MutableLiveData<>();

  public final MutableLiveData<OffRouteEvent> offRouteEventLiveData = new MutableLiveData<>();
  public final MutableLiveData<Map<String, Object>> bannerInfoLiveData = new MutableLiveData<>();
  public final MutableLiveData<DirectionsRoute> initRoute = new MutableLiveData<>();
  /**
   * Receives the reroute results, a one-element list with a faster route, or a one-element list
   * with the ERROR_REROUTE placeholder.
   */
  public final MutableLiveData<List<DirectionsRoute>> reRoutes = new MutableLiveData<>();
  public final MutableLiveData<Boolean> speedingLiveData = new MutableLiveData<>();
  public final MutableLiveData<GarvevelNav> garvevelNavLiveData = new MutableLiveData<>();
  public final MutableLiveData<Boolean> gpsStatusLiveData = new MutableLiveData<>();
  /**
   * Cached the first time checkAlternativeRoutes computes it. While it is non-null it is not
   * recomputed.
   */
  public final MutableLiveData<Point> firstForkManeuverPoint = new MutableLiveData<>();
  public final MutableLiveData<Location> offRouteLocationLiveData = new MutableLiveData<>();
  public final MutableLiveData<NavProgress> navProgressMutableLiveData = new MutableLiveData<>();
  public final MutableLiveData<Location> gnssLocationMutableLiveData = new MutableLiveData<>();
  public final MutableLiveData<InstrumentationRouteSession> instrumentationRouteSessionMutableLiveData = new MutableLiveData<>();
  /**
   * Holds raw fixes in a ring buffer of capacity 100. Each OffRouteEvent carries a list snapshot
   * of it.
   */
  public final RingBuffer<TravelledRawLocation> travelledRawLocations = new RingBuffer<>(100);
  public final MutableLiveData<Integer> calibrationWayPointIndexMutableLiveData = new MutableLiveData<>();
  /**
   * Written with postValue in checkLegArrival, so observers receive it on the main thread even if
   * the callback runs elsewhere.
   */
  public final MutableLiveData<NavProgress> legArriveMutableLiveData = new MutableLiveData<>();

  private GarvevelNav garvevelNav;
  private LocationEngineProvider locationEngineProvider;
  private NavigationViewEventDispatcher eventDispatcher;
  private SpeechPlayer speechPlayer;
  private ConnectivityManager connectivityManager;
  /**
   * Latest progress from the engine. It is null until the first progress change, and
   * handleOffRouteAtLeg dereferences it.
   */
  protected NavProgress navProgress;
  private String language;
  private final RouteUtils routeUtils;
  private final LocaleUtils localeUtils;
  private DistanceFormatter distanceFormatter;
  private final String accessKey;
  private int timeFormatType;
  /**
   * Mirrors the engine's running flag. While it is true, createNavigation reuses the existing
   * engine instead of building one.
   */
  private boolean running;
  /**
   * Set by onDestroy and cleared by resetDestroyed on the next route update.
   */
  private boolean destroyed;
  /**
   * Latched true by an arrival milestone and cleared only when checkLegArrival notifies an
   * arrival, or in onDestroy.
   */
  private boolean arrived = false;
  private boolean departEventSent = false;
  private SimpleRouteFetcher routeFetcher;
  /**
   * Keyed by leg index as a string, for example "1". It stops a second arrival notice for the same
   * leg. It is cleared on every route update and in onDestroy.
   */
  private final HashMap<String, Boolean> legArrivalFlags = new HashMap<>();
  private GNSSLocationTracking gnssLocationTracking;
  /**
   * 0 means no reroute has happened yet, which getSecondsSinceLastReroute reports as 0 seconds.
   */
  private long lastRerouteTimeMillis = 0L;
  /**
   * Becomes true once the user comes within 150 m of the fork point. It stays true until the
   * alternatives are republished or the fork point is recomputed.
   */
  private boolean nearForkPoint = false;
  /**
   * Cleared on the first alternative-route callback and never set back, so the early hide check
   * runs once per view model.
   */
  private boolean firstAlternativeCheck = true;
  /**
   * True while locationCheckRunnable is pending, so the next progress update knows to cancel it.
   */
  private boolean checkingLocationUpdate = false;
  private final Handler handler;
  /**
   * Start of each leg after the first, taken as the maneuver location of that leg's first step.
   * For example, a three-leg route gives two points.
   */
  private List<Point> allWayPoints = new ArrayList<>();
  /**
   * Number of waypoints reached. onLegArrive raises it and getReachedWayPoints slices allWayPoints
   * with it.
   */
  private int calibrationWayPointIndex = 0;

  /**
   * Posted with a delay after a route switch. If no progress arrived in the meantime, it pushes a
   * location into the engine so progress is recomputed on the new route. It uses the last
   * navigation location, or the route's start point when there is none.
   */
  private final Runnable locationCheckRunnable = new Runnable() {
    @Override
    public void run() {
      if (navigationLocation.getValue() == null) {
        // createOriginLocation decodes this geometry and takes its first coordinate, so an empty
        // geometry would leave nothing to use.
        if (primaryRoute.getValue() != null && !TextUtils.isEmpty(primaryRoute.getValue().geometry())) {
          Location originLocation = createOriginLocation();
          garvevelNav.updateLocation(originLocation);
        }
      } else {
        garvevelNav.updateLocation(navigationLocation.getValue());
      }
    }
  };

  /**
   * Attached to the route fetcher in initRouteFetcher. It runs when a reroute request succeeds or
   * fails.
   */
  GarvevelReroutingCallback reroutingCallback = new GarvevelReroutingCallback() {

    @Override
    public void onRerouteReady(List<DirectionsRoute> routes) {
      // Must run before updateRoute replaces primaryRoute, so the session records the route being
      // left. getSecondsSinceLastReroute must also run before lastRerouteTimeMillis is overwritten
      // below.
      if (instrumentationRouteSessionMutableLiveData.getValue() != null) {
        instrumentationRouteSessionMutableLiveData.getValue().setOriginalRoute(primaryRoute.getValue());
        instrumentationRouteSessionMutableLiveData.getValue().increaseRerouteCount();
        instrumentationRouteSessionMutableLiveData.getValue().setSecondsSinceLastReroute(getSecondsSinceLastReroute());
      }
      // The first route becomes primary, so the list must be non-empty: get(0) on an empty list
      // throws IndexOutOfBoundsException.
      updateRoute(routes, routes.get(0));
      reRoutes.setValue(routes);
      lastRerouteTimeMillis = System.currentTimeMillis();
      if (NBFeatureFlag.isInstrumentationEnabled()) {
        trackRouteRetrieval();
        trackNavigationReroute();
        // A depart event follows every successful reroute. Setting the flag stops
        // trackDepartOnFirstStep from sending it again on step 0.
        trackNavigationDepart();
        departEventSent = true;
      }
    }

    @Override
    public void onReroutingError(Throwable error) {
      // The error reaches listeners only while the user is off route. The placeholder route below
      // is published in every case.
      if (isCurrentlyOffRoute()) {
        String rerouteErrorMessage = error.getMessage();
        dispatchRerouteError(rerouteErrorMessage);
      }
      isOffRoute.setValue(false);
      // The error message travels in weightName, and the duration is a fixed 100, so observers of
      // reRoutes can read the failure from this one route.
      DirectionsRoute errorRoute = DirectionsRoute.builder().distance(ERROR_REROUTE)
          .duration(100.0).weightName(error.getMessage()).build();
      List<DirectionsRoute> list = new ArrayList<>();
      list.add(errorRoute);
      reRoutes.setValue(list);
    }
  };

  /**
   * Main per-location path. It stores progress, refreshes the instruction and summary models, and
   * publishes location, GPS status and progress. It then checks tunnel state and leg arrival.
   */
  private final ProgressChangeListener progressChangeListener = new ProgressChangeListener() {
    @Override
    public void onProgressChange(Location location, NavProgress f) {
      // Attaches the location to the progress object before it is stored and published, so later
      // readers of navProgress have it.
      f.lastLocation = location;
      navProgress = f;
      instructionModel.setValue(new InstructionModel(distanceFormatter, f));
      summaryModel.setValue(new SummaryModel(getApplication(), distanceFormatter, f, timeFormatType));
      routeFetcher.updateRawLocation(location);
      navigationLocation.setValue(location);
      if (instrumentationRouteSessionMutableLiveData.getValue() != null) {
        instrumentationRouteSessionMutableLiveData.getValue().addLocationsBefore(location);
      }
      // A dead-reckoning replay location means there is no real GPS fix, so GPS status is reported
      // as lost.
      if (DeadReckoningUtils.isDeadReckoningReplayLocation(location)) {
        gpsStatusLiveData.setValue(false);
      } else {
        gpsStatusLiveData.setValue(true);
      }
      navProgressMutableLiveData.setValue(f);
      // Any progress update means the engine is producing locations, so the pending fallback check
      // is cancelled.
      if (checkingLocationUpdate) {
        checkingLocationUpdate = false;
        handler.removeCallbacks(locationCheckRunnable);
      }
      updateTunnelState(location, f);
      // Acts only if an arrival milestone has already latched arrived.
      checkLegArrival(f);
    }
  };

  private final OffRouteListener offRouteListener = new OffRouteListener() {
    @Override
    public void userOffRoute(OffRouteStatus offRouteStatus, Location location) {
      // Only a definite OFF_ROUTE status triggers a reroute; every other status is ignored.
      if (offRouteStatus != OffRouteStatus.OFF_ROUTE) {
        return;
      }
      // Rerouting needs a network. Without one, only the failure message is dispatched and no
      // route state changes.
      if (isNetworkAvailable()) {
        speechPlayer.onOffRoute();
        handleOffRoute(location);
      } else {
        eventDispatcher.notifyFailedReroute(getApplication().getString(R.string.navigation_reroute_network_error));
      }
    }

    @Override
    public void userOffRouteByRemoveLeg(int legIndex) {
      // Uses the last raw location, not the snapped navigation location, as the new origin.
      Location location = rawLocationLiveData.getValue();
      if (navProgress == null || location == null) {
        return;
      }
      if (legIndex < navProgress.currentLegIndex) {
        // only send off-route event for current leg or later legs
        return;
      }
      // For example, with three legs a current leg index of 2 returns here.
      if (navProgress.route.legs() != null && navProgress.currentLegIndex == navProgress.route.legs().size() - 1) {
        // in the last leg No further processing is required
        return;
      }
      if (isNetworkAvailable()) {
        speechPlayer.onOffRoute();
        // Passes the removed leg's index so the off-route event carries which leg to drop.
        handleOffRouteAtLeg(location, legIndex);
      } else {
        eventDispatcher.notifyFailedReroute(getApplication().getString(R.string.navigation_reroute_network_error));
      }
    }

    @Override
    public boolean allowRerouteFrom(Location location) {
      // Without a dispatcher, rerouting is always allowed.
      if (eventDispatcher != null) {
        return eventDispatcher.shouldAllowReroute(location);
      }
      return true;
    }
  };

  private final MilestoneEventListener milestoneEventListener = new MilestoneEventListener() {
    // Order matters: updateArrivalFromMilestone latches arrived before checkLegArrival reads it in
    // the same call.
    public void onMilestoneEvent(NavProgress f, String form, Milestone milestone) {
      playVoiceInstruction(milestone);
      postBannerInstruction(f, milestone);
      updateArrivalFromMilestone(f, milestone);
      if (NBFeatureFlag.isInstrumentationEnabled()) {
        trackDepartOnFirstStep(f);
      }
      checkLegArrival(f);
    }
  };

  private final NavigationEventListener navigationEventListener = new NavigationEventListener() {
    @Override
    public void onRunning(boolean running) {
      // Stored before handling, because the stop path calls onNavigationExit and listeners that
      // may read isRunning.
      NavigationViewModel.this.running = running;
      onNavigationRunningChanged(running);
    }
  };

  private final FasterRouteListener fasterRouteListener = new FasterRouteListener() {
    @Override
    public void fasterRouteFound(DirectionsRoute directionsRoute) {
      // A faster route replaces the whole route list with itself alone, so any alternatives are
      // dropped.
      updateRoute(directionsRoute);
      List<DirectionsRoute> list = new ArrayList<>();
      list.add(directionsRoute);
      reRoutes.setValue(list);
    }
  };

  private final RawLocationListener rawLocationListener = new RawLocationListener() {
    @Override
    public void onLocationUpdate(Location rawLocation) {
      rawLocationLiveData.setValue(rawLocation);
      // Every raw fix is stored. handleOffRouteAtLeg sends the buffer's contents with the
      // off-route event.
      travelledRawLocations.add(new TravelledRawLocation(rawLocation.getLatitude(), rawLocation.getLongitude(), rawLocation.getAccuracy(), rawLocation.getBearing()));
    }
  };

  private final OffRouteLocationListener offRouteLocationListener = new OffRouteLocationListener() {
    @Override
    public void onOffRouteLocationUpdate(Location rawLocation) {
      offRouteLocationLiveData.setValue(rawLocation);
    }
  };

  private final ProgressCalibrationListener progressCalibrationListener = new ProgressCalibrationListener() {
    @Override
    public void onProgressCalibration(int legIndex, int stepIndex) {
    }
  };

  private final AlternativeRouteListener alternativeRouteListener = new AlternativeRouteListener() {
    @Override
    public void shouldHideAlternativeRoutes(Location location, NavProgress f, boolean currentLegChanged) {
      // Runs only when alternatives exist, meaning at least two routes are shown.
      if (routes.getValue() != null && routes.getValue().size() >= 2) {
        List<DirectionsRoute> alternatives = routes.getValue();
        DirectionsRoute primary = primaryRoute.getValue();
        Point currentLocation = Point.fromLngLat(location.getLongitude(), location.getLatitude());
        if (firstAlternativeCheck) {
          firstAlternativeCheck = false;
          // The one-time early check passes ARRIVED_DISTANCE_REMAINING (30 m) as the distance.
          // When it says to update, the list is republished and the fork-point check is skipped
          // for this callback.
          boolean shouldHideAlternatives = AlternativeRouteHelper.shouldUpdateAlternativeRoutes(
                  alternatives, primary, currentLocation, f, ARRIVED_DISTANCE_REMAINING);
          if (shouldHideAlternatives) {
            // Setting the same list again re-notifies observers so the map redraws the routes.
            routes.setValue(alternatives);
            return;
          }
        }
        checkAlternativeRoutes(alternatives, primary, currentLocation, f);
      }
    }
  };

  /**
   * Last reported tunnel state. Notifications go out only when it changes, not on every location.
   */
  private boolean inTunnel = false;



  /**
   * The no-argument Handler binds to the looper of the constructing thread, so the view model must
   * be created on a thread that has one.
   */
  public NavigationViewModel(Application application) {
    super(application);
    accessKey = Garvevel.getAccessKey();
    initConnectivityManager(application);
    initLocationEngineProvider();
    routeUtils = new RouteUtils();
    localeUtils = new LocaleUtils();
    handler = new Handler();
  }


  private void applyEngineConfigDefaults(NavEngineConfig config) {
  }

  /**
   * Each call creates a fresh random session id under ROUTE_SESSION_ID in the default shared
   * preferences. trackRouteRetrieval and trackBillingEnd read that id back.
   */
  private void startInstrumentationSession(NavEngineConfig engineConfig, NavViewConfig config) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Garvevel.getApplicationContext());
    String sessionId = UUID.randomUUID().toString();
    sharedPreferences.edit()
        .putString("ROUTE_SESSION_ID", sessionId)
        .apply();
    // Reads the engine held by the provider, which is the previous one when createNavigation
    // skipped engine creation.
    instrumentationRouteSessionMutableLiveData.setValue(new InstrumentationRouteSession(sessionId, locationEngineProvider.getLocationEngine().toString(), config.shouldSimulateRoute()));
    if (instrumentationRouteSessionMutableLiveData.getValue() != null) {
      instrumentationRouteSessionMutableLiveData.getValue().setLocationManagerDesiredAccuracy(engineConfig.locationAcceptableAccuracyInMetersThreshold());
    }
  }

  /**
   * Sets the destination first, so syncDestination inside updateRoute only changes it if the route
   * disagrees.
   */
  private void applyInitialRoute(NavViewConfig config) {
    DirectionsRoute initialRoute = config.route();
    RouteRequestParams routeOptions = initialRoute.routeOptions();
    if (routeOptions != null) {
      destinationPoint.setValue(routeOptions.destination());
    }
    updateRoute(config.routes(), initialRoute);
    initRoute.setValue(initialRoute);
  }

  private void initConnectivityManager(Application application) {
    connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  /**
   * Truncates to whole seconds, for example 2,900 ms gives 2.
   */
  private double getSecondsSinceLastReroute() {
    if (lastRerouteTimeMillis == 0L) {
      return 0;
    }
    return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastRerouteTimeMillis);
  }

  private void trackNavigationDepart() {
    NBNavigationEventDetails eventDetails = new NBNavigationEventDetails(NBEventType.EventTypeNavigationDepart, navProgress, instrumentationRouteSessionMutableLiveData.getValue());
    NBTelemetryManager.trackEvent(NBEventType.EventTypeNavigationDepart.name(), eventDetails.toHashMap());
  }

  private void trackRouteRetrieval() {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Garvevel.getApplicationContext());
    // Falls back to a new random id when no session id has been stored yet.
    String sessionId = sharedPreferences.getString(
        "ROUTE_SESSION_ID", UUID.randomUUID().toString());
    // The duration is stored as the raw long bits of a double and is converted back here.
    long bits = sharedPreferences.getLong("ROUTE_RETRIEVAL_DURATION", 0);
    double rawDuration = Double.longBitsToDouble(bits);
    NBPerformanceEvent navRouteRetrievalEvent = new NBPerformanceEvent(NBEventType.EventTypeRouteRetrieval, sessionId, rawDuration);
    NBTelemetryManager.trackEvent(NBEventType.EventTypeRouteRetrieval.name(), navRouteRetrievalEvent.toHashMap());
  }

  private void trackNavigationReroute() {
    NBNavigationEventDetails eventDetails = new NBNavigationEventDetails(NBEventType.EventTypeNavigationReroute, navProgress, instrumentationRouteSessionMutableLiveData.getValue());
    NBTelemetryManager.trackEvent(NBEventType.EventTypeNavigationReroute.name(), eventDetails.toHashMap());
  }

  private void trackNavigationArrive() {
    NBNavigationEventDetails eventDetails = new NBNavigationEventDetails(NBEventType.EventTypeNavigationArrive, navProgress, instrumentationRouteSessionMutableLiveData.getValue());
    NBTelemetryManager.trackEvent(NBEventType.EventTypeNavigationArrive.name(), eventDetails.toHashMap());
  }

  private void trackBillingEnd() {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Garvevel.getApplicationContext());
    String sessionId = sharedPreferences.getString(
        "ROUTE_SESSION_ID", UUID.randomUUID().toString());
    long navigationStartTime = sharedPreferences.getLong(
        "ROUTE_START_TIMESTAMP", System.currentTimeMillis());
    // Whole seconds since the start, for example a start 90,500 ms ago gives 90.
    double totalTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - navigationStartTime);
    NBBillingEvent navRouteRetrievalEvent = new NBBillingEvent(NBEventType.EventTypeNavigationBillingEnd, sessionId, totalTime);
    NBTelemetryManager.trackEvent(NBEventType.EventTypeNavigationBillingEnd.name(), navRouteRetrievalEvent.toHashMap());
  }

  private void initRouteFetcher(NavViewConfig config) {
    // A new fetcher is built on every createNavigation call, seeded with the config's route, with
    // reroutingCallback attached.
    routeFetcher = new SimpleRouteFetcher(config.route());
    routeFetcher.addReroutingCallback(reroutingCallback);
  }

  private void applyNavEngineConfig(NavEngineConfig config) {
  }

  private void initLocationEngineProvider() {
    locationEngineProvider = new LocationEngineProvider();
  }

  private void initLanguage(NavViewConfig config) {
    RouteRequestParams routeOptions = config.route().routeOptions();
    // The device language is the default. A route carrying request options overrides it with the
    // requested language.
    language = localeUtils.inferDeviceLanguage(getApplication());
    if (routeOptions != null) {
      language = routeOptions.language();
    }
  }

  private String resolveUnitType(NavViewConfig config) {
    RouteRequestParams routeOptions = config.route().routeOptions();
    // Same precedence as initLanguage: the route options' unit replaces the device locale's unit
    // type.
    String unitType = localeUtils.getUnitTypeForDeviceLocale(getApplication());
    if (routeOptions != null) {
      unitType = routeOptions.unit();
    }
    return unitType;
  }

  private void applyTimeFormatType(NavEngineConfig config) {
    timeFormatType = config.timeFormatType();
  }

  private int getRoundingIncrement(NavViewConfig config) {
    return config.navConfig().roundingIncrement();
  }

  /**
   * Depends on language, so initLanguage must run first.
   */
  private void initDistanceFormatter(NavViewConfig config) {
    String unitType = resolveUnitType(config);
    int roundingIncrement = getRoundingIncrement(config);
    distanceFormatter = new DistanceFormatter(getApplication(), language, unitType, roundingIncrement);
  }

  /**
   * A player supplied in the config is used as is. Otherwise a default player is built, told
   * whether the route carries a voice language.
   */
  private void initSpeechPlayer(NavViewConfig config) {
    SpeechPlayer speechPlayerFromConfig = config.speechPlayer();
    if (speechPlayerFromConfig != null) {
      speechPlayer = speechPlayerFromConfig;
    } else {
      boolean isVoiceLanguageSent = config.route().voiceLanguage() != null;
      SpeechPlayerProvider speechPlayerProvider = createSpeechPlayerProvider(isVoiceLanguageSent);
      speechPlayer = new NavigationSpeechPlayer(speechPlayerProvider);
    }
  }

  @NonNull
  private SpeechPlayerProvider createSpeechPlayerProvider(boolean isVoiceLanguageSent) {
    return new SpeechPlayerProvider(getApplication(), language, isVoiceLanguageSent, accessKey);
  }

  private LocationEngine initLocationEngine(NavViewConfig config) {
    LogUtil.e("ThemeManager", " initLocationEngineFromConfig");
    // The provider picks the engine from the config's engine and the simulate flag. The provider's
    // choice is returned, not the config's engine.
    LocationEngine locationEngine = config.locationEngine();
    boolean shouldSimulateRoute = config.shouldSimulateRoute();
    locationEngineProvider.initLocationEngine(getApplication(), locationEngine, shouldSimulateRoute);
    return locationEngineProvider.getLocationEngine();
  }

  private void startGarvevelNav(Context app, NavEngineConfig engineConfig, LocationEngine locationEngine, SimpleRouteFetcher fetcher) {
    garvevelNav = new GarvevelNav(app, accessKey, engineConfig, locationEngine, fetcher);
    // Listeners are registered before the engine is published, so observers of garvevelNavLiveData
    // get an engine that is already wired.
    registerNavigationListeners();
    garvevelNavLiveData.setValue(garvevelNav);
  }

  private void addMilestones(NavViewConfig config) {
    List<Milestone> milestones = config.milestones();
    // Null or empty milestone lists are not passed to the engine.
    if (milestones != null && !milestones.isEmpty()) {
      garvevelNav.addMilestones(milestones);
    }
  }

  private void registerNavigationListeners() {
    garvevelNav.addProgressChangeListener(progressChangeListener);
    garvevelNav.addOffRouteListener(offRouteListener);
    garvevelNav.addMilestoneEventListener(milestoneEventListener);
    garvevelNav.addNavigationEventListener(navigationEventListener);
    garvevelNav.addFasterRouteListener(fasterRouteListener);
    garvevelNav.addRawLocationListener(rawLocationListener);
    garvevelNav.addAlternativeRouteListener(alternativeRouteListener);
    garvevelNav.addOffRouteLocationListener(offRouteLocationListener);
    garvevelNav.addProgressCalibrationListener(progressCalibrationListener);
  }

  /**
   * Finds the first point where the alternatives leave the primary route and caches it. Once the
   * user is within 150 m of it, the helper is asked whether to republish the routes. For example,
   * 120 m away sets nearForkPoint, and a true answer republishes the list and clears the flag.
   */
  private void checkAlternativeRoutes(List<DirectionsRoute> alternatives, DirectionsRoute primary, Point currentLocation, NavProgress navProgress) {
    Point forkManeuverPoint = firstForkManeuverPoint.getValue();
    if (forkManeuverPoint == null) {
      forkManeuverPoint = AlternativeRouteHelper.getFirstForkManeuverPoint(alternatives, primary, navProgress);
      firstForkManeuverPoint.setValue(forkManeuverPoint);
      nearForkPoint = false;
    }
    // With no fork point the distance stays 0 and nearForkPoint keeps its previous value.
    double distanceToManeuverPoint = 0;
    if (forkManeuverPoint != null) {
      distanceToManeuverPoint = TurfMeasurement.distance(currentLocation, forkManeuverPoint, "meters");
      if (distanceToManeuverPoint < 150) {
        nearForkPoint = true;
      }
    }
    if (nearForkPoint) {
      boolean userInFirstStep = AlternativeRouteHelper.shouldUpdateAlternativeRoutes(
          alternatives, primary, currentLocation, navProgress, distanceToManeuverPoint);
      if (userInFirstStep) {
        nearForkPoint = false;
        routes.setValue(alternatives);
      }
    }
  }

  private void syncDestination() {
    // Requires primaryRoute to be set. updateRoute sets it before calling this.
    RouteRequestParams routeOptions = primaryRoute.getValue().routeOptions();
    Point routeOptionsDestination = destinationPoint.getValue();
    if (routeOptions != null && routeOptions.destination() != null
        && !routeOptions.destination().equals(routeOptionsDestination)) {

      destinationPoint.setValue(routeOptions.destination());
    }
  }

  private boolean isCurrentlyOffRoute() {
    try {
      // Unboxing a null Boolean throws NullPointerException, which is caught so that an unset
      // value reads as not off route.
      return isOffRoute.getValue();
    } catch (NullPointerException exception) {
      return false;
    }
  }

  private void startNavigation(DirectionsRoute directionsRoute) {
    if (directionsRoute != null) {
      garvevelNav.startNavigation(directionsRoute);
    }
  }

  private void playVoiceInstruction(Milestone milestone) {
    if (milestone instanceof VoiceInstructionMilestone) {
      // The dispatcher's speech listener may rewrite the announcement before it is played.
      SpeechAnnouncement announcement = filterSpeechAnnouncement(SpeechAnnouncement.builder().voiceInstructionMilestone((VoiceInstructionMilestone) milestone).build());
      speechPlayer.play(announcement);
    }
  }

  private void postBannerInstruction(NavProgress f, Milestone milestone) {
    if (milestone instanceof BannerInstructionMilestone) {
      BannerInstructions bannerInstructions = filterBannerInstructions(((BannerInstructionMilestone) milestone).getBannerInstructions());
      // The banner listener may return null, in which case no banner is published.
      if (bannerInstructions != null) {
        BannerInstructionModel bannerInstructionModel = new BannerInstructionModel(distanceFormatter, f, bannerInstructions);
        this.bannerInstructionModel.setValue(bannerInstructionModel);
      }
    }
  }

  private boolean isNetworkAvailable() {
    if (connectivityManager == null) {
      return false;
    }
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    // Counts a connection that is still being set up as available.
    return networkInfo != null && networkInfo.isConnectedOrConnecting();
  }

  private void updateArrivalFromMilestone(NavProgress f, Milestone milestone) {
    if (!arrived) {
      // Latches: once true, later milestones do not recompute it until checkLegArrival or
      // onDestroy clears it.
      arrived = routeUtils.isArrivalEvent(f, milestone);
    }
  }

  private void trackDepartOnFirstStep(NavProgress f) {
    // The depart event is sent once while on step 0. The flag is re-armed whenever the step index
    // leaves 0, so a later return to step 0 sends it again.
    if (!departEventSent && f.currentStepIndex == 0) {
      trackNavigationDepart();
      departEventSent = true;
    } else if (f.currentStepIndex != 0) {
      departEventSent = false;
    }
  }

  /**
   * Three conditions must hold: arrived is latched, the leg's remaining distance is under the
   * engine's metersRemainingTillArrival, and the leg is not yet flagged. For example, a threshold
   * of 40 with 35 m left passes. The leg is flagged even when no dispatcher is set, and arrived is
   * cleared only when one is.
   */
  private void checkLegArrival(NavProgress f) {
    if (!arrived) {
      return;
    }
    String legIndex = String.valueOf(f.currentLegIndex);
    // Strict comparison: remaining distance exactly at the threshold does not count as arrival.
    if (!(f.currentLegProgress.distanceRemaining < garvevelNav.navEngineConfig().metersRemainingTillArrival())) {
      return;
    }
    if (Boolean.TRUE.equals(legArrivalFlags.get(legIndex))) {
      return;
    }
    if (eventDispatcher != null) {
      eventDispatcher.notifyArrival(f, f.currentLegIndex);
      legArriveMutableLiveData.postValue(f);
      arrived = false;
      if (NBFeatureFlag.isInstrumentationEnabled()) {
        trackNavigationArrive();
      }
    }
    legArrivalFlags.put(legIndex, true);
  }

  private void updateTunnelState(Location location, NavProgress f) {
    if (eventDispatcher == null) {
      return;
    }
    // Notifies only on entering or leaving a tunnel, by comparing with the stored inTunnel flag.
    boolean enteredTunnel = TunnelAuthority.isInTunnel(location, f);
    if (enteredTunnel && !inTunnel) {
      eventDispatcher.notifyUserInTunnel(true);
      inTunnel = true;
    } else if (!enteredTunnel && inTunnel) {
      eventDispatcher.notifyUserInTunnel(false);
      inTunnel = false;
    }
  }

  private void handleOffRoute(Location location) {
    // -1 marks an ordinary off-route case with no removed leg.
    handleOffRouteAtLeg(location, -1);
  }

  private void handleOffRouteAtLeg(Location location, int removedLegIndex) {
    Point newOrigin = Point.fromLngLat(location.getLongitude(), location.getLatitude());
    // Within 30 m of the end no reroute is requested. For example, 25 m left skips this block, but
    // the off-route notice below is still dispatched.
    if (navProgress.distanceRemaining >= ARRIVED_DISTANCE_REMAINING) {
      OffRouteEvent event = new OffRouteEvent(newOrigin, navProgress, travelledRawLocations.toList(), removedLegIndex);
      event.setLocation(location);
      isOffRoute.setValue(true);
      // The event is published only when no reroute is in progress, but the fetcher receives every
      // event.
      if (!routeFetcher.isRerouting()) {
        offRouteEventLiveData.setValue(event);
      }
      routeFetcher.onOffRoute(event);
    }
    if (eventDispatcher != null) {
      eventDispatcher.notifyOffRoute(newOrigin);
    }
  }

  /**
   * When running stops: billing end is tracked, listeners are told navigation finished, and the
   * exit result is sent. GNSS tracking stops even without a dispatcher.
   */
  private void onNavigationRunningChanged(boolean running) {
    if (eventDispatcher != null) {
      if (running) {
        eventDispatcher.notifyNavigationRunning();
      } else {
        if (NBFeatureFlag.isInstrumentationEnabled()) {
          trackBillingEnd();
        }
        eventDispatcher.notifyNavigationFinished();
        onNavigationExit();
      }
    }
    if (!running && gnssLocationTracking != null) {
      gnssLocationTracking.stopTracking();
    }
  }

  private void dispatchRerouteError(String errorMessage) {
    if (eventDispatcher != null) {
      eventDispatcher.notifyFailedReroute(errorMessage);
    }
  }

  private void resetDestroyed() {
    if (destroyed) {
      destroyed = false;
    }
  }

  private void dispatchRouteUpdate(DirectionsRoute route) {
    // Only an update made while off route counts as a reroute. updateRoute therefore calls this
    // before it resets isOffRoute.
    if (eventDispatcher != null && isCurrentlyOffRoute()) {
      eventDispatcher.notifyRerouteAlong(route);
    }
  }

  private SpeechAnnouncement filterSpeechAnnouncement(SpeechAnnouncement announcement) {
    if (eventDispatcher != null) {
      return eventDispatcher.applySpeechListener(announcement);
    }
    return announcement;
  }

  private BannerInstructions filterBannerInstructions(BannerInstructions instructions) {
    if (eventDispatcher != null) {
      return eventDispatcher.applyBannerListener(instructions);
    }
    return instructions;
  }

  private void clearCameraMap() {
    if (garvevelNav == null) {
      return;
    }
    Camera camera = garvevelNav.getCameraEngine();
    if (camera instanceof DynamicCamera) {
      ((DynamicCamera) camera).clearMap();
    }
  }

  private void destroySpeechPlayer() {
    if (speechPlayer != null) {
      speechPlayer.onDestroy();
    }
  }

  private void destroyNavigation() {
    if (garvevelNav != null) {
      garvevelNav.onDestroy();
    }
  }

  private Location createOriginLocation() {
    // Decodes the primary route's polyline with its precision and uses the first coordinate as a 5
    // m-accuracy location.
    LineString lineString = LineString.fromPolyline(primaryRoute.getValue().geometry(), primaryRoute.getValue().precision());
    Point origin = lineString.coordinates().get(0);
    Location originLocation = new Location("OriginLocation");
    originLocation.setLatitude(origin.latitude());
    originLocation.setLongitude(origin.longitude());
    originLocation.setAccuracy(5);
    return originLocation;
  }

  private void rebuildWayPoints(DirectionsRoute route) {
    // A route with fewer than two legs has no intermediate waypoints. It returns early, leaving
    // the list and index as they were.
    if (route == null || route.legs() == null || route.legs().size() < 2) {
      return;
    }
    allWayPoints.clear();
    // Starts at leg 1. For example, legs 0, 1 and 2 yield the first maneuver points of legs 1 and
    // 2.
    for (int i = 1; i < route.legs().size(); i++) {
      if (route.legs().get(i) != null && route.legs().get(i).steps() != null && route.legs().get(i).steps().size() >= 1) {
        allWayPoints.add(route.legs().get(i).steps().get(0).maneuver().location());
      }
    }
    // A new route starts with no waypoints reached.
    calibrationWayPointIndex = 0;
  }

  /**
   * The speech player and engine are torn down only when the argument is false. The other cleanup
   * runs in both cases: arrival state, camera, dispatcher, fetcher callbacks, pending check, leg
   * flags and GNSS tracking.
   */
  public void onDestroy(boolean destroyed) {
    this.destroyed = destroyed;
    if (!destroyed) {
      destroySpeechPlayer();
      destroyNavigation();
      running = false;
    }
    if (garvevelNav != null) {
      garvevelNav.removeRawLocationListener(null);
      garvevelNav.removeFasterRouteListener(null);
      garvevelNav.removeOffRouteLocationListener(null);
    }
    arrived = false;
    clearCameraMap();
    // From here, every dispatcher-dependent path skips its notification until setEventDispatcher
    // is called again.
    eventDispatcher = null;
    if (routeFetcher != null) {
      routeFetcher.clearReroutingCallbacks();
      routeFetcher.clearRoutingCallbacks();
    }
    // Removes a pending location check so it cannot run against a torn-down engine.
    handler.removeCallbacks(locationCheckRunnable);
    legArrivalFlags.clear();
    if (gnssLocationTracking != null) {
      gnssLocationTracking.stopTracking();
    }
  }

  public void setMuted(boolean muted) {
    // Requires speechPlayer, which createNavigation creates.
    speechPlayer.setMuted(muted);
  }

  public boolean isMuted() {
    return speechPlayer.isMuted();
  }

  public void setPaused(boolean paused) {
    // Pausing applies only to the replay simulation engine; with any other engine the call has no
    // effect.
    if (locationEngineProvider.getLocationEngine() instanceof ReplayRouteLocationEngine) {
      ReplayRouteLocationEngine engine = (ReplayRouteLocationEngine) locationEngineProvider.getLocationEngine();
      if (paused) {
        engine.stopSimulation();
      } else {
        engine.resumeRouteSimulation();
      }
    }
  }

  public boolean isPaused() {
    boolean isPaused = false;
    // Any engine other than the replay engine always reports not paused.
    if (locationEngineProvider.getLocationEngine() instanceof ReplayRouteLocationEngine) {
      isPaused = ((ReplayRouteLocationEngine) locationEngineProvider.getLocationEngine()).isSimulationPaused();
    }
    return isPaused;
  }

  /**
   * Only for the replay simulation engine. It clears the reached waypoints and the paused flag,
   * stops navigation, tells listeners, then starts again on the engine's current route.
   */
  public void setRestart() {
    if (locationEngineProvider.getLocationEngine() instanceof ReplayRouteLocationEngine) {
      calibrationWayPointIndex = 0;
      ReplayRouteLocationEngine engine = (ReplayRouteLocationEngine) locationEngineProvider.getLocationEngine();
      engine.resetSimulationPausedFlag();
      stopNavigationAndTracking();
      eventDispatcher.notifyRestart();
      garvevelNav.startNavigation(garvevelNav.getRoute());
    }
  }

  @Nullable
  public GarvevelNav retrieveNavigation() {
    return garvevelNav;
  }

  void setEventDispatcher(NavigationViewEventDispatcher eventDispatcher) {
    this.eventDispatcher = eventDispatcher;
  }

  GarvevelNav createNavigation(NavViewConfig config) {
    // Works on a copy of the config's engine settings, marked as coming from the navigation UI.
    NavEngineConfig engineConfig = config.navConfig().toBuilder().isFromNavigationUi(true).build();
    initLanguage(config);
    applyTimeFormatType(engineConfig);
    initDistanceFormatter(config);
    initSpeechPlayer(config);
    initRouteFetcher(config);
    applyNavEngineConfig(engineConfig);
    // If navigation is already running, the existing engine is kept. The fetcher built above is
    // then not passed to it, and milestones are not added again.
    if (!running) {
      LocationEngine engine = initLocationEngine(config);
      startGarvevelNav(getApplication(), engineConfig, engine, routeFetcher);
      addMilestones(config);
    }
    // Must follow engine creation, because updateRoute starts navigation on garvevelNav.
    applyInitialRoute(config);
    applyEngineConfigDefaults(config.navConfig());
    startInstrumentationSession(engineConfig, config);
    return garvevelNav;
  }

  public void stopGNSSLocationTracking() {
    if (gnssLocationTracking == null) {
      return;
    }
    gnssLocationTracking.stopTracking();
  }

  boolean isRunning() {
    return running;
  }

  /**
   * Requires the engine to exist.
   */
  void stopNavigationAndTracking() {
    garvevelNav.stopNavigation();
    if (gnssLocationTracking == null) {
      return;
    }
    gnssLocationTracking.stopTracking();
  }

  public SpeechPlayer getSpeechPlayer() {
    return speechPlayer;
  }

  NavigationEventDispatcher getEventDispatcher() {
    // Delegates to the engine, so createNavigation must have run.
    return garvevelNav.getEventDispatcher();
  }

  public void updateRoute(DirectionsRoute route) {
    // Wraps the single route so it becomes both the only route and the primary.
    List<DirectionsRoute> routes = new ArrayList<>();
    routes.add(route);
    updateRoute(routes, route);
  }

  public void updateRoute(List<DirectionsRoute> routes, DirectionsRoute primary) {
    // An empty list gets the primary added, which changes the caller's list.
    if (routes.isEmpty()) {
      routes.add(primary);
    }
    primaryRoute.setValue(primary);
    primaryRouteAfterRedraw.setValue(primary);
    this.routes.setValue(routes);
    // Skipped for a null primary.
    startNavigation(primary);
    resetDestroyed();
    // Must precede the isOffRoute reset on the next line, since it reads that flag to decide
    // whether this update is a reroute.
    dispatchRouteUpdate(primary);
    isOffRoute.setValue(false);
    // Leg indexes now refer to the new route, so old arrival flags no longer apply.
    legArrivalFlags.clear();
    syncDestination();
    rebuildWayPoints(primary);
  }

  public void startNavigationAfterSwitchRoute(DirectionsRoute directionsRoute, boolean simulationEnabled) {
    // Publishes only primaryRoute; the routes list and primaryRouteAfterRedraw keep their values.
    primaryRoute.setValue(directionsRoute);
    speechPlayer.onOffRoute();
    // In simulation the engine's route is swapped in place. If the engine config allows switching
    // and the replay engine is active, the simulation continues along the new route. Otherwise
    // navigation restarts on the route.
    if (simulationEnabled) {
      garvevelNav.updateRoute(directionsRoute);
      if (garvevelNav.navEngineConfig().enableSwitchingRouteInSimulation() && locationEngineProvider.getLocationEngine() instanceof ReplayRouteLocationEngine) {
        ((ReplayRouteLocationEngine) locationEngineProvider.getLocationEngine()).assignRouteFromTheMiddle(directionsRoute);
      }
    } else {
      startNavigation(directionsRoute);
    }
    // If no progress arrives within 1,100 ms, locationCheckRunnable pushes a location to force an
    // update.
    startCheckingLocationUpdate(1100);
  }

  public void startCheckingLocationUpdate(int delay) {
    checkingLocationUpdate = true;
    // Delay in milliseconds. The next progress update cancels it.
    handler.postDelayed(locationCheckRunnable, delay);
  }

  public void resetSummaryInfoValue() {
    // LiveData notifies observers on every setValue, even with the same value, so this replays the
    // current state to observers.
    isOffRoute.setValue(isOffRoute.getValue());
    summaryModel.setValue(summaryModel.getValue());
  }

  public void resetInstructionInfoValue() {
    isOffRoute.setValue(isOffRoute.getValue());
    instructionModel.setValue(instructionModel.getValue());
    bannerInstructionModel.setValue(bannerInstructionModel.getValue());
  }

  public void replayRemoveRouteRequest() {
    if (routeFetcher == null) {
      return;
    }
    routeFetcher.clearRequest();
  }

  public Location getOriginLocationOfMainRoute() {
    // Returns null until progress exists. Otherwise it returns the start of the progress route as
    // a 3 m-accuracy location named "restart".
    if (navProgress == null || navProgress.route == null) {
      return null;
    }
    LineString lineString = LineString.fromPolyline(navProgress.route.geometry(), navProgress.route.precision());
    Point origin = lineString.coordinates().get(0);
    Location originLocation = new Location("restart");
    originLocation.setLatitude(origin.latitude());
    originLocation.setLongitude(origin.longitude());
    originLocation.setAccuracy(3);
    return originLocation;
  }

  public void onNavigationExit() {
    // Reads the published progress rather than the navProgress field. Nothing is sent if
    // navigation ended before any progress.
    NavProgress navProgress = navProgressMutableLiveData.getValue();
    if (navProgress == null) {
      return;
    }
    boolean forceReroute = shouldRefreshForNavigationResult(navProgress);
    int remainingWaypoints = navProgress.remainingWaypoints;
    NavigationResultEventDispatcher.getInstance().onNavigationResult(forceReroute, remainingWaypoints);
  }

  /**
   * Returns true above 250 m remaining, or above 50 m with at least two steps left in the leg. For
   * example, 300 m gives true. 120 m on step 3 of a six-step leg (last index 5, two left) gives
   * true, with one left false. 40 m always gives false.
   */
  public boolean shouldRefreshForNavigationResult(NavProgress navProgress) {
    LegProgress currentLegProgress = navProgress.currentLegProgress;
    int currentStepIndex = currentLegProgress.currentStepProgress.stepIndex;
    int stepCount = currentLegProgress.routeLeg.steps().size() - 1;
    int currentStepsLeft = stepCount - currentStepIndex;
    double distanceRemaining = navProgress.distanceRemaining;
    if (distanceRemaining > 250) {
      return true;
    }
    return distanceRemaining > 50 && currentStepsLeft >= 2;
  }

  public List<Point> getAllWayPoints() {
    // Returns the live list, which rebuildWayPoints clears and refills in place.
    return allWayPoints;
  }

  //it may include the last point in the allWayPoints
  public List<Point> getReachedWayPoints() {
    // Returns an empty list when nothing is reached, clamps an index beyond the list size, and
    // otherwise returns a subList view of allWayPoints. For example, three waypoints with index 2
    // give the first two.
    if (allWayPoints.size() == 0 || calibrationWayPointIndex == 0) {
      return new ArrayList<>();
    }
    if (calibrationWayPointIndex > allWayPoints.size()) {
      return allWayPoints.subList(0, allWayPoints.size());
    }
    return allWayPoints.subList(0, calibrationWayPointIndex);
  }

  public void onLegArrive() {
    // Has no upper bound; getReachedWayPoints clamps it to the list size.
    calibrationWayPointIndex++;
  }

  public int getCalibrationWayPointIndex() {
    return calibrationWayPointIndex;
  }

  public void updateCalibrationWayPointIndex(int wayIndex) {
    // Overwrites the count directly. setRestart and rebuildWayPoints reset it to 0.
    this.calibrationWayPointIndex = wayIndex;
  }


}
