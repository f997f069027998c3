package ai.garvevel.navigation.ui.camera;

import ai.garvevel.maps.camera.CameraUpdate;

/**
 * A camera update for {@link NavigationCamera#update(NavigationCameraUpdate, int)} with its
 * {@link CameraUpdateMode} (DEFAULT unless set).
 */
public class NavigationCameraUpdate {

    public final CameraUpdate cameraUpdate;
    public CameraUpdateMode mode = CameraUpdateMode.DEFAULT;

    public NavigationCameraUpdate(CameraUpdate cameraUpdate) {
        this.cameraUpdate = cameraUpdate;
    }

    public void setMode(CameraUpdateMode mode) {
        this.mode = mode;
    }
}
