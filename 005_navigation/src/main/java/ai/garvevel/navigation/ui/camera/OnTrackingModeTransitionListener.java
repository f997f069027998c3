package ai.garvevel.navigation.ui.camera;

/**
 * Told when the camera has finished, or given up, moving into a tracking mode.
 */
public interface OnTrackingModeTransitionListener {

    void onTransitionFinished(int trackingMode);

    void onTransitionCancelled(int trackingMode);
}
