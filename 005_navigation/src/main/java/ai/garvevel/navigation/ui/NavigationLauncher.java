package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.deubg.DebugTools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.List;

import timber.log.Timber;

public class NavigationLauncher {

    /**
     * Starts the navigation UI using the provided configuration.
     *
     * <p>This method persists the navigation configuration values to
     * {@link android.content.SharedPreferences} so that {@link GarvevelNavActivity} can
     * read them.</p>
     *
     * <h3>Persisted configuration keys</h3>
     * <ul>
     *   <li><b>simulateRoute</b>: {@code "navigation_view_simulate_route"}</li>
     *   <li><b>showSpeedometer</b>: {@code "navigation_show_speedometer"}</li>
     *   <li><b>isRoutePreviewModel</b>: {@code "navigation_is_route_preview_model"}</li>
     *   <li><b>useSensorLocation</b>: {@code "navigation_use_sensor_location"}</li>
     *   <li><b>darkModeInTunnel</b>: {@code "navigation_use_dark_mode_in_tunnel"}</li>
     *   <li><b>stopDetection</b>: {@code "navigation_stop_detection"}</li>
     *   <li><b>locationLayerRenderMode</b>: {@code "navigation_location_layer_render_mode"}</li>
     *   <li><b>vehicleIcon</b>: {@code "navigation_vehicle_icon"}</li>
     *   <li><b>shouldShowDissolveRoute</b>: {@code "key_show_dissolved_route"}</li>
     *   <li><b>shouldShowArriveDialog</b>: {@code "key_show_arrive_dialog"}</li>
     *   <li><b>maxNavCameraTilt</b>: {@code "navigation_max_nav_camera_tilt_key"}</li>
     *   <li><b>minNavCameraTilt</b>: {@code "navigation_min_nav_camera_tilt_key"}</li>
     *   <li><b>maxNavCameraZoom</b>: {@code "navigation_max_nav_camera_zoom_key"}</li>
     *   <li><b>minNavCameraZoom</b>: {@code "navigation_min_nav_camera_zoom_key"}</li>
     *   <li><b>themeMode</b>: {@code "navigation_view_theme"}</li>
     *   <li><b>lightThemeResId / darkThemeResId</b>: {@code "navigation_view_light_theme"} / {@code "navigation_view_dark_theme"}</li>
     *   <li><b>navigationMapStyle</b>: {@code "navigation_map_style"}</li>
     * </ul>
     *
     * <p><b>Initial map camera:</b> If {@link NavLauncherConfig#initialMapCameraPosition()} is not null,
     * it is placed into the {@link android.content.Intent} extras using the key
     * {@code "navigation_view_initial_map_position"}.</p>
     *
     * <p>If the config is invalid (null config or null primary route), the method logs an error and
     * returns without modifying the shared preferences or launching the Activity.</p>
     *
     * @param context Activity context to start the navigation activity and write preferences
     * @param navConfig Configuration object containing navigation UI options
     */
    public static void startNavigation(@NonNull Activity context, @NonNull NavLauncherConfig navConfig) {
        // Validate input parameters
        if (navConfig == null || navConfig.route() == null) {
            Timber.e("Cannot start navigation: config or route is null");
            return;
        }

        // Store routes in the global cache
        RouteCache.getInstance().setRoutes(navConfig.routes(), navConfig.route());

        // Uses the same file name and mode as clearNavigationPreferences, so both act on the same
        // keys.
        SharedPreferences prefs = context.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
        // One editor batches every write. apply() updates the in-memory values at once and writes
        // to disk asynchronously.
        SharedPreferences.Editor editor = prefs.edit();

        // Store simulation flag
        editor.putBoolean("navigation_view_simulate_route", navConfig.shouldSimulateRoute());
        editor.putBoolean("navigation_is_route_preview_model", navConfig.isRoutePreviewModel());
        editor.putBoolean("navigation_show_speedometer", navConfig.showSpeedometer());
        // A null useSensorLocation is stored as false.
        editor.putBoolean("navigation_use_sensor_location", Boolean.TRUE.equals(navConfig.useSensorLocation()));
        editor.putBoolean("navigation_use_dark_mode_in_tunnel", navConfig.darkModeInTunnel());
        editor.putBoolean("navigation_stop_detection", navConfig.stopDetection());


        // Store vehicle icon
        editor.putInt("navigation_vehicle_icon", navConfig.vehicleMarkerDrawable() != null ? navConfig.vehicleMarkerDrawable() : 0);

        // Store dissolved route flag
        editor.putBoolean("key_show_dissolved_route", navConfig.dissolvedRouteEnabled());

        // Store arrive dialog flag
        editor.putBoolean("key_show_arrive_dialog", navConfig.shouldShowArriveDialog());

        // Store max/min nav camera tilt
        editor.putFloat("navigation_max_nav_camera_tilt_key", navConfig.maxNavCameraTilt());
        editor.putFloat("navigation_min_nav_camera_tilt_key", navConfig.minNavCameraTilt());

        // Store max/min nav camera zoom
        editor.putFloat("navigation_max_nav_camera_zoom_key", navConfig.maxNavCameraZoom());
        editor.putFloat("navigation_min_nav_camera_zoom_key", navConfig.minNavCameraZoom());

        // Store theme resource IDs if provided
        boolean hasCustomTheme = navConfig.lightThemeResId() != null || navConfig.darkThemeResId() != null;
        // Records whether either theme id was given. Only ids that were given are written, so an
        // id from an earlier launch stays until cleared.
        editor.putBoolean("navigation_view_theme_preference", hasCustomTheme);

        if (hasCustomTheme) {
            if (navConfig.lightThemeResId() != null) {
                editor.putInt("navigation_view_light_theme", navConfig.lightThemeResId());
            }
            if (navConfig.darkThemeResId() != null) {
                editor.putInt("navigation_view_dark_theme", navConfig.darkThemeResId());
            }
        }

        // Store theme mode if provided
        if (navConfig.themeMode() != null) {
            // A null theme mode leaves any earlier stored value in place.
            editor.putString("navigation_view_theme", navConfig.themeMode());
        }
        // Unlike the theme mode, a null style removes the key, so an earlier style cannot carry
        // over.
        editor.putString("navigation_map_style", navConfig.navigationMapStyle());


        // Store location layer render mode
        editor.putInt("navigation_location_layer_render_mode", navConfig.locationLayerRenderMode());

        // Persist all configuration changes
        editor.apply();

        // Start the navigation activity with intent extras. In debug mode the debug navigation
        // activity is started instead, named by its class path.
        Intent intent;
        if (DebugTools.isDebugModel(context)) {
            intent = new Intent();
            intent.setClassName(context, DebugTools.getDebugNavActivityPath());
        } else {
            intent = new Intent(context, GarvevelNavActivity.class);
        }

        // Add initial camera position to intent if specified
        if (navConfig.initialMapCameraPosition() != null) {
            // Not persisted, so it has no effect on later launches.
            intent.putExtra("navigation_view_initial_map_position", navConfig.initialMapCameraPosition());
        }

        // Launch the activity
        context.startActivity(intent);
    }

    /**
     * The routes handed over by the last startNavigation, as a new list the caller may add to;
     * empty when none were given.
     */
    static List<DirectionsRoute> extractRoute(Context context) {
        return RouteCache.getInstance().getRoutes();
    }

    /**
     * The primary route handed over by the last startNavigation, or null.
     */
    static DirectionsRoute selectedPrimaryRoute(Context context) {
        return RouteCache.getInstance().getPrimaryRoute();
    }

    /**
     * Removes only some of the keys startNavigation writes. Speedometer, tilt, zoom, sensor,
     * tunnel, stop detection, vehicle icon, dissolved route, arrive dialog and preview values stay
     * until overwritten. It also removes offline keys that startNavigation never writes.
     */
    public static void clearNavigationPreferences(GarvevelNavActivity activity) {
        try {
            // Runs before the preference edit, so if it throws, no keys are removed.
            RouteCache.getInstance().clear();
            SharedPreferences prefs = activity.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
            prefs.edit()
                    .remove("navigation_view_simulate_route")
                    .remove("navigation_location_layer_render_mode")
                    .remove("navigation_view_theme_preference")
                    .remove("navigation_view_theme")
                    .remove("navigation_view_light_theme")
                    .remove("navigation_view_dark_theme")
                    .remove("offline_path_key")
                    .remove("offline_version_key")
                    .remove("offline_map_database_path_key")
                    .remove("offline_map_style_url_key")
                    .remove("navigation_map_style")
                    .apply();
        } catch (Exception e) {
            // Exceptions are logged and not rethrown to the caller.
            Timber.e(e,"Error cleaning up preferences");
        }
    }

}
