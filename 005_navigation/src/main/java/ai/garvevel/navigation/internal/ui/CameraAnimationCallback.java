package ai.garvevel.navigation.internal.ui;

import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.navigation.ui.camera.NavigationCamera;

/**
 * Callback for camera animation lifecycle events.
 * Resets the isAnimating flag on finish or cancel.
 */
public final class CameraAnimationCallback implements GarvevelMap.CancelableCallback {
    public final NavigationCamera navigationCamera;

    public CameraAnimationCallback(NavigationCamera navigationCamera) {
        this.navigationCamera = navigationCamera;
    }

    /**
     * Cleared on cancel as well as finish, so an interrupted animation never leaves isAnimating
     * set.
     */
    @Override
    public void onFinish() {
        navigationCamera.isAnimating = false;
    }

    @Override
    public void onCancel() {
        navigationCamera.isAnimating = false;
    }
}
