/*
 * Hands a navigation configuration from a calling activity to the navigation screen through the
 * app's default shared preferences. startNavigation writes the routes, display flags, camera
 * limits, theme, map style and render mode in one editor batch, then starts either the regular or
 * a debug navigation activity. The initial camera position travels as an intent extra instead. The
 * package-level readers extractRoute and selectedPrimaryRoute let the started screen read the
 * stored routes back, and cleanUpPreferences removes part of the stored entries afterwards.
 * Writers and readers must agree on the key strings, which appear literally on each side.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.deubg.DebugTools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

/**
 * The {@link NavigationLauncher}
 * Stores the {@link NavLauncherConfig} in the default shared preferences and launches
 * {@link GarvevelNavActivity} (or the debug navigation activity in debug mode).
 *
 */
public class NavigationLauncher {

    /**
     * Start the navigation activity with the provided {@link NavLauncherConfig}
     *
     * @param activity activity context
     * @param config   config object
     */
    public static void startNavigation(Activity activity, NavLauncherConfig config) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // All store helpers share this one editor, so nothing becomes visible to readers until the
        // single apply below.
        SharedPreferences.Editor editor = prefs.edit();

        storeDirectionsRouteValue(config, editor);
        storeConfiguration(config, editor);
        storeNavigationCameraConfig(config, editor);
        storeThemePreferences(config, editor);
        storeNavigationMapStyle(config, editor);
        storeLocationLayerRenderMode(config, editor);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the activity started next can already read these values.
        editor.apply();

        Intent intent;
        // In debug mode the target is chosen by class name from DebugTools, so no compile-time
        // reference to the debug activity is needed here.
        if (DebugTools.isDebugModel(activity)) {
            intent = new Intent();
            intent.setClassName(activity, DebugTools.getDebugNavActivityPath());
        } else {
            intent = new Intent(activity, GarvevelNavActivity.class);
        }

        // The initial camera position goes on the intent rather than into preferences, and only
        // when the config has one.
        storeInitialMapPosition(config, intent);
        activity.startActivity(intent);
    }

    /**
     * Parses the routes_json array written by storeDirectionsRouteValue back into routes, in
     * stored order. If parsing fails at any entry, the exception is logged and the routes parsed
     * before it are returned, so the result may be empty but is never null.
     */
    static List<DirectionsRoute> extractRoute(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String routesJson = prefs.getString("routes_json", "");
        JSONArray  jsonArray = null;
        List<DirectionsRoute> directionsMapList = new ArrayList<>();
        try {
            jsonArray = new JSONArray(routesJson);
            for(int i = 0; i < jsonArray.length(); i++){
                DirectionsRoute route = DirectionsRoute.fromJson(jsonArray.getString(i));
                directionsMapList.add(route);
            }
        } catch (JSONException e) {
            Timber.e(e);
        }
        return directionsMapList;
    }

    /**
     * Reads the primary route written by storeDirectionsRouteValue; that entry is written only
     * when the config had a non-null route.
     */
    static DirectionsRoute selectedPrimaryRoute(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String routeJson = prefs.getString("selected_primary_route_json", "");
        return DirectionsRoute.fromJson(routeJson);
    }

    /**
     * Removes the route, simulation, render mode, theme, offline and map style entries; the camera
     * limits and display flags stay and are rewritten on every launch.
     */
    static void cleanUpPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .remove("routes_json")
                .remove("selected_primary_route_json")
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
    }

    /**
     * Writes nothing when the config has no primary route, so both route entries keep any earlier
     * value in that case.
     */
    private static void storeDirectionsRouteValue(NavLauncherConfig config, SharedPreferences.Editor editor) {
        DirectionsRoute route = config.route();
        if (route == null) {
            return;
        }
        if (config.routes() != null) {
            List<DirectionsRoute> directionsRoutes = config.routes();
            // An empty routes list gets the primary route appended to the config's own list, so
            // the stored array holds at least one route; an empty list becomes a one-element array
            // holding config.route().
            if (directionsRoutes.isEmpty()) {
                directionsRoutes.add(config.route());
            }
            JSONArray routesJson = new JSONArray();
            for (DirectionsRoute mapRoute : directionsRoutes) {
                routesJson.put(mapRoute.toJson());
            }
            editor.putString("routes_json", routesJson.toString());
        }
        // The primary route is stored separately even when routes() is null, so a launch with only
        // a route still has a selected route.
        editor.putString("selected_primary_route_json", config.route().toJson());
    }

    private static void storeConfiguration(NavLauncherConfig config, SharedPreferences.Editor editor) {
        editor.putBoolean("navigation_view_simulate_route", config.shouldSimulateRoute());
        editor.putBoolean("navigation_is_route_preview_model", config.isRoutePreviewModel());
        editor.putBoolean("navigation_show_speedometer", config.showSpeedometer());
        editor.putBoolean("navigation_use_sensor_location", config.useSensorLocation());
        editor.putBoolean("navigation_use_dark_mode_in_tunnel", config.darkModeInTunnel());
        editor.putBoolean("navigation_stop_detection", config.stopDetection());

        // A null drawable id is stored as 0, because putInt takes a primitive int and unboxing
        // null would throw a NullPointerException.
        Integer vehicleIcon = config.vehicleMarkerDrawable();
        if (vehicleIcon == null) {
            vehicleIcon = 0;
        }

        editor.putInt("navigation_vehicle_icon", vehicleIcon);
        editor.putBoolean("key_show_dissolved_route", config.dissolvedRouteEnabled());
        editor.putBoolean("key_show_arrive_dialog", config.shouldShowArriveDialog());
    }

    private static void storeThemePreferences(NavLauncherConfig config, SharedPreferences.Editor editor) {
        // The flag is true when at least one theme id is set; each id is then written only if
        // non-null, so a config with only a light theme leaves navigation_view_dark_theme
        // untouched.
        boolean themePreference = config.lightThemeResId() != null || config.darkThemeResId() != null;
        editor.putBoolean("navigation_view_theme_preference", themePreference);

        if (themePreference) {
            if (config.lightThemeResId() != null) {
                editor.putInt("navigation_view_light_theme", config.lightThemeResId());
            }
            if (config.darkThemeResId() != null) {
                editor.putInt("navigation_view_dark_theme", config.darkThemeResId());
            }
        }

        // The theme mode is written independently of the theme ids and is skipped when null,
        // keeping any previous value.
        if (config.themeMode() != null) {
            editor.putString("navigation_view_theme", config.themeMode());
        }
    }

    private static void storeNavigationCameraConfig(NavLauncherConfig config, SharedPreferences.Editor editor) {
        editor.putFloat("navigation_max_nav_camera_tilt_key", config.maxNavCameraTilt());
        editor.putFloat("navigation_min_nav_camera_tilt_key", config.minNavCameraTilt());
        editor.putFloat("navigation_max_nav_camera_zoom_key", config.maxNavCameraZoom());
        editor.putFloat("navigation_min_nav_camera_zoom_key", config.minNavCameraZoom());
    }

    private static void storeNavigationMapStyle(NavLauncherConfig config, SharedPreferences.Editor editor) {
        editor.putString("navigation_map_style", config.navigationMapStyle());
    }

    private static void storeInitialMapPosition(NavLauncherConfig config, Intent intent) {
        if (config.initialMapCameraPosition() != null) {
            intent.putExtra("navigation_view_initial_map_position", config.initialMapCameraPosition());
        }
    }

    private static void storeLocationLayerRenderMode(NavLauncherConfig config, SharedPreferences.Editor editor) {
        editor.putInt("navigation_location_layer_render_mode", config.locationLayerRenderMode());
    }
}
