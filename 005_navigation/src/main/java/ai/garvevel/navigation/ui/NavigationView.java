/*
 * Hosts the whole navigation screen in one CoordinatorLayout and carries the host's forwarded
 * lifecycle to the map view, its own LifecycleRegistry and an activity-scoped view model. Setup
 * runs in a fixed order: the constructor inflates and wires the layout, initialize fetches the
 * view model and requests the map, onMapReady waits for the style, builds NavGarvevelMap, applies
 * any restored state and calls back, and only then may startNavigation build the session and
 * subscribe the observers. From then on the view model's LiveData drives the map, banner and sheet
 * through the controller methods, and the map calls among them skip their work while
 * NavGarvevelMap is still null.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.maps.core.MapView;
import ai.garvevel.maps.core.OnMapReadyCallback;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.internal.ui.CancelNavigationClickListener;
import ai.garvevel.navigation.internal.ui.GpsNoticeVisibilityObserver;
import ai.garvevel.navigation.internal.ui.InstructionSummaryObserver;
import ai.garvevel.navigation.internal.ui.MapMoveListener;
import ai.garvevel.navigation.internal.ui.NavigationCamera2;
import ai.garvevel.navigation.internal.ui.NavigationInstructionListener;
import ai.garvevel.navigation.internal.ui.NavigationObservers;
import ai.garvevel.navigation.internal.ui.ProgressSummaryObserver;
import ai.garvevel.navigation.internal.ui.RestartListener;
import ai.garvevel.navigation.internal.ui.RetryClickListener;
import ai.garvevel.navigation.internal.ui.SummaryInstructionListener;
import ai.garvevel.navigation.internal.ui.SummaryObserver;
import ai.garvevel.navigation.internal.ui.SummarySheetCallback;
import ai.garvevel.navigation.internal.ui.SummaryStateController;
import ai.garvevel.navigation.internal.ui.SummaryVisibilityObserver;
import ai.garvevel.navigation.internal.ui.WaynameRecenterClickListener;
import ai.garvevel.navigation.ui.instruction.InstructionView;
import ai.garvevel.navigation.ui.map.NavGarvevelMap;
import ai.garvevel.navigation.ui.map.NavGarvevelMapInstanceState;
import ai.garvevel.navigation.ui.summary.SummaryBottomSheet;
import ai.garvevel.navigation.ui.view.GpsSearchingNoticeView;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

/**
 * The navigation screen as a view: the map with the route, the puck and the way name chip, the
 * instruction banner, the summary bottom sheet with the instruction list, the recenter button, the
 * speedometer and the GPS notice. The host forwards its lifecycle to it, calls
 * {@link #initialize(OnNavigationReadyCallback)}, and starts navigation with
 * {@link #startNavigation(NavViewConfig)} from the ready callback. The {@link NavigationViewModel}
 * is shared by the hosting activity.
 */
public class NavigationView extends CoordinatorLayout implements LifecycleOwner, OnMapReadyCallback,
        NavigationContract.View {

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; a state written under
     * one key is only found again under the same key.
     */
    private static final String MAP_INSTANCE_STATE_KEY = "navigation_map_instance_state";
    private static final String VIEW_INSTANCE_STATE_KEY = "navigation_view_instance_state";

    /**
     * Fixed once in the constructor, from the theme applied before the layout inflates.
     */
    private final boolean isNightTheme;
    /**
     * Lifecycle for every LiveData observer and for the summary sheet; it moves only when the host
     * forwards events, so observers get values only between the forwarded onStart and onStop and
     * are removed on ON_DESTROY.
     */
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    private final NavigationViewEventDispatcher navigationViewEventDispatcher = new NavigationViewEventDispatcher();
    private final NavigationPresenter navigationPresenter = new NavigationPresenter(this);
    /**
     * One controller handed to the recenter, map move, sheet, route selection and instruction list
     * listeners, so they all act on this view through the same object.
     */
    private final SummaryStateController summaryController = new SummaryStateController(this);

    private MapView mapView;
    private InstructionView instructionView;
    private SummaryBottomSheet summaryBottomSheet;
    private BottomSheetBehavior<SummaryBottomSheet> summaryBehavior;
    private View recenterBtn;
    private View speedometerLayout;
    private GpsSearchingNoticeView gpsSearchingNoticeView;

    /**
     * The view model of the hosting activity; set by {@link #initialize(OnNavigationReadyCallback)}.
     */
    public NavigationViewModel navigationViewModel;
    @Nullable
    private GarvevelMap map;
    /**
     * Created only inside the style callback in onMapReady, so it stays null until the style has
     * loaded; each map call checks it.
     */
    @Nullable
    private NavGarvevelMap navGarvevelMap;
    @Nullable
    private OnNavigationReadyCallback onNavigationReadyCallback;
    @Nullable
    private NavViewConfig navViewConfig;
    @Nullable
    private NavProgress lastProgress;
    @Nullable
    private RouteConnectionStatus routeConnectionStatus;
    /**
     * Held from onRestoreInstanceState until onMapReady applies them, because NavGarvevelMap does
     * not exist before the style loads.
     */
    @Nullable
    private NavGarvevelMapInstanceState mapInstanceState;
    @Nullable
    private NavigationViewInstanceState viewInstanceState;
    /**
     * Set by the first subscribe, so later startNavigation calls do not register a second set of
     * observers.
     */
    private boolean isSubscribed;
    /**
     * Lets onDestroy run its teardown once even if the host forwards it twice.
     */
    private boolean destroyed;

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The theme goes on the context before the children inflate, so they read its colours.
        isNightTheme = AttributeResolver.applyTheme(context, attrs);
        inflate(context, R.layout.navigation_view_layout, this);
        mapView = findViewById(R.id.navigationMapView);
        instructionView = findViewById(R.id.instructionView);
        summaryBottomSheet = findViewById(R.id.summaryBottomSheet);
        recenterBtn = findViewById(R.id.recenterBtn);
        speedometerLayout = findViewById(R.id.speedometerLayout);
        gpsSearchingNoticeView = findViewById(R.id.gpsSearchingNoticeView);
        summaryBehavior = BottomSheetBehavior.from(summaryBottomSheet);
        // getDimension returns pixels as a float and the cast truncates, e.g. 72.6 px becomes a 72
        // px peek.
        summaryBehavior.setPeekHeight((int) getResources().getDimension(R.dimen.summary_bottomsheet_height));
        // Starts non-hideable so the sheet cannot be swiped off; onMapReady and
        // setSummaryBehaviorHideable may change this later.
        summaryBehavior.setHideable(false);
        summaryBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        summaryBottomSheet.setBottomSheetBehavior(summaryBehavior);
        summaryBottomSheet.navigationView = this;
        // Tapping the peek bar opens or closes the instruction list.
        summaryBottomSheet.findViewById(R.id.summaryPeekLayout).setOnClickListener(v -> summaryBehavior.setState(
                summaryBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED
                        ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED));
        recenterBtn.setOnClickListener(new RetryClickListener(summaryController));
        navigationViewEventDispatcher.navigationView = this;
        // The sheet receives the same forwarded lifecycle events that the LiveData observers do.
        lifecycleRegistry.addObserver(summaryBottomSheet);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /**
     * True when the night theme was applied (theme mode "dark", or "system" in night mode).
     */
    public boolean isNightTheme() {
        return isNightTheme;
    }

    // --- lifecycle, forwarded by the host

    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The map view gets the bundle first; the saved states are only stored here and applied in
        // onMapReady.
        mapView.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    public void onStart() {
        mapView.onStart();
        // Null when the style has not loaded yet; in that case onMapReady starts it later, once it
        // sees the lifecycle is already STARTED.
        if (navGarvevelMap != null) {
            navGarvevelMap.onStart();
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    public void onResume() {
        mapView.onResume();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    public void onPause() {
        mapView.onPause();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    public void onStop() {
        mapView.onStop();
        if (navGarvevelMap != null) {
            navGarvevelMap.onStop();
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    public void onLowMemory() {
        mapView.onLowMemory();
    }

    /**
     * Ends the session unless the activity is only being recreated; safe to call twice.
     */
    public void onDestroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        // Null when initialize never ran; then only the lifecycle and the map are torn down.
        if (navigationViewModel != null) {
            // The dispatcher releases the navigation before the view model is told, through
            // isChangingConfigurations, whether the activity is only being recreated or is really
            // going away.
            navigationViewEventDispatcher.clearNavigation(navigationViewModel.retrieveNavigation());
            navigationViewModel.onDestroy(isChangingConfigurations());
        }
        // Skips ON_DESTROY when onCreate was never forwarded and the registry is still
        // INITIALIZED. Sending it before the map teardown detaches the LiveData observers first,
        // so none of them draws on a destroyed map.
        if (lifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        }
        if (navGarvevelMap != null) {
            navGarvevelMap.onDestroy();
        }
        mapView.onDestroy();
    }

    /**
     * Closes an open instruction list first.
     *
     * @return true when the back press was used here
     */
    public boolean onBackPressed() {
        if (summaryBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            summaryBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }
        return false;
    }

    /**
     * Keeps the map view's state, the camera and way name, and the visibility of the summary and
     * the recenter button.
     */
    public void onSaveInstanceState(Bundle outState) {
        // Before the style has loaded there is no camera or way name state to keep, so only the
        // view state is written.
        if (navGarvevelMap != null) {
            navGarvevelMap.saveStateWith(MAP_INSTANCE_STATE_KEY, outState);
        }
        // Stores the sheet's BottomSheetBehavior state, the recenter button's visibility constant
        // and the way name flag, which defaults to true while the map is not ready.
        outState.putParcelable(VIEW_INSTANCE_STATE_KEY, new NavigationViewInstanceState(
                summaryBehavior.getState(), recenterBtn.getVisibility(),
                navGarvevelMap == null || navGarvevelMap.isWaynameVisible()));
    }

    /**
     * The restored state is applied once the map is ready.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // getParcelable returns null for a missing key, and onMapReady then skips that part of the
        // restore.
        mapInstanceState = savedInstanceState.getParcelable(MAP_INSTANCE_STATE_KEY);
        viewInstanceState = savedInstanceState.getParcelable(VIEW_INSTANCE_STATE_KEY);
    }

    /**
     * Insets of the host window: the banner moves below the status bar.
     */
    public void fitSystemWindow(WindowInsets windowInsets) {
        // Replaces all four paddings, so left, right and bottom are reset to 0 each time.
        instructionView.setPadding(0, windowInsets.getSystemWindowInsetTop(), 0, 0);
    }

    // --- start

    /**
     * Loads the map and the activity's view model, then calls back; navigation is started from
     * there.
     */
    public void initialize(OnNavigationReadyCallback onNavigationReadyCallback) {
        this.onNavigationReadyCallback = onNavigationReadyCallback;
        // Walks the wrapper chain, so a themed context around the activity still works; an
        // application context finds no activity and throws here.
        ComponentActivity activity = findActivity(getContext());
        if (activity == null) {
            throw new IllegalStateException("NavigationView needs a ComponentActivity host");
        }
        // Scoped to the activity, so the same view model, and any session it runs, outlives a view
        // that is recreated with its activity on a configuration change.
        navigationViewModel = new ViewModelProvider(activity,
                ViewModelProvider.AndroidViewModelFactory.getInstance(activity.getApplication()))
                .get(NavigationViewModel.class);
        navigationViewModel.setEventDispatcher(navigationViewEventDispatcher);
        // Returns at once; the rest of the setup continues in onMapReady.
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(@NonNull GarvevelMap garvevelMap) {
        this.map = garvevelMap;
        // Everything that draws waits for the style; until this callback runs, navGarvevelMap
        // stays null and startNavigation throws.
        garvevelMap.getStyle(style -> {
            navGarvevelMap = new NavGarvevelMap(mapView, garvevelMap);
            if (mapInstanceState != null) {
                navGarvevelMap.restoreFrom(mapInstanceState);
            }
            if (viewInstanceState != null) {
                // A non-hideable sheet does not take STATE_HIDDEN, so hideable is set first and
                // only for a saved hidden state: saved STATE_HIDDEN gives hideable true and then
                // hidden, saved STATE_EXPANDED gives hideable false and then expanded.
                summaryBehavior.setHideable(viewInstanceState.getSummaryVisibility() == BottomSheetBehavior.STATE_HIDDEN);
                summaryBehavior.setState(viewInstanceState.getSummaryVisibility());
                recenterBtn.setVisibility(viewInstanceState.getRecenterVisibility());
            }
            garvevelMap.addOnMoveListener(new MapMoveListener(summaryController, summaryBehavior));
            // Covers a host onStart that arrived before the style loaded, when onStart had no
            // NavGarvevelMap to start.
            if (lifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                navGarvevelMap.onStart();
            }
            if (onNavigationReadyCallback != null) {
                // Called last, after NavGarvevelMap exists and the saved state is applied, so
                // startNavigation's precondition holds inside the callback.
                onNavigationReadyCallback.onNavigationReady(navigationViewModel.isRunning());
            }
        });
    }

    /**
     * Starts (or, while one runs, re-applies) navigation with these routes and settings.
     */
    public void startNavigation(NavViewConfig options) {
        // Both are set only by initialize and by the style callback in onMapReady, so this must
        // run from onNavigationReady or later.
        if (navigationViewModel == null || navGarvevelMap == null) {
            throw new IllegalStateException("startNavigation must be called from onNavigationReady");
        }
        navViewConfig = options;
        navigationViewModel.setEventDispatcher(navigationViewEventDispatcher);
        // The view model builds the session from the options; the map and UI wiring below attaches
        // to it.
        GarvevelNav navigation = navigationViewModel.createNavigation(options);
        navigationViewEventDispatcher.routePreviewListener = new RestartListener(summaryController);

        // The camera engine needs the map from NavGarvevelMap and the session's engine config, so
        // it can only be built here, after both exist.
        navigation.setCameraEngine(new NavigationCamera2(navGarvevelMap.retrieveMap(), navigation.navEngineConfig()));
        navGarvevelMap.addProgressChangeListener(navigation);
        navGarvevelMap.updateLocationLayerRenderMode(options.locationLayerRenderMode());
        navGarvevelMap.setDissolvedRouteEnabled(options.dissolvedRouteEnabled());
        navGarvevelMap.updateWaynameVisibility(options.waynameChipEnabled());
        navGarvevelMap.showAlternativeRoutes(true);
        navGarvevelMap.setOnRouteSelectionChangeListener(new NavigationOnRouteSelectChangeListener(summaryController, options));

        instructionView.instructionListListener = new NavigationInstructionListener(summaryController, navigationViewEventDispatcher);
        // Simulation controls are shown only when the options ask for a simulated route.
        instructionView.setSimulationControlsVisible(options.shouldSimulateRoute());
        summaryBottomSheet.setDistanceFormatter(navigationViewModel.distanceFormatter);
        summaryBottomSheet.setOnCancelClickListener(new CancelNavigationClickListener(navigationViewEventDispatcher));
        summaryBottomSheet.setOnOverviewClickListener(new WaynameRecenterClickListener(summaryController));
        summaryBottomSheet.setOnWaypointRemovedListener(new SummaryInstructionListener(summaryController));
        speedometerLayout.setVisibility(options.showSpeedometer() ? VISIBLE : GONE);
        navigationPresenter.setArriveDialogEnabled(options.shouldShowArriveDialog());
        // Observers are added only on the first call; a later call only rewires the listeners and
        // options above.
        subscribe();
    }

    /**
     * Observes the view model once: route, camera, markers, banner, summary, arrival, tunnel and
     * GPS state.
     */
    private void subscribe() {
        if (isSubscribed) {
            return;
        }
        isSubscribed = true;
        NavigationViewModel viewModel = navigationViewModel;
        NavigationObservers observers = new NavigationObservers(summaryController);
        observers.viewModel = viewModel;
        // Each observer is bound to this view's lifecycle, so it receives values only while the
        // host has forwarded onStart and not onStop, and LiveData delivers the latest value again
        // when it becomes active.
        viewModel.routes.observe(this, observers.bannerObserver);
        viewModel.primaryRouteAfterRedraw.observe(this, observers.stepObserver);
        viewModel.destinationLiveData.observe(this, observers.progressObserver);
        viewModel.navProgressMutableLiveData.observe(this, observers.routeObserver);
        viewModel.isOffRoute.observe(this, observers.locationObserver);
        viewModel.offRouteLocationLiveData.observe(this, observers.eventObserver);
        viewModel.calibrationWayPointIndexMutableLiveData.observe(this, observers.voiceObserver);
        viewModel.legArriveMutableLiveData.observe(this, observers.cameraObserver);
        viewModel.inTurnLiveData.observe(this, observers.tunnelObserver);
        viewModel.instrumentationRouteSessionMutableLiveData.observe(this, observers.sessionObserver);
        viewModel.navigationLocation.observe(this, new LocationUpdateObserver(observers));
        viewModel.routeConnectionStatusLiveData.observe(this, new RouteStatusObserver(observers));
        viewModel.gpsStatusLiveData.observe(this, new GpsNoticeVisibilityObserver(gpsSearchingNoticeView));

        summaryBottomSheet.navigationViewModel = viewModel;
        viewModel.summaryModel.observe(this, new SummaryObserver(summaryBottomSheet));
        // isOffRoute and navProgressMutableLiveData each get two observers: one from
        // NavigationObservers and one that updates the summary sheet.
        viewModel.isOffRoute.observe(this, new SummaryVisibilityObserver(summaryBottomSheet));
        viewModel.instructionModel.observe(this, new InstructionSummaryObserver(summaryBottomSheet));
        viewModel.navProgressMutableLiveData.observe(this, new ProgressSummaryObserver(summaryBottomSheet, viewModel));
        // Registered inside the once-only guard, so the sheet never gets duplicate callbacks.
        summaryBehavior.addBottomSheetCallback(new SummarySheetCallback(summaryController, navigationViewEventDispatcher));

        // The instruction banner observes the same view model under the same lifecycle.
        instructionView.subscribe(this, viewModel);
    }

    /**
     * Stops the navigation session; the routes stay drawn.
     */
    public void stopNavigation() {
        if (navigationViewModel != null) {
            // Does nothing before initialize has set the view model.
            navigationViewModel.stopNavigationAndTracking();
        }
    }

    /**
     * Removes the destination marker and the off-route dots.
     */
    public void clearMarkers() {
        if (navGarvevelMap != null) {
            navGarvevelMap.clearMarkers();
            navGarvevelMap.clearOffRouteDots();
        }
    }

    @Nullable
    public NavGarvevelMap retrieveNavGarvevelMap() {
        return navGarvevelMap;
    }

    @Nullable
    public GarvevelNav retrieveGarvevelNav() {
        // Null until initialize has set the view model.
        return navigationViewModel == null ? null : navigationViewModel.retrieveNavigation();
    }

    @Override
    public NavigationViewEventDispatcher retrieveNavViewDispatcher() {
        return navigationViewEventDispatcher;
    }

    // --- NavigationContract.View / NavigationViewController

    @Override
    public void setSummaryBehaviorState(int state) {
        summaryBehavior.setState(state);
    }

    @Override
    public void setSummaryBehaviorHideable(boolean isHideable) {
        summaryBehavior.setHideable(isHideable);
    }

    @Override
    public boolean isSummaryBottomSheetHidden() {
        return summaryBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN;
    }

    @Override
    public void updateWaynameVisibility(boolean isVisible) {
        if (navGarvevelMap != null) {
            // The chip shows only if both the caller and the options allow it: a request to show
            // with waynameChipEnabled false gives false, and before startNavigation navViewConfig
            // is null, so the request passes through as is.
            navGarvevelMap.updateWaynameVisibility(isVisible && (navViewConfig == null || navViewConfig.waynameChipEnabled()));
        }
    }

    @Override
    public void hideRecenterBtn() {
        // INVISIBLE keeps the button's space in the layout, and isRecenterButtonVisible reads this
        // same visibility.
        recenterBtn.setVisibility(INVISIBLE);
    }

    @Override
    public void showRecenterBtn() {
        recenterBtn.setVisibility(VISIBLE);
    }

    @Override
    public boolean isRecenterButtonVisible() {
        return recenterBtn.getVisibility() == VISIBLE;
    }

    @Override
    public void resetCameraPosition() {
        if (navGarvevelMap != null) {
            navGarvevelMap.resetCameraPosition();
        }
    }

    @Override
    public void resumeCamera(Location location) {
        if (navGarvevelMap != null) {
            navGarvevelMap.resumeCamera(location);
        }
    }

    @Override
    public void updateNavigationMap(Location location) {
        if (navGarvevelMap != null) {
            navGarvevelMap.updateLocation(location);
        }
    }

    /**
     * Frames the rest of the route between the banner and the summary sheet.
     */
    @Override
    public void updateCameraRouteOverview() {
        if (navGarvevelMap == null) {
            return;
        }
        // Turns 16 dp into pixels, with truncation: at density 2.625 the margin is 42 px.
        int margin = (int) (16 * getResources().getDisplayMetrics().density);
        // In left, top, right, bottom order, the top adds the banner's height and the bottom the
        // sheet's: a 300 px banner and a 200 px sheet with a 42 px margin give {42, 342, 42, 242}.
        // Before layout both heights are 0.
        int[] padding = {margin, instructionView.getHeight() + margin, margin, summaryBottomSheet.getHeight() + margin};
        navGarvevelMap.showRouteOverview(padding);
    }

    @Override
    public void startCamera(DirectionsRoute directionsRoute) {
        if (navGarvevelMap != null) {
            navGarvevelMap.startCamera(directionsRoute);
        }
    }

    @Override
    public void drawRoutes(List<DirectionsRoute> routes) {
        if (navGarvevelMap != null) {
            navGarvevelMap.drawRoutes(routes);
        }
    }

    @Override
    public void addMarker(Point point) {
        if (navGarvevelMap != null) {
            navGarvevelMap.addDestinationMarker(point);
        }
    }

    @Override
    public void updateNavProgress(NavProgress navProgress) {
        lastProgress = navProgress;
    }

    @Override
    public void updateDissolvedRouteState(NavProgress navProgress) {
        // A null progress is ignored, as is any call before the map is ready.
        if (navGarvevelMap != null && navProgress != null) {
            navGarvevelMap.updateDissolvedRouteState(navProgress);
        }
    }

    @Override
    public void clearDissolvedRouteLine() {
        if (navGarvevelMap != null) {
            navGarvevelMap.clearDissolvedRouteLine();
        }
    }

    @Override
    public void drawOffRouteDot(LatLng latLng) {
        if (navGarvevelMap != null) {
            navGarvevelMap.drawOffRouteDot(latLng);
        }
    }

    @Override
    public void drawDashLine(List<Point> points) {
        if (navGarvevelMap != null) {
            navGarvevelMap.drawDashLine(points);
        }
    }

    /**
     * A tapped alternative became the primary route: navigation continues on it.
     */
    @Override
    public void onPrimaryRouteChanged(DirectionsRoute route, boolean simulate) {
        // Needs initialize to have run, since navigationViewModel is used directly.
        navigationViewModel.startNavigationAfterSwitchRoute(route, simulate);
    }

    /**
     * Reroutes without this leg's stop.
     */
    @Override
    public void onRemoveLegClicked(int legIndex) {
        // The leg index goes unchanged to the view model's listener, which starts the reroute.
        navigationViewModel.navigationListenerI.userOffRouteByRemoveLeg(legIndex);
    }

    /**
     * A leg's stop is reached: the host is told, the stop is marked reached and the arrive dialog
     * shows (unless the host declines or brings its own).
     */
    @Override
    public void onLegArrive(NavProgress navProgress) {
        if (navProgress == null) {
            return;
        }
        if (navigationViewEventDispatcher.routeListener != null) {
            // The host hears first, with the leg index taken from the progress; the view model is
            // told next, so the waypoint redraw reads its lists after onLegArrive has run, and the
            // dialog comes last.
            navigationViewEventDispatcher.routeListener.onArrival(navProgress, navProgress.currentLegIndex);
        }
        navigationViewModel.onLegArrive();
        if (navGarvevelMap != null) {
            navGarvevelMap.updateWayPoints(navigationViewModel.getAllWayPoints(), navigationViewModel.getReachedWayPoints());
        }
        navigationPresenter.showArriveDialog(navProgress);
    }

    @Override
    public void onUserInTunnel(boolean inTunnel) {
        if (navigationViewEventDispatcher.routeListener != null) {
            navigationViewEventDispatcher.routeListener.onUserInTunnel(inTunnel);
        }
    }

    @Override
    public void updateCalibrationWayPointIndex(int index) {
        // The view model gets the index before the waypoints are redrawn, so the redraw reads the
        // updated lists.
        navigationViewModel.updateCalibrationWayPointIndex(index);
        if (navGarvevelMap != null) {
            navGarvevelMap.updateWayPoints(navigationViewModel.getAllWayPoints(), navigationViewModel.getReachedWayPoints());
        }
    }

    @Override
    public void setMapRerouting(boolean isRerouting) {
        if (navGarvevelMap != null) {
            navGarvevelMap.setRerouting(isRerouting);
        }
    }

    /**
     * Keeps where routes come from now (online, offline, switching).
     */
    @Override
    public void updateRouteConnectionStatus(RouteConnectionStatus status) {
        routeConnectionStatus = status;
    }

    private boolean isChangingConfigurations() {
        Activity activity = findActivity(getContext());
        // False when no activity is found, so onDestroy then passes false to the view model.
        return activity != null && activity.isChangingConfigurations();
    }

    @Nullable
    private static ComponentActivity findActivity(Context context) {
        // Unwraps one ContextWrapper layer per pass: a ContextThemeWrapper around an activity
        // yields the activity on the second check, while an Application's base context is not a
        // wrapper, so the loop ends and null is returned.
        while (context instanceof ContextWrapper) {
            if (context instanceof ComponentActivity) {
                return (ComponentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
