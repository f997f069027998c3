// Stand-in for the map SDK's location component (outside SDK, a renderer that can't be had
// here): keeps the camera mode and applies zoom/tilt while tracking to the map's camera at once;
// a callback's onFinish is posted to the main looper. The map starts in camera mode 8, the free
// camera.
package ai.garvevel.maps.location;

import ai.garvevel.maps.camera.CameraPosition;
import ai.garvevel.maps.core.GarvevelMap;

import android.os.Handler;
import android.os.Looper;

public class LocationComponent {
    private final GarvevelMap map;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int cameraMode = 8;

    public LocationComponent(GarvevelMap map) {
        this.map = map;
    }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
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
