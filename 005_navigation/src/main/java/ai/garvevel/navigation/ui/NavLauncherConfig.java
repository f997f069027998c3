package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.maps.camera.CameraPosition;

import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * AutoValue generates the immutable implementation. Inherited properties such as route() and
 * shouldSimulateRoute() are set through the same Builder.
 */
@AutoValue
public abstract class NavLauncherConfig extends NavUIConfig {

    @Nullable
    public abstract String navigationMapStyle();

    /**
     * Persisted by NavigationLauncher under "navigation_is_route_preview_model".
     */
    public abstract boolean isRoutePreviewModel();

    /**
     * NavigationLauncher does not write this to preferences, so it is available only on the config
     * object.
     */
    public abstract boolean isEnhancedReroute();

    /**
     * Not nullable, so AutoValue rejects null at build(). builder() starts it as an empty list
     * that does not include the primary route.
     */
    public abstract List<DirectionsRoute> routes();

    /**
     * NavigationLauncher stores null as false.
     */
    @Nullable
    public abstract Boolean useSensorLocation();

    /**
     * Whether stop detection is enabled.
     * @return Boolean value indicating whether stop detection is enabled
     */
    public abstract boolean stopDetection();

    /**
     * Creates a new Builder instance for NavLauncherConfig.
     *
     * @apiNote Default values:
     * <ul>
     *   <li>Route list initialized as empty ArrayList</li>
     *   <li>shouldSimulateRoute: false</li>
     *   <li>locationRenderMode: 8</li>
     *   <li>themeMode: "system"</li>
     *   <li>waynameChipEnabled: true</li>
     *   <li>routePreviewMode: false</li>
     *   <li>showSpeedoMeter: false</li>
     *   <li>maxNavCameraTilt: 40f</li>
     *   <li>minNavCameraTilt: 5f</li>
     *   <li>maxNavCameraZoom: 18f</li>
     *   <li>minNavCameraZoom: 14.5f</li>
     *   <li>isEnhancedReroute: false</li>
     *   <li>useSensorLocation: false</li>
     *   <li>shouldShowDissolveRoute: true</li>
     *   <li>darkModeInTunnel: false</li>
     *   <li>shouldShowArriveDialog: true</li>
     *   <li>stopDetection: true</li>
     *   <li>lightThemeResId: null</li>
     *   <li>darkThemeResId: null</li>
     *   <li>vehicleMarkerDrawable: null</li>
     * </ul>
     *
     * @param route The route to navigate (required)
     * @return Builder instance with default values
     */
    public static NavLauncherConfig.Builder builder(DirectionsRoute route) {
        // routes is set to a fresh empty list, and route is kept separate rather than added to it.
        // Any required property not defaulted here must still be set, or AutoValue's build()
        // throws IllegalStateException.
        return (NavLauncherConfig.Builder) ((Builder)(new AutoValue_NavLauncherConfig.Builder()).routes(new ArrayList())).route(route).shouldSimulateRoute(false).locationLayerRenderMode(8).themeMode("system").waynameChipEnabled(true).isRoutePreviewModel(false).showSpeedometer(false).maxNavCameraTilt(40.0F).minNavCameraTilt(5.0F).maxNavCameraZoom(18.0F).minNavCameraZoom(14.5F).isEnhancedReroute(false).useSensorLocation(false).dissolvedRouteEnabled(true).darkModeInTunnel(false).shouldShowArriveDialog(true).stopDetection(true);
    }

    /**
     * Gets the initial camera position for the navigation map.
     *
     * @return The initial camera position, or null if none was set
     */
    @Nullable
    public abstract CameraPosition initialMapCameraPosition();

    /**
     * Source-retention annotation marking the supported theme modes for the navigation UI.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SupportedThemeMode {}

    /**
     * Source-retention annotation marking the supported render modes for the navigation location layer.
     * The render mode determines how the user's location is displayed on the map.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SupportedRenderMode {
    }

    /**
     * Each setter returns this builder for chaining. Calling a setter twice keeps the last value.
     */
    @AutoValue.Builder
    public abstract static class Builder {

        /**
         * The primary route. startNavigation logs and returns without launching when route() is
         * null.
         */
        public abstract Builder route(DirectionsRoute route);

        /**
         * Sets the navigation routes to be used.
         *
         * @param routes List of navigation routes
         */
        public abstract Builder routes(List<DirectionsRoute> routes);

        /**
         * Sets the resource ID of the light theme to be used for the navigation UI.
         *
         * @param resId Resource ID of the light theme
         */
        public abstract Builder lightThemeResId(Integer resId);

        /**
         * Sets the resource ID of the dark theme to be used for the navigation UI in dark mode.
         *
         * @param resId Resource ID of the dark theme
         */
        public abstract Builder darkThemeResId(Integer resId);

        /**
         * Sets the theme mode for the navigation UI.
         *
         * @param themeMode The theme mode to be used
         */
        public abstract Builder themeMode(@SupportedThemeMode String themeMode);

        /**
         * Sets the render mode for the navigation location layer.
         * The render mode determines how the user's current location is displayed on the map.
         *
         * @param mode The render mode to be used for the navigation location layer
         */
        public abstract Builder locationLayerRenderMode(@NavLauncherConfig.SupportedRenderMode int mode);

        /**
         * Sets the custom vehicle / mode icon drawable to be shown on the map instead
         * of the default vehicle icon.
         *
         * @param vehicleMarkerDrawable Drawable resource ID for the vehicle icon
         */
        public abstract Builder vehicleMarkerDrawable(Integer vehicleMarkerDrawable);

        /**
         * Sets whether the route should be simulated during navigation.
         *
         * @param simulateRoute true if route simulation should be enabled, false otherwise
         */
        public abstract Builder shouldSimulateRoute(boolean simulateRoute);

        /**
         * Sets whether the way name chip feature should be enabled or disabled.
         * Default is true.
         *
         * @param enabled true to enable way name chip, false to disable
         */
        public abstract Builder waynameChipEnabled(boolean enabled);

        /**
         * Carried in the launch Intent rather than preferences, so it applies only to that launch.
         */
        public abstract Builder initialMapCameraPosition(@Nullable CameraPosition initialMapCameraPosition);

        /**
         * A null style is still passed to putString, which removes the stored key.
         */
        public abstract Builder navigationMapStyle(String navigationMapStyle);

        public abstract Builder isRoutePreviewModel(boolean routePreviewModel);

        /**
         * Persisted by NavigationLauncher under "navigation_show_speedometer".
         */
        public abstract Builder showSpeedometer(boolean showSpeedoMeter);

        /**
         * Not persisted by NavigationLauncher.
         */
        public abstract Builder isEnhancedReroute(boolean enhancedReroute);

        /**
         * Sets the maximum tilt of the navigation camera.
         *
         * @param tilt the maximum tilt in degrees.
         */
        public abstract Builder maxNavCameraTilt(float tilt);

        /**
         * Sets the minimum tilt of the navigation camera.
         *
         * @param tilt the minimum tilt in degrees.
         */
        public abstract Builder minNavCameraTilt(float tilt);

        /**
         * Sets the maximum zoom of the navigation camera.
         *
         * @param zoom will set the max allowed zoom level of the map camera.
         */
        public abstract Builder maxNavCameraZoom(float zoom);

        /**
         * Sets the minimum zoom of the navigation camera.
         *
         * @param zoom will set the minimum allowed zoom level of the map camera.
         */
        public abstract Builder minNavCameraZoom(float zoom);

        /**
         * Enables or disables using sensor-based location information during navigation.
         *
         * @param useSensorLocation true to enable sensor-based location, false otherwise
         */
        public abstract Builder useSensorLocation(Boolean useSensorLocation);

        /**
         * Enables or disables stop detection.
         * @param enable Boolean value to enable/disable stop detection
         */
        public abstract Builder stopDetection(boolean enable);

        /**
         * <p>Sets whether the dissolved route feature should be enabled or disabled.</p>
         *
         * @param enabled true to enable dissolved route display, false to disable
         * @see Builder#darkModeInTunnel(boolean)
         */
        public abstract Builder dissolvedRouteEnabled(boolean enabled);

        /**
         * Enables or disables automatic dark mode when traveling through tunnels.
         *
         * @param enabled true to enable automatic dark mode in tunnels, false to disable
         */
        public abstract Builder darkModeInTunnel(boolean enabled);

        /**
         * Sets whether the arrive dialog should be shown after arriving at the destination.
         *
         * @param show true to show the arrive dialog at the destination, false to disable
         */
        public abstract Builder shouldShowArriveDialog(boolean show);

        /**
         * Fails if a required property was never set, including any not given a default by
         * builder().
         */
        public abstract NavLauncherConfig build();

    }
}
