package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;

import androidx.annotation.Nullable;

/**
 * Options shared by {@link NavLauncherConfig} and {@link NavViewConfig}: the route, theme, camera
 * limits and which parts of the navigation screen show.
 */
public abstract class NavUIConfig {

    public abstract DirectionsRoute route();

    @Nullable
    public abstract Integer lightThemeResId();

    @Nullable
    public abstract Integer darkThemeResId();

    /**
     * "light", "dark" or "system".
     */
    @Nullable
    public abstract String themeMode();

    public abstract boolean shouldSimulateRoute();

    public abstract boolean waynameChipEnabled();

    public abstract int locationLayerRenderMode();

    public abstract boolean showSpeedometer();

    public abstract boolean dissolvedRouteEnabled();

    public abstract float maxNavCameraTilt();

    public abstract float minNavCameraTilt();

    public abstract float maxNavCameraZoom();

    public abstract float minNavCameraZoom();

    public abstract boolean darkModeInTunnel();

    @Nullable
    public abstract Integer vehicleMarkerDrawable();

    public abstract boolean shouldShowArriveDialog();
}
