/*
 * Launches the debug navigation screens. Each launcher puts the routes into the shared RouteCache
 * and writes theme, map style and location render mode into the navigation_view_prefs preferences.
 * The CSV replay launcher also writes the simulate flag. The launcher then starts
 * DebugGarvevelNavActivity or CSVReplayNavigationActivity, with extras such as the initial camera
 * position. Caching and applying the editor both happen before startActivity, so routes and
 * preferences are in place when the screen opens. extractRoute and cleanUpPreferences read and
 * clear that same cache and preference file.
 */
package ai.garvevel.navigation.debug.utils;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.navigation.debug.ui.CSVReplayNavigationActivity;
import ai.garvevel.navigation.debug.ui.DebugGarvevelNavActivity;
import ai.garvevel.navigation.debug.ui.DebugNoticeDialog;
import ai.garvevel.navigation.ui.NavLauncherConfig;
import ai.garvevel.navigation.ui.RouteCache;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.List;

import org.json.JSONArray;

import timber.log.Timber;

public class DebugNavigationLauncher {

    /**
     * Style URL templates in which %s takes a base URL. Both arrays below are ordered bright,
     * satellite, dark.
     */
    private static final String TOMTOM_STYLE_BRIGHT = "%s/tt/style/1/style/22.2.1-9?map=2/basic_street-light";
    private static final String TOMTOM_STYLE_DARK = "%s/tt/style/1/style/22.2.1-9?map=2/basic_street-dark";
    private static final String TOMTOM_STYLE_SATELLITE = "%s/tt/style/1/style/22.2.1-9?map=2/basic_street-satellite";

    private final static String MAPTILER_STYLE_BRIGHT = "%s/maps/streets/style.json";
    private final static String MAPTILER_STYLE_SATELLITE = "%s/maps/hybrid/style.json";
    private final static String MAPTILER_STYLE_DARK = "%s/maps/dark/style.json";

    private static String[] mapStyle = new String[]{
            MAPTILER_STYLE_BRIGHT,
            MAPTILER_STYLE_SATELLITE,
            MAPTILER_STYLE_DARK
    };

    private static String[] tomMapStyle = new String[]{
            TOMTOM_STYLE_BRIGHT,
            TOMTOM_STYLE_SATELLITE,
            TOMTOM_STYLE_DARK
    };

    /**
     * Keys that startPlayDebugRouterWithJSonData reads from navigation_view_prefs.
     */
    private static String KEY_MAP_STYLE_INDEX = "key_map_style_index";

    private static String DEFAULT_MAP_TYPE_ID_KEY = "DEFAULT_MAP_TYPE_ID_KEY";

    /**
     * Builds a replay launch from the route JSON that NavDataManager holds for sessionID, with
     * enhanced reroute turned off. It passes the session name, a play-route flag and the import
     * flag to startPlayDebugRoute as extras.
     */
    public static void startPlayDebugRouterWithJSonData(Context context, String sessionID, boolean isExternalImport) {
        SharedPreferences navigationSp = context.getSharedPreferences("navigation_view_prefs", context.MODE_PRIVATE);

        int mapStyleIndex = navigationSp.getInt(KEY_MAP_STYLE_INDEX, 0);
        int default_map_type = navigationSp.getInt(DEFAULT_MAP_TYPE_ID_KEY, 0);
        // A stored map type of 0 counts as the TomTom map; 0 is also the value when nothing is
        // stored.
        boolean tomtomMap = default_map_type == 0;


        String routejson = NavDataManager.getRouteData(sessionID);
        DirectionsRoute route = DirectionsRoute.fromJson(routejson);

        NavLauncherConfig.Builder builder = NavLauncherConfig.builder(route);

        // This render mode reaches the preferences through storeLocationLayerRenderMode.
        builder.locationLayerRenderMode(8);
        builder.isEnhancedReroute(false);
        Bundle bundle = new Bundle();
        bundle.putString("key_debug_play_route_nav_name", sessionID);
        bundle.putBoolean("key_debug_play_route", true);
        bundle.putBoolean("key_debug_play_from_import", isExternalImport);
        startPlayDebugRoute(context, builder.build(), bundle);
    }

    /**
     * Caches the routes, stores theme, map style and render mode, then opens
     * DebugGarvevelNavActivity. The simulate-route flag is not written here, so whatever an
     * earlier launch stored stays in the preferences.
     */
    public static void startPlayDebugRoute(Context context, NavLauncherConfig options, Bundle bundle) {
        SharedPreferences preferences = context.getSharedPreferences("navigation_view_prefs", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Routes go through the in-memory cache rather than the intent; extractRoute later returns
        // the first of them.
        RouteCache.getInstance().setRoutes(options.routes(), options.route());

        storeThemePreferences(options, editor);
        storeNavigationMapStyle(options, editor);
        storeLocationLayerRenderMode(options, editor);

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the started activity sees the new values.
        editor.apply();

        Intent navigationViewActivity = new Intent(context, DebugGarvevelNavActivity.class);
        // A null bundle is replaced, so the intent always carries at least an empty set of extras.
        if (bundle == null) {
            bundle = new Bundle();
        }
        navigationViewActivity.putExtras(bundle);
        storeInitialMapPosition(options, navigationViewActivity);
        context.startActivity(navigationViewActivity);
    }

    /**
     * @param packageInfoPath path of the location CSV to replay
     * @param speedMultiplier replay speed multiplier
     */
    public static void startCSVReplay(Context context, NavLauncherConfig options, String packageInfoPath, double speedMultiplier) {
        SharedPreferences preferences = context.getSharedPreferences("navigation_view_prefs", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        RouteCache.getInstance().setRoutes(options.routes(), options.route());

        // Unlike startPlayDebugRoute, this writes the simulate-route flag and overwrites any value
        // an earlier launch left.
        storeConfiguration(options, editor);
        storeThemePreferences(options, editor);
        storeNavigationMapStyle(options, editor);
        storeLocationLayerRenderMode(options, editor);

        editor.apply();

        Intent intent = new Intent(context, CSVReplayNavigationActivity.class);
        // The CSV path and the speed multiplier travel as intent extras, not as preferences.
        intent.putExtra("ai.garvevel.navigation.debug.extra.LOCATION_CSV_PATH", packageInfoPath);
        intent.putExtra("ai.garvevel.navigation.debug.extra.REPLAY_SPEED", speedMultiplier);
        storeInitialMapPosition(options, intent);
        context.startActivity(intent);
    }

    /**
     * Returns the first cached route. It logs and returns null when the cache is null or empty, or
     * when reading it throws.
     */
    static DirectionsRoute extractRoute(Context context) {
        List<DirectionsRoute> routes = null;
        try {
            routes = RouteCache.getInstance().getRoutes();
            if (routes != null && !routes.isEmpty()) {
                return routes.get(0);
            }
        } catch (Exception ex) {
            Timber.e(ex, "Error reading from cache");
        }

        Timber.e("Failed to load routes from cache");
        return null;
    }

    /**
     * Removes the stored routes, simulate flag, render mode, theme entries and map style, plus the
     * offline map keys kept in the same preference file.
     */
    static void cleanUpPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("navigation_view_prefs", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KEY_ROUTES_JSON)
                .remove(KEY_SIMULATE_ROUTE)
                .remove(KEY_LOCATION_LAYER_RENDER_MODE)
                .remove(KEY_THEME_PREFERENCE)
                .remove(KEY_THEME_RES)
                .remove(KEY_LIGHT_THEME_RES)
                .remove(KEY_DARK_THEME_RES)
                .remove("offline_path_key")
                .remove("offline_version_key")
                .remove("offline_map_database_path_key")
                .remove("offline_map_style_url_key")
                .remove(KEY_MAP_STYLE)
                .apply();
    }

    /**
     * Preference keys in navigation_view_prefs, except KEY_INITIAL_MAP_POS, which names an intent
     * extra.
     */
    private static final String KEY_MAP_STYLE = "navigation_map_style";
    private static final String KEY_ROUTES_JSON = "routes_json";
    private static final String KEY_ROUTE_JSON = "selected_primary_route_json";
    private static final String KEY_SIMULATE_ROUTE = "navigation_view_simulate_route";
    private static final String KEY_LOCATION_LAYER_RENDER_MODE = "navigation_location_layer_render_mode";
    private static final String KEY_THEME_PREFERENCE = "navigation_view_theme_preference";
    private static final String KEY_THEME_RES = "navigation_view_theme";
    private static final String KEY_LIGHT_THEME_RES = "navigation_view_light_theme";
    private static final String KEY_DARK_THEME_RES = "navigation_view_dark_theme";
    private static final String KEY_INITIAL_MAP_POS = "navigation_view_initial_map_position";

    /**
     * Stores the primary route's JSON and, when a routes list exists, a JSON array holding each
     * route's JSON as a string. If the list is empty, the primary route is added to it first, so
     * the array is never empty. Example: with routes empty and primary route R, routes_json holds
     * a one-element array containing R's JSON string, and R's JSON also goes under the
     * selected-route key. A null primary route stores nothing.
     */
    private static void storeDirectionsRouteValue(NavLauncherConfig options, SharedPreferences.Editor editor) {
        if (options.route() == null) {
            return;
        }

        if (options.routes() != null) {
            List<DirectionsRoute> routes = options.routes();
            if (routes.isEmpty()) {
                routes.add(options.route());
            }
            JSONArray directionsArray = new JSONArray();
            for (DirectionsRoute route : routes) {
                directionsArray.put(route.toJson());
            }
            editor.putString(KEY_ROUTES_JSON, directionsArray.toString());
        }
        editor.putString(KEY_ROUTE_JSON, options.route().toJson());
    }

    private static void storeConfiguration(NavLauncherConfig options, SharedPreferences.Editor editor) {
        boolean simulateRoute = options.shouldSimulateRoute();
        editor.putBoolean(KEY_SIMULATE_ROUTE, simulateRoute);
    }

    /**
     * The theme-preference flag is true when either theme id is set. Each non-null id is written;
     * a null id leaves any earlier stored value in place. Example: light set and dark null gives
     * true, and only the light id is written. The theme mode string goes under KEY_THEME_RES when
     * it is non-null.
     */
    private static void storeThemePreferences(NavLauncherConfig options, SharedPreferences.Editor editor) {
        boolean usingSameThemeRes = options.lightThemeResId() != null || options.darkThemeResId() != null;
        editor.putBoolean(KEY_THEME_PREFERENCE, usingSameThemeRes);
        if (usingSameThemeRes) {
            Integer lightThemeResId = options.lightThemeResId();
            if (lightThemeResId != null) {
                editor.putInt(KEY_LIGHT_THEME_RES, lightThemeResId);
            }

            Integer darkThemeResId = options.darkThemeResId();
            if (darkThemeResId != null) {
                editor.putInt(KEY_DARK_THEME_RES, darkThemeResId);
            }
        }

        String themeMode = options.themeMode();
        if (themeMode != null) {
            editor.putString(KEY_THEME_RES, themeMode);
        }
    }

    private static void storeNavigationMapStyle(NavLauncherConfig options, SharedPreferences.Editor editor) {
        // A null style removes the key, since putString with null acts as remove.
        editor.putString(KEY_MAP_STYLE, options.navigationMapStyle());
    }

    private static void storeInitialMapPosition(NavLauncherConfig options, Intent intent) {
        // The camera position is added only when set; otherwise the intent carries no such extra.
        if (options.initialMapCameraPosition() != null) {
            intent.putExtra(KEY_INITIAL_MAP_POS, options.initialMapCameraPosition());
        }
    }

    private static void storeLocationLayerRenderMode(NavLauncherConfig options, SharedPreferences.Editor editor) {
        editor.putInt(KEY_LOCATION_LAYER_RENDER_MODE, options.locationLayerRenderMode());
    }

    /**
     * Shows the configuration dialog.
     *
     * @return the created dialog
     */
    public static DebugNoticeDialog showCheckConfigDialog(Context context, DialogInterface.OnDismissListener onDismissListener) {
        DebugNoticeDialog dialog = new DebugNoticeDialog(context);
        // The listener is attached before show() so that the dialog's dismissal reaches it.
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
        return dialog;
    }
}
