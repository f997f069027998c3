/*
 * Immutable bundle of settings passed to NavigationView when navigation starts. It adds
 * alternative routes, the engine configuration, optional listeners and optional voice and location
 * sources to the shared screen options. AutoValue generates the class from the abstract getters
 * and the matching builder setters. builder() presets the primitive and theme options; the caller
 * then adds route, navConfig and any listeners, and build() checks that every property not marked
 * nullable has a value.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.maps.location.engine.LocationEngine;
import ai.garvevel.navigation.core.milestone.Milestone;
import ai.garvevel.navigation.core.milestone.MilestoneEventListener;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigator.ProgressChangeListener;
import ai.garvevel.navigation.ui.listeners.BannerInstructionsListener;
import ai.garvevel.navigation.ui.listeners.InstructionListListener;
import ai.garvevel.navigation.ui.listeners.NavigationListener;
import ai.garvevel.navigation.ui.listeners.RouteListener;
import ai.garvevel.navigation.ui.listeners.SpeechAnnouncementListener;
import ai.garvevel.navigation.ui.voice.SpeechPlayer;

import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings and listeners for {@link NavigationView#startNavigation(NavViewConfig)}. The generated
 * implementation is AutoValue_NavViewConfig; route and navConfig must be set, everything else has
 * a default from {@link #builder()} or may stay null.
 */
@AutoValue
public abstract class NavViewConfig extends NavUIConfig {

    /**
     * Alternative routes. builder() presets a new empty list on each call, so unlike the nullable
     * properties below this is never null; the generated setter refuses a null argument.
     */
    public abstract List<DirectionsRoute> routes();

    /**
     * Engine settings. No default is preset, so build() fails if navConfig was never set.
     */
    public abstract NavEngineConfig navConfig();

    /**
     * This and the listeners below are optional and left null by builder(), so code that reads
     * them has to check for null before calling them.
     */
    @Nullable
    public abstract RouteListener routeListener();

    @Nullable
    public abstract NavigationListener navigationListener();

    @Nullable
    public abstract ProgressChangeListener progressChangeListener();

    @Nullable
    public abstract MilestoneEventListener milestoneEventListener();

    /**
     * No preset here, so an unset milestone list stays null, unlike routes, which starts as an
     * empty list.
     */
    @Nullable
    public abstract List<Milestone> milestones();

    @Nullable
    public abstract BottomSheetBehavior.BottomSheetCallback bottomSheetCallback();

    @Nullable
    public abstract InstructionListListener instructionListListener();

    @Nullable
    public abstract SpeechAnnouncementListener speechAnnouncementListener();

    @Nullable
    public abstract BannerInstructionsListener bannerInstructionsListener();

    /**
     * Null when unset, like locationEngine below; builder() supplies no default player or engine.
     */
    @Nullable
    public abstract SpeechPlayer speechPlayer();

    @Nullable
    public abstract LocationEngine locationEngine();

    /**
     * A primitive, so build() needs a value; builder() presets false.
     */
    public abstract boolean isRoutePreviewModel();

    /**
     * A builder with the defaults of {@link NavLauncherConfig#builder(DirectionsRoute)}: no
     * alternative routes, no simulation, render mode 8, theme "system", way name chip shown, no
     * speedometer, dissolved route on, tilt 5-40, zoom 14.5-18, no dark mode in tunnels, arrive
     * dialog shown, not a route preview.
     */
    public static Builder builder() {
        // Each preset is only a starting value, and a later call to the same setter replaces it.
        // route, navConfig, both theme resource ids and the vehicle marker are not set here, so
        // route and navConfig still have to be supplied before build().
        return new AutoValue_NavViewConfig.Builder()
                .routes(new ArrayList<>())
                .shouldSimulateRoute(false)
                .waynameChipEnabled(true)
                .locationLayerRenderMode(8)
                .themeMode("system")
                .showSpeedometer(false)
                .dissolvedRouteEnabled(true)
                .maxNavCameraTilt(40f)
                .minNavCameraTilt(5f)
                .maxNavCameraZoom(18f)
                .minNavCameraZoom(14.5f)
                .darkModeInTunnel(false)
                .shouldShowArriveDialog(true)
                .isRoutePreviewModel(false);
    }

    /**
     * AutoValue pairs each setter with the getter of the same name and type, including the getters
     * inherited from NavUIConfig. Adding a property therefore needs both a getter and a setter, or
     * code generation fails.
     */
    @AutoValue.Builder
    public abstract static class Builder {

        /**
         * Required, because the inherited route() has no nullable mark and builder() gives it no
         * default.
         */
        public abstract Builder route(DirectionsRoute route);

        public abstract Builder lightThemeResId(@Nullable Integer lightThemeResId);

        public abstract Builder darkThemeResId(@Nullable Integer darkThemeResId);

        public abstract Builder themeMode(@Nullable String themeMode);

        public abstract Builder shouldSimulateRoute(boolean shouldSimulateRoute);

        public abstract Builder waynameChipEnabled(boolean waynameChipEnabled);

        public abstract Builder locationLayerRenderMode(int locationLayerRenderMode);

        public abstract Builder showSpeedometer(boolean showSpeedometer);

        public abstract Builder dissolvedRouteEnabled(boolean dissolvedRouteEnabled);

        public abstract Builder maxNavCameraTilt(float maxNavCameraTilt);

        public abstract Builder minNavCameraTilt(float minNavCameraTilt);

        public abstract Builder maxNavCameraZoom(float maxNavCameraZoom);

        public abstract Builder minNavCameraZoom(float minNavCameraZoom);

        public abstract Builder darkModeInTunnel(boolean darkModeInTunnel);

        public abstract Builder vehicleMarkerDrawable(@Nullable Integer vehicleMarkerDrawable);

        public abstract Builder shouldShowArriveDialog(boolean shouldShowArriveDialog);

        /**
         * Replaces the empty list preset by builder().
         */
        public abstract Builder routes(List<DirectionsRoute> routes);

        public abstract Builder navConfig(NavEngineConfig navConfig);

        public abstract Builder routeListener(@Nullable RouteListener routeListener);

        public abstract Builder navigationListener(@Nullable NavigationListener navigationListener);

        public abstract Builder progressChangeListener(@Nullable ProgressChangeListener progressChangeListener);

        public abstract Builder milestoneEventListener(@Nullable MilestoneEventListener milestoneEventListener);

        public abstract Builder milestones(@Nullable List<Milestone> milestones);

        public abstract Builder bottomSheetCallback(@Nullable BottomSheetBehavior.BottomSheetCallback bottomSheetCallback);

        public abstract Builder instructionListListener(@Nullable InstructionListListener instructionListListener);

        public abstract Builder speechAnnouncementListener(@Nullable SpeechAnnouncementListener speechAnnouncementListener);

        public abstract Builder bannerInstructionsListener(@Nullable BannerInstructionsListener bannerInstructionsListener);

        public abstract Builder speechPlayer(@Nullable SpeechPlayer speechPlayer);

        public abstract Builder locationEngine(@Nullable LocationEngine locationEngine);

        public abstract Builder isRoutePreviewModel(boolean isRoutePreviewModel);

        /**
         * Throws IllegalStateException naming any required property still unset, such as route or
         * navConfig.
         */
        public abstract NavViewConfig build();
    }
}
