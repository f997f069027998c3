// Stand-in for the map SDK's map controller (outside SDK, a renderer that can't be had here). It
// keeps the style, camera position, padding, listeners and location component the code reads
// back; nothing is drawn. Camera changes take effect at once, and the animation callbacks'
// onFinish is posted to the main looper. A 0x0 (not laid out) view counts as 1080x1920.
package ai.garvevel.maps.core;

import ai.garvevel.gestures.MoveGestureDetector;
import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.maps.camera.CameraPosition;
import ai.garvevel.maps.camera.CameraUpdate;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.maps.geometry.LatLngBounds;
import ai.garvevel.maps.location.LocationComponent;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GarvevelMap {
    static final double TILE_SIZE = 512;
    private static final int FALLBACK_WIDTH = 1080;
    private static final int FALLBACK_HEIGHT = 1920;
    private static final double MAX_ZOOM = 25.5;

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Projection projection = new Projection(this);
    private final LocationComponent locationComponent = new LocationComponent(this);
    private final List<Style.OnStyleLoaded> pendingStyleCallbacks = new ArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
    private final List<OnMoveListener> moveListeners = new CopyOnWriteArrayList<>();

    private volatile Style style;
    private volatile CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private volatile int[] padding = new int[4];

    GarvevelMap(MapView mapView) {
        this.mapView = mapView;
    }

    // --- style

    /** Loads a fresh style; the caller (MapView) then tells its style listeners. */
    void loadStyle(String uri) {
        Style loaded = new Style(uri);
        loaded.setFullyLoaded();
        List<Style.OnStyleLoaded> callbacks;
        synchronized (pendingStyleCallbacks) {
            style = loaded;
            callbacks = new ArrayList<>(pendingStyleCallbacks);
            pendingStyleCallbacks.clear();
        }
        for (Style.OnStyleLoaded callback : callbacks) {
            callback.onStyleLoaded(loaded);
        }
    }

    /** The loaded style, or null before the style has loaded. */
    public Style getStyle() {
        return style;
    }

    /** Calls back at once when a style is loaded, otherwise when it loads. */
    public void getStyle(Style.OnStyleLoaded onStyleLoaded) {
        Style loaded;
        synchronized (pendingStyleCallbacks) {
            loaded = style;
            if (loaded == null) {
                pendingStyleCallbacks.add(onStyleLoaded);
                return;
            }
        }
        onStyleLoaded.onStyleLoaded(loaded);
    }

    // --- camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Sets the camera position directly (for tests and the location component). */
    public void setCameraPosition(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(this);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        animateCamera(update, durationMs, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        postFinish(callback);
    }

    public void easeCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        postFinish(callback);
    }

    /** Posts callback.onFinish() to the main looper; a null callback is ignored. */
    private void postFinish(final CancelableCallback callback) {
        if (callback != null) {
            mainHandler.post(callback::onFinish);
        }
    }

    /**
     * The camera that fits the bounds into the view less the padding (left, top, right, bottom):
     * centred on them, the largest zoom that shows them whole, bearing and tilt 0.
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        int[] pad = padding != null && padding.length >= 4 ? padding : new int[4];
        double width = Math.max(1, viewWidth() - pad[0] - pad[2]);
        double height = Math.max(1, viewHeight() - pad[1] - pad[3]);
        double west = mercatorX(bounds.getLonWest());
        double east = mercatorX(bounds.getLonEast());
        double north = mercatorY(bounds.getLatNorth());
        double south = mercatorY(bounds.getLatSouth());
        double spanX = (east - west) * TILE_SIZE;
        double spanY = (south - north) * TILE_SIZE;
        double scale = Math.min(spanX > 0 ? width / spanX : Double.MAX_VALUE,
                spanY > 0 ? height / spanY : Double.MAX_VALUE);
        double zoom = Math.max(0, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
        LatLng center = new LatLng(latitudeOf((north + south) / 2), bounds.getCenter().getLongitude());
        return new CameraPosition(center, zoom, 0, 0);
    }

    public int[] getPadding() {
        return padding.clone();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding = new int[]{left, top, right, bottom};
    }

    public Projection getProjection() {
        return projection;
    }

    /** The stand-in renders nothing, so no feature is ever found on screen. */
    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        return new ArrayList<>();
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    // --- listeners

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.remove(listener);
    }

    /** Delivers a click at the point to the click listeners until one consumes it. */
    public boolean performClick(LatLng point) {
        for (OnMapClickListener listener : mapClickListeners) {
            if (listener.onMapClick(point)) {
                return true;
            }
        }
        return false;
    }

    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    // --- geometry helpers

    int viewWidth() {
        int width = mapView.getWidth();
        return width > 0 ? width : FALLBACK_WIDTH;
    }

    int viewHeight() {
        int height = mapView.getHeight();
        return height > 0 ? height : FALLBACK_HEIGHT;
    }

    /** Web Mercator x in [0, 1]. */
    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Web Mercator y in [0, 1], north at 0. */
    static double mercatorY(double latitude) {
        double clamped = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(clamped));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMoveListener {
        void onMoveBegin(MoveGestureDetector detector);

        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }
}
