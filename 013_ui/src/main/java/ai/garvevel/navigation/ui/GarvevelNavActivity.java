/*
 * Hosts a NavigationView and passes every activity lifecycle callback on to it. After onCreate
 * calls initialize, the view calls back onNavigationReady. That method fills a view config and an
 * engine config from the launcher's routes and stored preferences, then starts navigation;
 * subclasses can add to the builder through hookOnNavigationReady and react afterwards through
 * hookNavigationReadied. Later navigation events drive the activity: cancelling records an
 * instrumentation event when enabled and finishes, finishing closes it unless the route is
 * simulated, and entering or leaving a tunnel switches the local night mode. inTunnelMode is kept
 * in the saved state so it survives the recreation that follows each night-mode switch.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.core.NBFeatureFlag;
import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.instrumentation.InstrumentationRouteSession;
import ai.garvevel.navigation.core.instrumentation.NBEventType;
import ai.garvevel.navigation.core.instrumentation.NBNavigationEventDetails;
import ai.garvevel.navigation.core.instrumentation.NBTelemetryManager;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.utils.LogUtil;
import ai.garvevel.navigation.ui.listeners.NavigationListener;
import ai.garvevel.navigation.ui.listeners.RouteListener;
import ai.garvevel.navigation.ui.utils.StatusBarUtils;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.WindowInsets;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.HashMap;
import java.util.List;

/**
 * Activity hosting a {@link NavigationView}. It starts navigation with the routes passed through
 * {@link NavigationLauncher} and with configuration read from the "navigation_view_prefs" preferences.
 */
public class GarvevelNavActivity extends AppCompatActivity implements
        OnNavigationReadyCallback, NavigationListener, StatusBarUtils.OnWindowInsetsChange, RouteListener {

    private NavigationView navigationView;
    /**
     * Null until onNavigationReady assigns it, so the listener callbacks that read it rely on
     * navigation having started.
     */
    private NavViewConfig navViewConfig;
    /**
     * True only while this activity itself has switched to night mode for a tunnel. It lives in
     * the saved state so the switch back to day can still happen after the activity is rebuilt.
     */
    private boolean inTunnelMode = false;

    /**
     * Hook for subclasses, called in onCreate before the navigation view is initialized.
     */
    public void initData() {

    }

    /**
     * The theme is set before super.onCreate so that the window and the inflated layout use a
     * theme with no action bar.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTheme(R.style.Theme_AppCompat_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        navigationView = findViewById(R.id.navigationView);
        navigationView.onCreate(savedInstanceState);
        // inTunnelMode is restored here as well as in onRestoreInstanceState, so it already holds
        // the saved value when the view starts and may report a tunnel state.
        if (savedInstanceState != null) {
            inTunnelMode = savedInstanceState.getBoolean("inTunnelMode");
        }

        // window inset handling
        StatusBarUtils.transparentStatusBar(this, this);
        // Status bar icons follow the view's theme: dark mode for a night theme, light mode
        // otherwise.
        if (navigationView.isNightTheme()) {
            StatusBarUtils.setDarkMode(this);
        } else {
            StatusBarUtils.setLightMode(this);
        }

        initData();

        // initialize leads to onNavigationReady, so initData always runs before any configuration
        // is built.
        navigationView.initialize(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        navigationView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        navigationView.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        navigationView.onLowMemory();
    }

    @Override
    public void onBackPressed() {
        // The view gets the back press first; the activity only closes when the view does not
        // consume it.
        if (!navigationView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before super, so both values are in the bundle the platform keeps.
        navigationView.onSaveInstanceState(outState);
        outState.putBoolean("inTunnelMode", inTunnelMode);
        LogUtil.e("ThemeManager","onSaveInstanceState inTunnelMode:..................."+inTunnelMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        navigationView.onRestoreInstanceState(savedInstanceState);
        // Same saved value as read in onCreate, so both paths agree after recreation.
        inTunnelMode = savedInstanceState.getBoolean("inTunnelMode");
        LogUtil.e("ThemeManager","onRestoreInstanceState inTunnelMode:..................."+inTunnelMode);
    }

    @Override
    public void onPause() {
        super.onPause();
        navigationView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        navigationView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        navigationView.onDestroy();
    }

    public NavigationView getNavigationView() {
        return navigationView;
    }

    /**
     * hookOnNavigationReady runs before the route and preference values are applied, so any field
     * that extractRoute or extractConfiguration also sets is overwritten by them.
     */
    @Override
    public void onNavigationReady(boolean isRunning) {
        NavEngineConfig.Builder navEngineConfigBuilder = NavEngineConfig.builder();
        NavViewConfig.Builder builder = NavViewConfig.builder();
        builder.navigationListener(this);
        builder.routeListener(this);
        hookOnNavigationReady(builder);
        extractRoute(builder);
        extractConfiguration(builder, navEngineConfigBuilder);
        // The engine config is built and attached only after extractConfiguration has filled it,
        // so it includes the engine preferences and the camera limits.
        builder.navConfig(navEngineConfigBuilder.build());
        // build is called twice. The view receives one instance and navViewConfig keeps another
        // built from the same builder. navViewConfig is set first: onNavigationFinished and
        // onUserInTunnel read it, and a recreated activity hears the tunnel state during start.
        this.navViewConfig = builder.build();
        navigationView.startNavigation(
                builder.build()
        );
        hookNavigationReadied();
    }

    public void hookOnNavigationReady(NavViewConfig.Builder builder) {
    }

    public void hookNavigationReadied() {
        // noop
    }

    /**
     * Reads the route list and the primary route through NavigationLauncher. When the list is
     * empty, the primary is added, so routes then holds exactly that one entry.
     */
    private void extractRoute(NavViewConfig.Builder builder) {
        List<DirectionsRoute> routes = NavigationLauncher.extractRoute(this);
        DirectionsRoute primary = NavigationLauncher.selectedPrimaryRoute(this);
        builder.route(primary);
        if (routes.isEmpty()) {
            routes.add(primary);
        }
        builder.routes(routes);
    }

    private void extractConfiguration(NavViewConfig.Builder builder, NavEngineConfig.Builder navEngineConfigBuilder) {
        // Each key has a default used when it is absent; for example, a missing theme key gives
        // "light". The vehicle icon is stored as a drawable resource id, and 0 leaves
        // vehicleMarkerDrawable unset on the builder.
        SharedPreferences preferences = getSharedPreferences("navigation_view_prefs", MODE_PRIVATE);
        builder.shouldSimulateRoute(
                preferences.getBoolean("navigation_view_simulate_route", false)
        );
        builder.themeMode(preferences.getString("navigation_view_theme", "light"));
        builder.locationLayerRenderMode(preferences.getInt("navigation_location_layer_render_mode", 4));
        builder.isRoutePreviewModel(preferences.getBoolean("navigation_is_route_preview_model", false));
        builder.showSpeedometer(preferences.getBoolean("navigation_show_speedometer", false));
        builder.dissolvedRouteEnabled(preferences.getBoolean("key_show_dissolved_route", false));
        int vehicleMarkerDrawable = preferences.getInt("navigation_vehicle_icon", 0);
        if (vehicleMarkerDrawable != 0) {
            builder.vehicleMarkerDrawable(vehicleMarkerDrawable);
        }
        builder.darkModeInTunnel(preferences.getBoolean("navigation_use_dark_mode_in_tunnel", false));
        builder.shouldShowArriveDialog(preferences.getBoolean("key_show_arrive_dialog", true));
        extractNavCameraConfig(builder, navEngineConfigBuilder);
        applyConfigurations(navEngineConfigBuilder);
    }

    /**
     * The same four tilt and zoom limits go to both builders, so view and engine work from one set
     * of values. The defaults are tilt 5 to 40 and zoom 14.5 to 18.
     */
    private void extractNavCameraConfig(NavViewConfig.Builder builder, NavEngineConfig.Builder navEngineConfigBuilder) {
        SharedPreferences preferences = getSharedPreferences("navigation_view_prefs", MODE_PRIVATE);
        float maxNavCameraTilt = preferences.getFloat("navigation_max_nav_camera_tilt_key", 40);
        float minNavCameraTilt = preferences.getFloat("navigation_min_nav_camera_tilt_key", 5);
        float maxNavCameraZoom = preferences.getFloat("navigation_max_nav_camera_zoom_key", 18);
        float minNavCameraZoom = preferences.getFloat("navigation_min_nav_camera_zoom_key", (float) 14.5);

        builder.maxNavCameraTilt(maxNavCameraTilt);
        builder.minNavCameraTilt(minNavCameraTilt);
        builder.maxNavCameraZoom(maxNavCameraZoom);
        builder.minNavCameraZoom(minNavCameraZoom);

        navEngineConfigBuilder.maxNavCameraTilt(maxNavCameraTilt);
        navEngineConfigBuilder.minNavCameraTilt(minNavCameraTilt);
        navEngineConfigBuilder.maxNavCameraZoom(maxNavCameraZoom);
        navEngineConfigBuilder.minNavCameraZoom(minNavCameraZoom);
    }

    /**
     * Engine thresholds from the same preference file. SharedPreferences throws ClassCastException
     * when a key was stored with a different type, so each key must be written with the type read
     * here; for example, the reroute delay must be stored as a float, not an int.
     */
    private void applyConfigurations(NavEngineConfig.Builder builder) {
        SharedPreferences preferences = getSharedPreferences("navigation_view_prefs", MODE_PRIVATE);
        builder.enableOffRouteDetection(
                preferences.getBoolean("navigation_view_off_route_enabled", true)
        );
        builder.snapToRoute(
                preferences.getBoolean("navigation_view_snap_enabled", true)
        );
        builder.maxTurnCompletionOffset(
                preferences.getFloat("navigation_max_turn_completion_offset", 30)
        );
        builder.maneuverZoneRadius(
                preferences.getFloat("navigation_maneuver_zone_radius", 40)
        );
        builder.maxIntermediateState(
                preferences.getInt("navigation_max_intermediate_state", 3)
        );

        builder.enableFasterRouteDetection(
                preferences.getBoolean("navigation_faster_route_detection", false)
        );

        builder.manuallyEndNavigationUponCompletion(
                preferences.getBoolean("navigation_manually_end_navigation_upon_completion", false)
        );

        builder.isDebugLoggingEnabled(
                preferences.getBoolean("navigation_is_debug_logging_enabled", false)
        );

        builder.maximumDistanceOffRoute(
                preferences.getFloat("navigation_maximum_distance_off_route", 20)
        );

        builder.maxManipulatedCourseAngle(
                preferences.getFloat("navigation_max_manipulated_course_angle", 25)
        );

        builder.userLocationSnapDistance(
                preferences.getFloat("navigation_user_location_snap_distance", 10)
        );

        // Casting the float to int drops the fraction: a stored 3.9 becomes 3.
        builder.secondsBeforeReroute(
                (int) preferences.getFloat("navigation_seconds_before_reroute", 3)
        );

        builder.metersRemainingTillArrival(
                preferences.getFloat("navigation_meters_remaining_till_arrival", 30)
        );

        builder.minimumDistanceBeforeRerouting(
                preferences.getFloat("navigation_minimum_distance_before_rerouting", 20)
        );
        // Read as a long, unlike the neighbouring float-backed values, with a default of 3000.
        builder.minimumDurationBeforeRerouting(
                preferences.getLong("navigation_minimum_duration_before_rerouting", 3000)
        );
        // Cast to int the same way as the reroute delay, so a stored 12.7 gives 12.
        builder.roundingIncrement(
                (int) preferences.getFloat("navigation_rounding_increment", 10)
        );
        builder.timeFormatType(
                preferences.getInt("navigation_time_format_type", -1)
        );
        // Also float-backed and truncated by the cast; the default is 100.
        builder.locationAcceptableAccuracyInMetersThreshold(
                (int) preferences.getFloat("navigation_location_acceptable_accuracy_in_meters_threshold", 100)
        );
        builder.dynamicReroutingTolerance(
                preferences.getBoolean("navigation_dynamic_rerouting_tolerance", true)
        );
        builder.isEnhancedReroute(
                preferences.getBoolean("debug_key_Enhanced_reroute", true)
        );
        builder.enableSwitchingRouteInSimulation(
                preferences.getBoolean("navigation_enable_simulation_mode_switching_routes", true)
        );
        builder.useSensorLocation(
                preferences.getBoolean("navigation_use_sensor_location", false)
        );
        builder.enableStoppingDetection(
                preferences.getBoolean("navigation_stop_detection", true)
        );
        builder.enableSnapDistanceTracker(
                preferences.getBoolean("navigation_enable_snap_distance_tracker", true)
        );
        builder.enableRoadNetworkDetector(
                preferences.getBoolean("navigation_enable_road_network_detector", true)
        );
    }

    @Override
    public boolean allowRerouteFrom(Location offRouteLocation) {
        // Every off-route location is accepted, so rerouting is never vetoed here.
        return true;
    }

    @Override
    public void onOffRoute(Point offRoutePoint) {

    }

    @Override
    public void onRerouteAlong(DirectionsRoute route) {

    }

    /**
     * A null or empty message shows no toast.
     */
    @Override
    public void onFailedReroute(String errorMessage) {
        if (!TextUtils.isEmpty(errorMessage)) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onArrival(NavProgress navProgress, int legIndex) {

    }

    @Override
    public void onCancelNavigation() {
        // The event is recorded only when instrumentation is enabled; finish runs in either case.
        if (NBFeatureFlag.isInstrumentationEnabled()) {
            trackNavigationCancelEvent();
        }
        finish();
    }

    /**
     * Track navigation cancel event.
     */
    private void trackNavigationCancelEvent() {
        NBEventType eventType = NBEventType.EventTypeNavigationCancel;
        NavigationViewModel navigationViewModel = navigationView.navigationViewModel;
        NavProgress navProgress = navigationViewModel.routeProgress;
        // The session comes from LiveData getValue and can be null if no value was set. The event
        // is dropped silently when the view model has no telemetry manager.
        InstrumentationRouteSession instrumentationRouteSession = navigationViewModel.instrumentationRouteSessionMutableLiveData.getValue();
        NBNavigationEventDetails nbNavigationEventDetails = new NBNavigationEventDetails(eventType, navProgress, instrumentationRouteSession);
        HashMap<String, Object> hashMap = nbNavigationEventDetails.toHashMap();
        if (navigationViewModel.telemetryManager != null) {
            navigationViewModel.telemetryManager.trackEvent(NBEventType.EventTypeNavigationCancel.name(), hashMap);
        }
    }

    @Override
    public void onNavigationFinished() {
        // In simulation the activity stays open after navigation finishes; otherwise it closes.
        if (!navViewConfig.shouldSimulateRoute()) {
            finish();
        }

    }

    @Override
    public void onNavigationRunning() {

    }

    /**
     * Does nothing unless darkModeInTunnel is enabled. Entering a tunnel while already in a night
     * theme is ignored and leaves inTunnelMode false, so leaving that tunnel does not force day
     * mode. From a day theme, entry sets inTunnelMode true and switches to night; the matching
     * exit resets it to false and switches back to day.
     */
    @Override
    public void onUserInTunnel(boolean inTunnel) {
        if (!navViewConfig.darkModeInTunnel()) return;
        if (inTunnel && navigationView.isNightTheme()) {
            return;
        }

        if (inTunnel) {
            inTunnelMode = true;
            setupTunnelModeAndRecreateActivity(true);
        } else {
            if (inTunnelMode) {
                inTunnelMode = false;
                setupTunnelModeAndRecreateActivity(false);
            }

        }
    }

    @Override
    public boolean shouldShowArriveDialog(NavProgress progress, int legIndex) {
        // Returns true for every progress and leg index.
        return true;
    }

    @Override
    public BottomSheetDialog customArriveDialog(NavProgress progress, int legIndex) {
        // Returning null supplies no custom arrive dialog.
        return null;
    }

    /**
     * Changing the local night mode through AppCompatDelegate makes AppCompat recreate the
     * activity, which is why inTunnelMode goes through the saved state.
     */
    private void setupTunnelModeAndRecreateActivity(boolean setTunnelMode) {
        if (setTunnelMode) {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    @Override
    public void onApplyWindowInsets(WindowInsets windowInsets) {
        // WindowInsets exists only from API 20 (KITKAT_WATCH), so older devices skip the fitting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            navigationView.fitSystemWindow(windowInsets);
        }
    }

}
