/*
 * Camera callback used to chain animations: when an earlier animation finishes, it starts a second
 * 750 ms animation with the stored update on the stored map.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.maps.camera.CameraUpdate;
import ai.garvevel.maps.core.GarvevelMap;

public final class FollowUpCameraCallback implements GarvevelMap.CancelableCallback {
    public final CameraUpdate update;
    public final GarvevelMap map;

    /**
     * A cancelled animation starts no follow-up.
     */
    public void onCancel() {
    }

    // Runs the stored camera update once the previous animation has finished.
    public void onFinish() {
        this.map.animateCamera(this.update, 750);
    }

    public FollowUpCameraCallback(CameraUpdate update, GarvevelMap map) {
                super();
        this.update = update;
        this.map = map;
    }
}
