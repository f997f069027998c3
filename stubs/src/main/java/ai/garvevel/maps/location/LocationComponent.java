// Stand-in for the map SDK's location component (outside SDK, a renderer that can't be had
// here): keeps the camera mode and applies zoom/tilt while tracking to the map's camera at once;
// a callback's onFinish is posted to the main looper. The map starts in camera mode 8, the free
// camera. It keeps the puck's last location and render mode; in a tracking camera mode each new
// location moves the camera to it (mode 34 also turns it to the location's bearing), and setting a
// camera mode tells the transition listener it finished and, when the mode changed, the tracking
// listeners the new mode.
package ai.garvevel.maps.location;

import ai.garvevel.maps.camera.CameraPosition;
import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.maps.geometry.LatLng;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationComponent {
    private final GarvevelMap map;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int cameraMode = 8;
    private volatile int renderMode = 18;
    private volatile Location lastLocation;
    private final List<OnCameraTrackingChangedListener> trackingListeners = new CopyOnWriteArrayList<>();

    public LocationComponent(GarvevelMap map) {
        this.map = map;
    }

    public void setCameraMode(int cameraMode) {
        setCameraMode(cameraMode, null);
    }

    public void setCameraMode(final int cameraMode, final OnLocationCameraTransitionListener transitionListener) {
        boolean changed = this.cameraMode != cameraMode;
        this.cameraMode = cameraMode;
        if (lastLocation != null) {
            follow(lastLocation);
        }
        if (transitionListener != null) {
            mainHandler.post(() -> transitionListener.onLocationCameraTransitionFinished(cameraMode));
        }
        if (changed) {
            for (OnCameraTrackingChangedListener listener : trackingListeners) {
                listener.onCameraTrackingChanged(cameraMode);
            }
        }
    }

    public void addOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) {
        trackingListeners.add(listener);
    }

    public void removeOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) {
        trackingListeners.remove(listener);
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    /** Moves the puck; in a tracking camera mode the camera follows it. */
    public void forceLocationUpdate(Location location) {
        if (location == null) {
            return;
        }
        lastLocation = location;
        follow(location);
    }

    public Location getLastKnownLocation() {
        return lastLocation;
    }

    private void follow(Location location) {
        if (cameraMode == 8) {
            return;
        }
        CameraPosition current = map.getCameraPosition();
        double bearing = cameraMode == 34 && location.hasBearing() ? location.getBearing() : current.bearing;
        map.setCameraPosition(new CameraPosition(new LatLng(location.getLatitude(), location.getLongitude()),
                current.zoom, current.tilt, bearing));
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public void zoomWhileTracking(double zoomLevel, long animationDuration) {
        zoomWhileTracking(zoomLevel, animationDuration, null);
    }

    public void zoomWhileTracking(double zoomLevel, long animationDuration, final GarvevelMap.CancelableCallback callback) {
        CameraPosition current = map.getCameraPosition();
        map.setCameraPosition(new CameraPosition(current.target, zoomLevel, current.tilt, current.bearing));
        if (callback != null) {
            mainHandler.post(callback::onFinish);
        }
    }

    public void tiltWhileTracking(double tilt, long animationDuration) {
        CameraPosition current = map.getCameraPosition();
        map.setCameraPosition(new CameraPosition(current.target, current.zoom, tilt, current.bearing));
    }
}
