package ai.garvevel.navigation.core.navigator;

/**
 * Called when a calibration has found the step index the user is on.
 */
public interface ProgressCalibrationListener {
    void onProgressCalibration(int stepIndex, int passedDistance);
}
