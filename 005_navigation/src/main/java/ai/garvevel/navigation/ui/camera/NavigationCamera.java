package ai.garvevel.navigation.ui.camera;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.camera.CameraPosition;
import ai.garvevel.maps.camera.CameraUpdateFactory;
import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.maps.geometry.LatLngBounds;
import ai.garvevel.maps.location.LocationComponent;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigation.camera.RouteInformation;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.internal.ui.CameraAnimationCallback;
import ai.garvevel.navigation.internal.ui.CameraProgressListener;
import ai.garvevel.navigation.internal.ui.CameraTrackingListener;
import ai.garvevel.navigation.internal.ui.CameraTransitionListener;
import ai.garvevel.navigation.internal.ui.NavigationCameraController;

import android.location.Location;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The navigation camera: follows the puck in a tracking mode (GPS: turned to the heading, NORTH:
 * north up) with zoom and tilt from the navigation's camera engine, or stays free (NONE), e.g. in
 * route overview.
 */
public class NavigationCamera {

    public static final int NAVIGATION_TRACKING_MODE_GPS = 0;
    public static final int NAVIGATION_TRACKING_MODE_NORTH = 1;
    public static final int NAVIGATION_TRACKING_MODE_NONE = 2;

    /**
     * Camera modes of the location component.
     */
    static final int CAMERA_MODE_NONE = 8;
    static final int CAMERA_MODE_TRACKING_GPS = 34;
    static final int CAMERA_MODE_TRACKING_GPS_NORTH = 36;

    public final GarvevelMap map;
    public final LocationComponent locationComponent;
    @Nullable
    public GarvevelNav navigation;
    @Nullable
    public NavProgress navProgress;
    @Nullable
    public RouteInformation routeInformation;
    public boolean transitioning;
    public boolean instantUpdate;
    public boolean isAnimating;
    public final List<OnTrackingModeTransitionListener> trackingModeTransitionListeners = new CopyOnWriteArrayList<>();

    private int trackingMode = NAVIGATION_TRACKING_MODE_GPS;
    @Nullable
    private DirectionsRoute route;
    private final CameraProgressListener progressListener = new CameraProgressListener(this);
    private final CameraTrackingListener trackingListener = new CameraTrackingListener(this);
    private final CameraTransitionListener transitionListener = new CameraTransitionListener(this);

    public NavigationCamera(GarvevelMap map, LocationComponent locationComponent) {
        this.map = map;
        this.locationComponent = locationComponent;
        locationComponent.addOnCameraTrackingChangedListener(trackingListener);
    }

    /**
     * Follows the navigation's progress from now on (zoom and tilt come from its camera engine).
     */
    public void addProgressChangeListener(GarvevelNav navigation) {
        this.navigation = navigation;
        navigation.addProgressChangeListener(progressListener);
    }

    /**
     * Starts following the route: the camera goes to its start and tracks the puck.
     */
    public void start(@Nullable DirectionsRoute route) {
        this.route = route;
        if (route != null && route.geometry() != null) {
            List<Point> points = LineString.fromPolyline(route.geometry(), route.precision()).coordinates();
            if (!points.isEmpty()) {
                Point origin = points.get(0);
                CameraPosition current = map.getCameraPosition();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                        new LatLng(origin.latitude(), origin.longitude()), Math.max(current.zoom, 15), current.tilt, current.bearing)));
            }
        }
        instantUpdate = true;
        updateCameraTrackingMode(trackingMode == NAVIGATION_TRACKING_MODE_NONE ? NAVIGATION_TRACKING_MODE_GPS : trackingMode);
    }

    /**
     * Tracks again from this location, e.g. after the view was recreated.
     */
    public void resume(Location location) {
        instantUpdate = true;
        updateCameraTrackingMode(NAVIGATION_TRACKING_MODE_GPS);
        onLocationUpdate(location);
    }

    /**
     * Back to following the puck in GPS mode.
     */
    public void resetCameraPosition() {
        instantUpdate = true;
        updateCameraTrackingMode(NAVIGATION_TRACKING_MODE_GPS);
    }

    /**
     * Stops tracking and frames the rest of the route (all of it before any progress) inside the
     * padding (left, top, right, bottom).
     */
    public void showRouteOverview(int[] padding) {
        updateCameraTrackingMode(NAVIGATION_TRACKING_MODE_NONE);
        List<Point> points = remainingRoutePoints();
        if (points.size() < 2) {
            return;
        }
        List<LatLng> latLngs = new ArrayList<>();
        for (Point point : points) {
            latLngs.add(new LatLng(point.latitude(), point.longitude()));
        }
        LatLngBounds bounds = new LatLngBounds.Builder().includes(latLngs).build();
        CameraPosition position = map.getCameraForLatLngBounds(bounds, padding);
        isAnimating = true;
        map.easeCamera(CameraUpdateFactory.newCameraPosition(position), 750, new CameraAnimationCallback(this));
    }

    /**
     * Applies the update as its mode says (see {@link CameraUpdateMode}).
     */
    public void update(NavigationCameraUpdate update, int duration) {
        if (update.mode == CameraUpdateMode.OVERRIDE) {
            updateCameraTrackingMode(NAVIGATION_TRACKING_MODE_NONE);
        } else if (update.mode == CameraUpdateMode.DEFAULT && isTrackingEnabled()) {
            return;
        }
        isAnimating = true;
        new NavigationCameraController(map).applyCameraUpdate(update, duration, new CameraAnimationCallback(this));
    }

    /**
     * Moves the puck; a tracking camera follows it.
     */
    public void onLocationUpdate(Location location) {
        if (location != null) {
            locationComponent.forceLocationUpdate(location);
        }
    }

    public boolean isTrackingEnabled() {
        return trackingMode != NAVIGATION_TRACKING_MODE_NONE;
    }

    public int getCameraTrackingMode() {
        return trackingMode;
    }

    /**
     * Switches the tracking mode when it differs from the current one.
     */
    public void changeTrackingMode(int mode) {
        if (mode != trackingMode) {
            updateCameraTrackingMode(mode);
        }
    }

    /**
     * Sets the tracking mode and the location component's camera mode for it; zoom and tilt follow
     * once the transition has finished.
     */
    public void updateCameraTrackingMode(int mode) {
        trackingMode = mode;
        int cameraMode = toCameraMode(mode);
        transitioning = cameraMode != CAMERA_MODE_NONE;
        locationComponent.setCameraMode(cameraMode, transitionListener);
    }

    /**
     * Stops following the navigation and the location component.
     */
    public void onDestroy() {
        if (navigation != null) {
            navigation.removeProgressChangeListener(progressListener);
        }
        locationComponent.removeOnCameraTrackingChangedListener(trackingListener);
        trackingModeTransitionListeners.clear();
    }

    /**
     * The navigation tracking mode of a location component camera mode, or null for camera modes
     * the navigation camera does not use.
     */
    @Nullable
    public static Integer toTrackingMode(int cameraMode) {
        switch (cameraMode) {
            case CAMERA_MODE_TRACKING_GPS:
                return NAVIGATION_TRACKING_MODE_GPS;
            case CAMERA_MODE_TRACKING_GPS_NORTH:
                return NAVIGATION_TRACKING_MODE_NORTH;
            case CAMERA_MODE_NONE:
                return NAVIGATION_TRACKING_MODE_NONE;
            default:
                return null;
        }
    }

    static int toCameraMode(int trackingMode) {
        switch (trackingMode) {
            case NAVIGATION_TRACKING_MODE_GPS:
                return CAMERA_MODE_TRACKING_GPS;
            case NAVIGATION_TRACKING_MODE_NORTH:
                return CAMERA_MODE_TRACKING_GPS_NORTH;
            default:
                return CAMERA_MODE_NONE;
        }
    }

    private List<Point> remainingRoutePoints() {
        List<Point> points = new ArrayList<>();
        NavProgress progress = navProgress;
        DirectionsRoute route = progress != null && progress.route != null ? progress.route : this.route;
        if (route == null || route.geometry() == null) {
            return points;
        }
        List<Point> all = LineString.fromPolyline(route.geometry(), route.precision()).coordinates();
        Location location = locationComponent.getLastKnownLocation();
        if (location != null) {
            points.add(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
        }
        int start = progress != null && progress.route == route && progress.currentRoutePointIndex > 0
                && progress.currentRoutePointIndex < all.size() ? progress.currentRoutePointIndex : 0;
        points.addAll(all.subList(start, all.size()));
        return points;
    }
}
