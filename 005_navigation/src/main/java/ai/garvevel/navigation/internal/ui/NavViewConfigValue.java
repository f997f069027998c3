/*
 * Holds one fixed set of navigation view settings and exposes each through the NavViewConfig
 * accessor it overrides. The settings cover route data, theme choices, camera tilt and zoom
 * limits, display toggles, engine configuration, and the listeners and services to connect. All
 * thirty fields are final and set once by the constructor. equals, hashCode and toString each walk
 * those fields in the same declaration order. Equality is by value against any NavViewConfig, read
 * through its accessors.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.maps.location.engine.LocationEngine;
import ai.garvevel.navigation.core.milestone.MilestoneEventListener;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigator.ProgressChangeListener;
import ai.garvevel.navigation.ui.NavViewConfig;
import ai.garvevel.navigation.ui.listeners.BannerInstructionsListener;
import ai.garvevel.navigation.ui.listeners.InstructionListListener;
import ai.garvevel.navigation.ui.listeners.NavigationListener;
import ai.garvevel.navigation.ui.listeners.RouteListener;
import ai.garvevel.navigation.ui.listeners.SpeechAnnouncementListener;
import ai.garvevel.navigation.ui.voice.SpeechPlayer;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

/**
 * Immutable value implementation of {@link NavViewConfig}.
 */
public final class NavViewConfigValue extends NavViewConfig {
    /**
     * Required: equals and hashCode call methods on it without a null check, so a null route
     * throws NullPointerException there.
     */
    public final DirectionsRoute route;
    /**
     * Nullable theme resource ids; in equals and hashCode, null is treated as a value of its own.
     */
    public final Integer lightThemeResId;
    public final Integer darkThemeResId;
    /**
     * Nullable; compared with String.equals, so two modes that differ only in case do not match.
     */
    public final String themeMode;
    public final boolean shouldSimulateRoute;
    public final boolean waynameChipEnabled;
    /**
     * A plain int, compared with == and mixed into the hash unchanged.
     */
    public final int locationLayerRenderMode;
    public final boolean showSpeedometer;
    public final boolean dissolvedRouteEnabled;
    /**
     * Tilt and zoom bounds are stored exactly as given; equals compares them by bit pattern, not
     * with ==.
     */
    public final float maxNavCameraTilt;
    public final float minNavCameraTilt;
    public final float maxNavCameraZoom;
    public final float minNavCameraZoom;
    public final boolean darkModeInTunnel;
    /**
     * Nullable boxed drawable id, compared with equals rather than ==, so two distinct Integer
     * objects holding the same value still match.
     */
    public final Integer vehicleMarkerDrawable;
    public final boolean shouldShowArriveDialog;
    /**
     * Raw list with no element type; it must be non-null because equals and hashCode dereference
     * it directly.
     */
    public final List routes;
    /**
     * Also dereferenced without a null check in equals and hashCode, so it must be non-null.
     */
    public final NavEngineConfig navConfig;
    /**
     * This field and the listeners, callback, speech player and location engine below it may be
     * null; a null compares equal only to another null.
     */
    public final RouteListener routeListener;
    public final NavigationListener navigationListener;
    public final ProgressChangeListener progressChangeListener;
    public final MilestoneEventListener milestoneEventListener;
    /**
     * Unlike routes, this list may be null.
     */
    public final List milestones;
    public final BottomSheetBehavior.BottomSheetCallback bottomSheetCallback;
    public final InstructionListListener instructionListListener;
    public final SpeechAnnouncementListener speechAnnouncementListener;
    public final BannerInstructionsListener bannerInstructionsListener;
    public final SpeechPlayer speechPlayer;
    public final LocationEngine locationEngine;
    /**
     * The last of the thirty fields; every method below handles them in this declaration order.
     */
    public final boolean isRoutePreviewModel;

    /**
     * Assigns each argument to the field of the same name, with no validation and no copying. The
     * two lists stay the caller's references, so later changes to them show through routes() and
     * milestones() and alter the equals and hashCode results.
     */
    public NavViewConfigValue(DirectionsRoute route, Integer lightThemeResId, Integer darkThemeResId,
            String themeMode, boolean shouldSimulateRoute, boolean waynameChipEnabled, int locationLayerRenderMode,
            boolean showSpeedometer, boolean dissolvedRouteEnabled, float maxNavCameraTilt, float minNavCameraTilt,
            float maxNavCameraZoom, float minNavCameraZoom, boolean darkModeInTunnel, Integer vehicleMarkerDrawable,
            boolean shouldShowArriveDialog, List routes, NavEngineConfig navConfig, RouteListener routeListener,
            NavigationListener navigationListener, ProgressChangeListener progressChangeListener,
            MilestoneEventListener milestoneEventListener, List milestones,
            BottomSheetBehavior.BottomSheetCallback bottomSheetCallback,
            InstructionListListener instructionListListener,
            SpeechAnnouncementListener speechAnnouncementListener,
            BannerInstructionsListener bannerInstructionsListener, SpeechPlayer speechPlayer,
            LocationEngine locationEngine, boolean isRoutePreviewModel) {
        this.route = route;
        this.lightThemeResId = lightThemeResId;
        this.darkThemeResId = darkThemeResId;
        this.themeMode = themeMode;
        this.shouldSimulateRoute = shouldSimulateRoute;
        this.waynameChipEnabled = waynameChipEnabled;
        this.locationLayerRenderMode = locationLayerRenderMode;
        this.showSpeedometer = showSpeedometer;
        this.dissolvedRouteEnabled = dissolvedRouteEnabled;
        this.maxNavCameraTilt = maxNavCameraTilt;
        this.minNavCameraTilt = minNavCameraTilt;
        this.maxNavCameraZoom = maxNavCameraZoom;
        this.minNavCameraZoom = minNavCameraZoom;
        this.darkModeInTunnel = darkModeInTunnel;
        this.vehicleMarkerDrawable = vehicleMarkerDrawable;
        this.shouldShowArriveDialog = shouldShowArriveDialog;
        this.routes = routes;
        this.navConfig = navConfig;
        this.routeListener = routeListener;
        this.navigationListener = navigationListener;
        this.progressChangeListener = progressChangeListener;
        this.milestoneEventListener = milestoneEventListener;
        this.milestones = milestones;
        this.bottomSheetCallback = bottomSheetCallback;
        this.instructionListListener = instructionListListener;
        this.speechAnnouncementListener = speechAnnouncementListener;
        this.bannerInstructionsListener = bannerInstructionsListener;
        this.speechPlayer = speechPlayer;
        this.locationEngine = locationEngine;
        this.isRoutePreviewModel = isRoutePreviewModel;
    }

    /**
     * The accessors return the stored values or references directly; none of them allocates or
     * copies.
     */
    @Override
    public final DirectionsRoute route() {
        return route;
    }

    @Override
    public final Integer lightThemeResId() {
        return lightThemeResId;
    }

    @Override
    public final Integer darkThemeResId() {
        return darkThemeResId;
    }

    @Override
    public final String themeMode() {
        return themeMode;
    }

    @Override
    public final boolean shouldSimulateRoute() {
        return shouldSimulateRoute;
    }

    @Override
    public final boolean waynameChipEnabled() {
        return waynameChipEnabled;
    }

    @Override
    public final int locationLayerRenderMode() {
        return locationLayerRenderMode;
    }

    @Override
    public final boolean showSpeedometer() {
        return showSpeedometer;
    }

    @Override
    public final boolean dissolvedRouteEnabled() {
        return dissolvedRouteEnabled;
    }

    @Override
    public final float maxNavCameraTilt() {
        return maxNavCameraTilt;
    }

    @Override
    public final float minNavCameraTilt() {
        return minNavCameraTilt;
    }

    @Override
    public final float maxNavCameraZoom() {
        return maxNavCameraZoom;
    }

    @Override
    public final float minNavCameraZoom() {
        return minNavCameraZoom;
    }

    @Override
    public final boolean darkModeInTunnel() {
        return darkModeInTunnel;
    }

    @Override
    public final Integer vehicleMarkerDrawable() {
        return vehicleMarkerDrawable;
    }

    @Override
    public final boolean shouldShowArriveDialog() {
        return shouldShowArriveDialog;
    }

    /**
     * Returns the very list reference given to the constructor.
     */
    @Override
    public final List routes() {
        return routes;
    }

    @Override
    public final NavEngineConfig navConfig() {
        return navConfig;
    }

    @Override
    public final RouteListener routeListener() {
        return routeListener;
    }

    @Override
    public final NavigationListener navigationListener() {
        return navigationListener;
    }

    @Override
    public final ProgressChangeListener progressChangeListener() {
        return progressChangeListener;
    }

    @Override
    public final MilestoneEventListener milestoneEventListener() {
        return milestoneEventListener;
    }

    @Override
    public final List milestones() {
        return milestones;
    }

    @Override
    public final BottomSheetBehavior.BottomSheetCallback bottomSheetCallback() {
        return bottomSheetCallback;
    }

    @Override
    public final InstructionListListener instructionListListener() {
        return instructionListListener;
    }

    @Override
    public final SpeechAnnouncementListener speechAnnouncementListener() {
        return speechAnnouncementListener;
    }

    @Override
    public final BannerInstructionsListener bannerInstructionsListener() {
        return bannerInstructionsListener;
    }

    @Override
    public final SpeechPlayer speechPlayer() {
        return speechPlayer;
    }

    @Override
    public final LocationEngine locationEngine() {
        return locationEngine;
    }

    @Override
    public final boolean isRoutePreviewModel() {
        return isRoutePreviewModel;
    }

    /**
     * The text starts with the NavViewConfig name rather than this class's name. String
     * concatenation prints any null field as the word null.
     */
    @Override
    public final String toString() {
        return "NavViewConfig{route=" + route
                + ", lightThemeResId=" + lightThemeResId
                + ", darkThemeResId=" + darkThemeResId
                + ", themeMode=" + themeMode
                + ", shouldSimulateRoute=" + shouldSimulateRoute
                + ", waynameChipEnabled=" + waynameChipEnabled
                + ", locationLayerRenderMode=" + locationLayerRenderMode
                + ", showSpeedometer=" + showSpeedometer
                + ", dissolvedRouteEnabled=" + dissolvedRouteEnabled
                + ", maxNavCameraTilt=" + maxNavCameraTilt
                + ", minNavCameraTilt=" + minNavCameraTilt
                + ", maxNavCameraZoom=" + maxNavCameraZoom
                + ", minNavCameraZoom=" + minNavCameraZoom
                + ", darkModeInTunnel=" + darkModeInTunnel
                + ", vehicleMarkerDrawable=" + vehicleMarkerDrawable
                + ", shouldShowArriveDialog=" + shouldShowArriveDialog
                + ", routes=" + routes
                + ", navConfig=" + navConfig
                + ", routeListener=" + routeListener
                + ", navigationListener=" + navigationListener
                + ", progressChangeListener=" + progressChangeListener
                + ", milestoneEventListener=" + milestoneEventListener
                + ", milestones=" + milestones
                + ", bottomSheetCallback=" + bottomSheetCallback
                + ", instructionListListener=" + instructionListListener
                + ", speechAnnouncementListener=" + speechAnnouncementListener
                + ", bannerInstructionsListener=" + bannerInstructionsListener
                + ", speechPlayer=" + speechPlayer
                + ", locationEngine=" + locationEngine
                + ", isRoutePreviewModel=" + isRoutePreviewModel
                + "}";
    }

    /**
     * Accepts any NavViewConfig, not only this class, and reads the other side through its
     * accessors. Fields are compared in declaration order, and the && chain stops at the first
     * mismatch.
     */
    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // instanceof is false for null, so a null argument falls through to the final return
        // false.
        if (o instanceof NavViewConfig) {
            NavViewConfig that = (NavViewConfig) o;
            // route, routes and navConfig use equals directly. The nullable fields use the
            // null-check pattern, so two nulls match and null never matches a value. The floats
            // are compared through floatToIntBits, so NaN equals NaN while 0.0f and -0.0f differ,
            // as with Float.equals.
            return route.equals(that.route())
                    && (lightThemeResId == null ? that.lightThemeResId() == null
                    : lightThemeResId.equals(that.lightThemeResId()))
                    && (darkThemeResId == null ? that.darkThemeResId() == null
                    : darkThemeResId.equals(that.darkThemeResId()))
                    && (themeMode == null ? that.themeMode() == null : themeMode.equals(that.themeMode()))
                    && shouldSimulateRoute == that.shouldSimulateRoute()
                    && waynameChipEnabled == that.waynameChipEnabled()
                    && locationLayerRenderMode == that.locationLayerRenderMode()
                    && showSpeedometer == that.showSpeedometer()
                    && dissolvedRouteEnabled == that.dissolvedRouteEnabled()
                    && Float.floatToIntBits(maxNavCameraTilt) == Float.floatToIntBits(that.maxNavCameraTilt())
                    && Float.floatToIntBits(minNavCameraTilt) == Float.floatToIntBits(that.minNavCameraTilt())
                    && Float.floatToIntBits(maxNavCameraZoom) == Float.floatToIntBits(that.maxNavCameraZoom())
                    && Float.floatToIntBits(minNavCameraZoom) == Float.floatToIntBits(that.minNavCameraZoom())
                    && darkModeInTunnel == that.darkModeInTunnel()
                    && (vehicleMarkerDrawable == null ? that.vehicleMarkerDrawable() == null
                    : vehicleMarkerDrawable.equals(that.vehicleMarkerDrawable()))
                    && shouldShowArriveDialog == that.shouldShowArriveDialog()
                    && routes.equals(that.routes())
                    && navConfig.equals(that.navConfig())
                    && (routeListener == null ? that.routeListener() == null
                    : routeListener.equals(that.routeListener()))
                    && (navigationListener == null ? that.navigationListener() == null
                    : navigationListener.equals(that.navigationListener()))
                    && (progressChangeListener == null ? that.progressChangeListener() == null
                    : progressChangeListener.equals(that.progressChangeListener()))
                    && (milestoneEventListener == null ? that.milestoneEventListener() == null
                    : milestoneEventListener.equals(that.milestoneEventListener()))
                    && (milestones == null ? that.milestones() == null : milestones.equals(that.milestones()))
                    && (bottomSheetCallback == null ? that.bottomSheetCallback() == null
                    : bottomSheetCallback.equals(that.bottomSheetCallback()))
                    && (instructionListListener == null ? that.instructionListListener() == null
                    : instructionListListener.equals(that.instructionListListener()))
                    && (speechAnnouncementListener == null ? that.speechAnnouncementListener() == null
                    : speechAnnouncementListener.equals(that.speechAnnouncementListener()))
                    && (bannerInstructionsListener == null ? that.bannerInstructionsListener() == null
                    : bannerInstructionsListener.equals(that.bannerInstructionsListener()))
                    && (speechPlayer == null ? that.speechPlayer() == null : speechPlayer.equals(that.speechPlayer()))
                    && (locationEngine == null ? that.locationEngine() == null
                    : locationEngine.equals(that.locationEngine()))
                    && isRoutePreviewModel == that.isRoutePreviewModel();
        }
        // Reached for null and for any object that is not a NavViewConfig.
        return false;
    }

    /**
     * Must agree with equals: the same thirty fields feed the hash in the same order, so equal
     * configurations give equal hashes.
     */
    @Override
    public final int hashCode() {
        // Each step multiplies by 1000003 and XORs in one field's hash, so the same values sitting
        // in different fields give different results; int overflow wraps silently.
        int h = 1;
        // Worked start: 1 times 1000003 is 1000003, and if route.hashCode() were 5, the XOR below
        // gives 1000006.
        h *= 1000003;
        h ^= route.hashCode();
        h *= 1000003;
        // A null field contributes 0.
        h ^= (lightThemeResId == null) ? 0 : lightThemeResId.hashCode();
        h *= 1000003;
        h ^= (darkThemeResId == null) ? 0 : darkThemeResId.hashCode();
        h *= 1000003;
        h ^= (themeMode == null) ? 0 : themeMode.hashCode();
        h *= 1000003;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        h ^= shouldSimulateRoute ? 1231 : 1237;
        h *= 1000003;
        h ^= waynameChipEnabled ? 1231 : 1237;
        h *= 1000003;
        // The int render mode is XORed in as is.
        h ^= locationLayerRenderMode;
        h *= 1000003;
        h ^= showSpeedometer ? 1231 : 1237;
        h *= 1000003;
        h ^= dissolvedRouteEnabled ? 1231 : 1237;
        h *= 1000003;
        // Using bit patterns keeps the hash consistent with the bit-pattern comparison in equals.
        h ^= Float.floatToIntBits(maxNavCameraTilt);
        h *= 1000003;
        h ^= Float.floatToIntBits(minNavCameraTilt);
        h *= 1000003;
        h ^= Float.floatToIntBits(maxNavCameraZoom);
        h *= 1000003;
        h ^= Float.floatToIntBits(minNavCameraZoom);
        h *= 1000003;
        h ^= darkModeInTunnel ? 1231 : 1237;
        h *= 1000003;
        h ^= (vehicleMarkerDrawable == null) ? 0 : vehicleMarkerDrawable.hashCode();
        h *= 1000003;
        h ^= shouldShowArriveDialog ? 1231 : 1237;
        h *= 1000003;
        // Called without a null check, as in equals, so a null list throws here.
        h ^= routes.hashCode();
        h *= 1000003;
        // navConfig is the last field hashed without a null guard; every field after it allows
        // null.
        h ^= navConfig.hashCode();
        h *= 1000003;
        h ^= (routeListener == null) ? 0 : routeListener.hashCode();
        h *= 1000003;
        h ^= (navigationListener == null) ? 0 : navigationListener.hashCode();
        h *= 1000003;
        h ^= (progressChangeListener == null) ? 0 : progressChangeListener.hashCode();
        h *= 1000003;
        h ^= (milestoneEventListener == null) ? 0 : milestoneEventListener.hashCode();
        h *= 1000003;
        h ^= (milestones == null) ? 0 : milestones.hashCode();
        h *= 1000003;
        h ^= (bottomSheetCallback == null) ? 0 : bottomSheetCallback.hashCode();
        h *= 1000003;
        h ^= (instructionListListener == null) ? 0 : instructionListListener.hashCode();
        h *= 1000003;
        h ^= (speechAnnouncementListener == null) ? 0 : speechAnnouncementListener.hashCode();
        h *= 1000003;
        h ^= (bannerInstructionsListener == null) ? 0 : bannerInstructionsListener.hashCode();
        h *= 1000003;
        h ^= (speechPlayer == null) ? 0 : speechPlayer.hashCode();
        h *= 1000003;
        h ^= (locationEngine == null) ? 0 : locationEngine.hashCode();
        h *= 1000003;
        // This is the last field, and the result may be any int, including a negative one.
        h ^= isRoutePreviewModel ? 1231 : 1237;
        return h;
    }
}
