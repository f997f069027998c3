package ai.garvevel.navigation.core.navigation;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.maps.location.engine.LocationEngine;
import ai.garvevel.maps.location.engine.LocationEngineProvider;
import ai.garvevel.maps.location.engine.LocationEngineRequest;
import ai.garvevel.navigation.core.deubg.DebugTools;
import ai.garvevel.navigation.core.deubg.model.DebugLocationConfig;
import ai.garvevel.navigation.core.fasterroute.FasterRoute;
import ai.garvevel.navigation.core.fasterroute.FasterRouteListener;
import ai.garvevel.navigation.core.location.OffRouteLocationListener;
import ai.garvevel.navigation.core.location.RawLocationListener;
import ai.garvevel.navigation.core.location.alternative.AlternativeRouteListener;
import ai.garvevel.navigation.core.location.deadreckoning.DeadReckoningLocationEngine;
import ai.garvevel.navigation.core.location.fusion.SensorFusionEngine;
import ai.garvevel.navigation.core.milestone.BannerInstructionMilestone;
import ai.garvevel.navigation.core.milestone.Milestone;
import ai.garvevel.navigation.core.milestone.MilestoneEventListener;
import ai.garvevel.navigation.core.milestone.VoiceInstructionMilestone;
import ai.garvevel.navigation.core.navigation.camera.Camera;
import ai.garvevel.navigation.core.navigator.ProgressCalibrationListener;
import ai.garvevel.navigation.core.navigator.ProgressChangeListener;
import ai.garvevel.navigation.core.offroute.OffRoute;
import ai.garvevel.navigation.core.offroute.OffRouteListener;
import ai.garvevel.navigation.core.routefetcher.SimpleRouteFetcher;
import ai.garvevel.navigation.core.snap.Snap;
import ai.garvevel.navigation.core.utils.ClassUtils;
import ai.garvevel.navigation.core.utils.ValidationUtils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * Entry point for a navigation session. It holds the route, milestones, location settings and
 * engines, and binds itself as the ServiceConnection to NavigationService, which runs the session.
 */
public class GarvevelNav implements ServiceConnection, LocationUpdater {
    /**
     * Default request values used outside debug mode: interval, fastest interval and minimum
     * displacement.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 500L;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 0;
    private static final long UPDATE_DISPLACE_IN_METERS = 0;

    private final String accessToken;
    private final NavEngineConfig navEngineConfig;
    private boolean isBound;
    private Set<Milestone> milestones;
    private LocationEngine locationEngine = null;
    private LocationEngineRequest locationEngineRequest;
    private SimpleRouteFetcher routeFetcher;
    private DirectionsRoute directionsRoute;
    private NavigationService navigationService;
    private Context applicationContext;
    private NavigationEventDispatcher navEventDispatcher;
    private NavigationEngineFactory navigationEngineFactory;
    private DeadReckoningLocationEngine deadReckoningLocationEngine;


    /**
     * Construct an instance of the GarvevelNav class using an access token and default
     * navigation options.
     *
     * @param context a valid context
     * @param accessToken an access token
     */
    public GarvevelNav(@NonNull Context context, @NonNull String accessToken) {
        this(context, accessToken, NavEngineConfig.builder().build());
    }

    /**
     * Construct an instance of the GarvevelNav class using an access token and
     * custom navigation options.
     *
     * @param context a valid context
     * @param accessToken an access token
     * @param options navigation specific options
     */
    public GarvevelNav(@NonNull Context context,
                          @NonNull String accessToken,
                          @NonNull NavEngineConfig options) {
        initializeContext(context);
        this.accessToken = accessToken;
        this.navEngineConfig = options;
        initialize();
    }

    public GarvevelNav(@NonNull Context context,
                          @NonNull String accessToken,
                          @NonNull NavEngineConfig options,
                          @NonNull LocationEngine locationEngine,
                          @NonNull SimpleRouteFetcher routeFetcher) {
        initializeContext(context);
        this.accessToken = accessToken;
        this.navEngineConfig = options;
        this.locationEngine = locationEngine;
        this.routeFetcher = routeFetcher;
        initialize();
    }

    public GarvevelNav(@NonNull Context context,
                          @NonNull String accessToken,
                          @NonNull NavEngineConfig options,
                          LocationEngine locationEngine) {
        initializeContext(context);
        this.accessToken = accessToken;
        this.navEngineConfig = options;
        this.locationEngine = locationEngine;
        initialize();
    }

    GarvevelNav(@NonNull Context context,
                   @NonNull String accessToken,
                   LocationEngine locationEngine) {
        initializeContext(context);
        this.accessToken = accessToken;
        this.navEngineConfig = NavEngineConfig.builder().build();
        this.locationEngine = locationEngine;
        initialize();
    }

    /**
     * Constructors must set applicationContext, navEngineConfig and any supplied locationEngine
     * before calling this, because each step below reads them.
     */
    private void initialize() {
        navEventDispatcher = new NavigationEventDispatcher();
        // A location engine passed to the constructor is kept. Without one, the provider's best
        // engine for this context is used.
        locationEngine = obtainLocationEngine();
        // locationEngineRequest is still null during construction, so the request always comes
        // from debugLocationEngineRequest here. A later setLocationEngineRequest replaces it.
        locationEngineRequest = obtainLocationEngineRequest();
        navigationEngineFactory = new NavigationEngineFactory(applicationContext, navEngineConfig());
        milestones = new HashSet<>();
        // Default milestones use identifiers 1 (voice) and 2 (banner), and removeMilestone(int)
        // can remove them by those numbers.
        if (navEngineConfig.defaultMilestonesEnabled()) {
            addMilestone((new VoiceInstructionMilestone.Builder()).setIdentifier(1).build());
            addMilestone((new BannerInstructionMilestone.Builder()).setIdentifier(2).build());
        }
        // The dead reckoning engine is created only when the debug flag enables it. Otherwise
        // getDeadReckoningLocationEngine returns null. Its second argument is 1 or 0, taken from
        // the debug speed type flag.
        if (DebugTools.isDeadReckoningLocation(applicationContext)) {
            deadReckoningLocationEngine = new DeadReckoningLocationEngine(getLocationInterval(),
                    DebugTools.getDeadReckoningSpeedType(applicationContext) ? 1 : 0
            );
        }
    }

    /**
     * Sets the update interval used by the dead reckoning engine. Outside debug mode it is 0 ms
     * with Google Play services and 500 ms without them. In debug mode the configured fast
     * interval or the plain interval is used instead.
     */
    private long getLocationInterval() {
        boolean googlePlayServicesAvailability = hasGoogleLocationServices();

        long interval = 500;
        if(!DebugTools.isDebugModel(applicationContext)){
            interval = googlePlayServicesAvailability ? 0 : 500;
        }else{
            DebugLocationConfig locationConfig = DebugTools.getDebugLocationConfig(applicationContext);
            if(googlePlayServicesAvailability){
                interval = locationConfig.getFastInterval();
            }else{
                interval = locationConfig.getInterVal();
            }
        }
       return interval;
    }

    /**
     * The classpath checks come first, so GoogleApiAvailability is only called when that class
     * exists. If LocationServices is missing the result is false. If only GoogleApiAvailability is
     * missing, the result rests on LocationServices alone.
     */
    private boolean hasGoogleLocationServices() {
        boolean isGmsAvailable = ClassUtils.isOnClasspath("com.google.android.gms.location.LocationServices");
        if (ClassUtils.isOnClasspath("com.google.android.gms.common.GoogleApiAvailability")) {
            isGmsAvailable &= GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS;
        }
        return isGmsAvailable;
    }

    /**
     * Only the application context is kept, so an Activity passed in is not retained by this
     * long-lived object. A null context, or one with no application context, is rejected.
     */
    private void initializeContext(Context context) {
        if (context != null && context.getApplicationContext() != null) {
            applicationContext = context.getApplicationContext();
        } else {
            throw new IllegalArgumentException("Non-null application context required.");
        }
    }

    private LocationEngine obtainLocationEngine() {
        return locationEngine == null ? LocationEngineProvider.getBestLocationEngine(applicationContext) : locationEngine;
    }

    @NonNull
    private LocationEngineRequest obtainLocationEngineRequest() {
        return locationEngineRequest == null
                ? debugLocationEngineRequest()
                : locationEngineRequest;
    }

    /**
     * In debug mode the interval, fastest interval and displacement come from DebugLocationConfig,
     * and a toast shows those values. Otherwise the class constants apply: 500 ms interval, 0 ms
     * fastest interval and 0 m displacement, so no fix is held back for distance.
     */
    private LocationEngineRequest debugLocationEngineRequest() {
        LocationEngineRequest locationEngineRequest;
        DebugLocationConfig locationConfig = DebugTools.getDebugLocationConfig(applicationContext);
        if(locationConfig.isDebugModel()){
            Toast.makeText(applicationContext,"use debug data:"+ "interval:"+locationConfig.getInterVal()+ ",fastInterval:"+locationConfig.getFastInterval()+",displacement:"+locationConfig.getDisplacement(),Toast.LENGTH_LONG).show();
            locationEngineRequest = new LocationEngineRequest.Builder(locationConfig.getInterVal())
                    .setDisplacement(locationConfig.getDisplacement())
                    .setPriority(0)
                    .setFastestInterval(locationConfig.getFastInterval()).build();
        }else{
            locationEngineRequest = new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                    .setDisplacement(UPDATE_DISPLACE_IN_METERS)
                    .setPriority(0)
                    .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS).build();
        }
        return locationEngineRequest;
    }

    private Intent getServiceIntent() {
        return new Intent(applicationContext, NavigationService.class);
    }

    private boolean isServiceAvailable() {
        return navigationService != null && isBound;
    }

    /**
     * The 500 ms fallback matches UPDATE_INTERVAL_IN_MILLISECONDS, the default request interval.
     */
    public long getLocationIntervalForSpeedometer() {
        if (locationEngineRequest == null) {
            return 500L;
        }
        return locationEngineRequest.getInterval();
    }

    public DeadReckoningLocationEngine getDeadReckoningLocationEngine() {
        return deadReckoningLocationEngine;
    }

    /**
     * Make sure to call this in order for the navigation service to be destroyed properly.
     */
    public void onDestroy() {
        // Stopping comes first so the service is unbound before the listeners are removed with
        // null.
        stopNavigation();
        removeOffRouteListener(null);
        removeProgressChangeListener(null);
        removeMilestoneEventListener(null);
        removeNavigationEventListener(null);
        removeAlternativeRouteListener(null);
        removeProgressCalibrationListener(null);
    }

    /**
     * Milestones live in a set, so one that equals an existing milestone is not added a second
     * time and only a warning is logged.
     */
    public void addMilestone(@NonNull Milestone milestone) {
        if (!milestones.add(milestone)) {
            Timber.w("Milestone has already been added to the stack.");
        }
    }

    public void addMilestones(@NonNull List<Milestone> milestones) {
        // addAll returns false only when none of the milestones were new. A list where only some
        // are duplicates adds the rest and logs nothing.
        if (!this.milestones.addAll(milestones)) {
            Timber.w("These milestones have already been added to the stack.");
        }
    }

    /**
     * Removes the supplied milestone from the stack;
     * if you supply null, all milestones will be cleared.
     *
     * @param milestone to be removed
     */
    public void removeMilestone(@Nullable Milestone milestone) {
        // Null clears every milestone, including the two defaults added at construction.
        if (milestone == null) {
            milestones.clear();
        } else if (!milestones.contains(milestone)) {
            Timber.w("Milestone attempting to remove does not exist in stack.");
        } else {
            milestones.remove(milestone);
        }
    }

    /**
     * Only the first milestone with a matching identifier is removed, and HashSet iteration order
     * is unspecified. Returning right after the removal keeps the loop from continuing over a set
     * it has just changed.
     */
    public void removeMilestone(int identifier) {
        for (Milestone milestone : milestones) {
            if (identifier == milestone.getIdentifier()) {
                removeMilestone(milestone);
                return;
            }
        }
        Timber.w("No milestone found with the specified identifier.");
    }

    /**
     * Attach a custom {@link LocationEngine} to {@link GarvevelNav}
     *
     * @param locationEngine to attach
     */
    public void setLocationEngine(@NonNull LocationEngine locationEngine) {
        // The engine is always stored, so a session started later picks it up. A service that is
        // already bound is updated at once.
        this.locationEngine = locationEngine;
        if (isServiceAvailable()) {
            navigationService.updateLocationEngine(locationEngine);
        }
    }

    /**
     * Obtain the {@link LocationEngine} attached to the {@link GarvevelNav}
     *
     * @return the {@link LocationEngine} attached the {@link GarvevelNav}
     */
    @NonNull
    public LocationEngine getLocationEngine() {
        return locationEngine;
    }

    /**
     * Attach a custom {@link LocationEngineRequest} to {@link GarvevelNav}
     *
     * @param locationEngineRequest to attach
     */
    public void setLocationEngineRequest(@NonNull LocationEngineRequest locationEngineRequest) {
        // As with the engine, the request is stored for later sessions and pushed to a bound
        // service right away.
        this.locationEngineRequest = locationEngineRequest;
        if (isServiceAvailable()) {
            navigationService.updateLocationEngineRequest(locationEngineRequest);
        }
    }

    /**
     * Starts the navigation session.
     */

    public void startNavigation(@NonNull DirectionsRoute directionsRoute) {
        // The route is checked before it is stored. The milestone flag is passed along so the
        // check matches the milestones in use.
        ValidationUtils.validDirectionsRoute(directionsRoute, navEngineConfig.defaultMilestonesEnabled());
        this.directionsRoute = directionsRoute;
        Timber.d("GarvevelNav startNavigation called.");
        // isBound stays false until a bind is requested. In that state the service is started
        // and bound, and the route stored above reaches it from onServiceConnected. Once bound,
        // the new route is pushed straight to the running service instead.
        if (!isBound) {
            Intent navigationIntent = getServiceIntent();
            // From Android O onward a background app must use startForegroundService to start a
            // service, so the platform version picks the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                applicationContext.startForegroundService(navigationIntent);
            } else {
                applicationContext.startService(navigationIntent);
            }
            applicationContext.bindService(navigationIntent, this, Context.BIND_AUTO_CREATE);
            isBound = true;
            navEventDispatcher.onNavigationEvent(true);
        } else {
            // While bound, navigationService is null until the connection arrives and after the
            // system disconnects it, so the route is only pushed when a service is present.
            if (navigationService != null) {
                navigationService.updateRoute(directionsRoute);
            }
        }
    }

    /**
     * Stop the current navigation session
     */
    public void stopNavigation() {
        Timber.d("GarvevelNav stopNavigation called");
        // Nothing is done unless a bind is in place, so calling this before a session
        // starts or calling it twice has no effect.
        if (!isBound) {
            return;
        }
        // Unbinding and clearing isBound come before the service is ended and stopped. The
        // navigation event listeners hear false only after the service has been told to stop.
        applicationContext.unbindService(this);
        isBound = false;
        if (navigationService == null) {
            applicationContext.stopService(getServiceIntent());
        } else {
            navigationService.endNavigation();
            navigationService.stopSelf();
        }
        navEventDispatcher.onNavigationEvent(false);
    }

    /**
     * Adds a milestone event listener.
     *
     * @param milestoneEventListener implemented listener
     */
    public void addMilestoneEventListener(@NonNull MilestoneEventListener milestoneEventListener) {
        navEventDispatcher.addMilestoneEventListener(milestoneEventListener);
    }

    /**
     * Removes the listener used by the
     * {@link #addMilestoneEventListener(MilestoneEventListener)} method.
     */
    public void removeMilestoneEventListener(@Nullable MilestoneEventListener milestoneEventListener) {
        navEventDispatcher.removeMilestoneEventListener(milestoneEventListener);
    }

    /**
     * Adds a listener that gets updated each time your progress along the route
     * changes.
     *
     * @param listener implemented listener
     */
    public void addProgressChangeListener(@NonNull ProgressChangeListener listener) {
        navEventDispatcher.addProgressChangeListener(listener);
    }

    /**
     * Removes the progress change listener used by the
     * {@link #addProgressChangeListener(ProgressChangeListener)} method.
     */
    public void removeProgressChangeListener(@Nullable ProgressChangeListener listener) {
        navEventDispatcher.removeProgressChangeListener(listener);
    }

    /**
     * Adds an off-route listener.
     */
    public void addOffRouteListener(@NonNull OffRouteListener offRouteListener) {
        navEventDispatcher.addOffRouteListener(offRouteListener);
    }

    /**
     * Removes the off-route and on-route listener used by the
     * {@link #addOffRouteListener(OffRouteListener)} method.
     */
    public void removeOffRouteListener(@Nullable OffRouteListener offRouteListener) {
        navEventDispatcher.removeOffRouteListener(offRouteListener);
    }

    /**
     * Adds an alternative route listener.
     *
     * @see AlternativeRouteListener
     */
    public void addAlternativeRouteListener(AlternativeRouteListener alternativeRouteListener) {
        navEventDispatcher.addAlternativeRouteListener(alternativeRouteListener);
    }

    /**
     * Removes the listener used by the
     * {@link #addAlternativeRouteListener(AlternativeRouteListener)}
     * method.
     */
    public void removeAlternativeRouteListener(@Nullable AlternativeRouteListener alternativeRouteListener) {
        navEventDispatcher.removeAlternativeRouteListener(alternativeRouteListener);
    }

    /**
     * Adds a navigation event listener. This listener will be invoked when the {@link NavigationService}
     * starts and stops.
     *
     * @see NavigationEventListener
     */
    public void addNavigationEventListener(@NonNull NavigationEventListener navigationEventListener) {
        navEventDispatcher.addNavigationEventListener(navigationEventListener);
    }

    /**
     * Removes the listener used by the
     * {@link #addNavigationEventListener(NavigationEventListener)}
     * method.
     */
    public void removeNavigationEventListener(@Nullable NavigationEventListener navigationEventListener) {
        navEventDispatcher.removeNavigationEventListener(navigationEventListener);
    }

    /**
     * Adds a faster route listener.
     *
     * @param listener implemented listener
     */
    public void addFasterRouteListener(@NonNull FasterRouteListener listener) {
        navEventDispatcher.addFasterRouteListener(listener);
    }

    /**
     * Removes the faster route listener used by the
     * {@link #addFasterRouteListener(FasterRouteListener)} method.
     */
    public void removeFasterRouteListener(@Nullable FasterRouteListener listener) {
        navEventDispatcher.removeFasterRouteListener(listener);
    }

    /**
     * Adds a listener that gets updated each time your raw latitude, longitude
     * changes.
     *
     * @param listener implemented listener
     */
    public void addRawLocationListener(@NonNull RawLocationListener listener) {
        navEventDispatcher.addRawLocationListener(listener);
    }

    /**
     * Removes the raw location listener used by the
     * {@link #addRawLocationListener(RawLocationListener)} method.
     */
    public void removeRawLocationListener(@Nullable RawLocationListener listener) {
        navEventDispatcher.removeRawLocationListener(listener);
    }

    /**
     * Adds a listener that gets updated each time an offroute location is calculated.
     *
     * @param listener to attach to the service
     */
    public void addOffRouteLocationListener(@NonNull OffRouteLocationListener listener) {
        navEventDispatcher.addOffRouteLocationListener(listener);
    }

    /**
     * Removes the listener that gets updated each time an offroute location is calculated.
     *
     * @param listener to remove from the service
     */
    public void removeOffRouteLocationListener(@Nullable OffRouteLocationListener listener) {
        navEventDispatcher.removeOffRouteLocationListener(listener);
    }

    /**
     * Adds a {@link ProgressCalibrationListener} that gets updated each time
     * ProgressCalibration found the correct step Index.
     */
    public void addProgressCalibrationListener(ProgressCalibrationListener listener) {
        navEventDispatcher.addProgressCalibrationListener(listener);
    }

    /**
     * Removes the {@link ProgressCalibrationListener} used by the
     * {@link #addProgressCalibrationListener(ProgressCalibrationListener)} method.
     */
    public void removeProgressCalibrationListener(ProgressCalibrationListener listener) {
        navEventDispatcher.removeProgressCalibrationListener(listener);
    }

    public void updateCalibrationIndex(int stepIndex, int passedDistance) {
        navEventDispatcher.onProgressCalibrationUpdate(stepIndex, passedDistance);
    }

    /**
     * Attaches a custom {@link Camera} to the
     * {@link GarvevelNav}.
     *
     * @param cameraEngine to set to the {@link GarvevelNav}
     */
    public void setCameraEngine(@NonNull Camera cameraEngine) {
        navigationEngineFactory.updateCameraEngine(cameraEngine);
    }

    /**
     * Obtain the {@link Camera} attached to the
     * {@link GarvevelNav}.
     *
     * @return the attached {@link Camera}
     */
    @NonNull
    public Camera getCameraEngine() {
        return navigationEngineFactory.retrieveCameraEngine();
    }

    /**
     * Attaches a custom {@link Snap} implementation to the
     * {@link GarvevelNav}.
     *
     * @param locationEngine to set to the {@link GarvevelNav}
     */
    public void setSnapEngine(@NonNull Snap locationEngine) {
        navigationEngineFactory.updateSnapEngine(locationEngine);
    }

    /**
     * Obtain the {@link Snap} attached to the
     * {@link GarvevelNav}.
     *
     * @return the attached {@link Snap}
     */
    public Snap getSnapEngine() {
        return navigationEngineFactory.retrieveSnapEngine();
    }

    /**
     * Attaches a custom {@link OffRoute} implementation to the
     * {@link GarvevelNav}.
     */
    public void setOffRouteEngine(@NonNull OffRoute offRouteEngine) {
        navigationEngineFactory.updateOffRouteEngine(offRouteEngine);
    }

    /**
     * Obtain the {@link OffRoute} attached to the
     * {@link GarvevelNav}.
     *
     * @return the attached {@link OffRoute}
     */
    @NonNull
    public OffRoute getOffRouteEngine() {
        return navigationEngineFactory.retrieveOffRouteEngine();
    }

    /**
     * Attaches a custom {@link FasterRoute} implementation to the
     * {@link GarvevelNav}.
     */
    public void setFasterRouteEngine(@NonNull FasterRoute fasterRouteEngine) {
        navigationEngineFactory.updateFasterRouteEngine(fasterRouteEngine);
    }

    /**
     * Obtain the {@link FasterRoute} attached to the
     * {@link GarvevelNav}.
     *
     * @return the attached {@link FasterRoute}
     */
    @NonNull
    public FasterRoute getFasterRouteEngine() {
        return navigationEngineFactory.retrieveFasterRouteEngine();
    }

    public SimpleRouteFetcher getRerouteFetcher() {
        return routeFetcher;
    }

    /**
     * Stored for callers of getRerouteFetcher; nothing here passes it to the service.
     */
    public void updateRerouteFetcher(SimpleRouteFetcher routeFetcher) {
        this.routeFetcher = routeFetcher;
    }

    /**
     * Returns the SensorFusion engine used by GarvevelNav
     *
     * @return the attached {@link SensorFusionEngine}
     */
    public SensorFusionEngine getFusionLocationEngine() {
        return navigationEngineFactory.retrieveSensorFusionLocationEngine();
    }

    /**
     * @param engine Attaches a custom {@link SensorFusionEngine} implementation to the
     *               {@link GarvevelNav}.
     */
    public void setSensorFusionEngine(SensorFusionEngine engine) {
        navigationEngineFactory.updateSensorFusionEngine(engine);
    }

    String obtainAccessToken() {
        return accessToken;
    }

    public DirectionsRoute getRoute() {
        return directionsRoute;
    }

    /**
     * Only the stored route changes here. A running service is not told.
     */
    public void updateRoute(DirectionsRoute directionsRoute) {
        this.directionsRoute = directionsRoute;
    }

    /**
     * Returns a copy, so callers cannot change the milestone set through the list.
     */
    public List<Milestone> getMilestones() {
        return new ArrayList<>(milestones);
    }

    public NavEngineConfig navEngineConfig() {
        return navEngineConfig;
    }

    public NavigationEventDispatcher getEventDispatcher() {
        return navEventDispatcher;
    }

    NavigationEngineFactory retrieveEngineProvider() {
        return navigationEngineFactory;
    }

    @NonNull
    LocationEngineRequest retrieveLocationEngineRequest() {
        return locationEngineRequest;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder is cast to NavigationBinder, so this connection only works with the in-process
        // NavigationService. The service is handed this instance before it receives the route, and
        // isBound is set true again at the end of this step. A connection that arrives after
        // stopNavigation has unbound starts no session.
        if (!isBound) {
            return;
        }
        NavigationService localService = ((NavigationBinder) iBinder).getService();
        navigationService = localService;
        localService.startNavigation(this);
        navigationService.updateRoute(directionsRoute);
        isBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Called by the system when the service connection is lost. The bind stays in place (the
        // system connects again when the service restarts), so stopNavigation still unbinds.
        navigationService = null;
    }

    /**
     * Requires a connected service. navigationService is null before onServiceConnected and after
     * a disconnect.
     */
    public void updateLocation(Location location) {
        navigationService.updateLocation(location);
    }
}
