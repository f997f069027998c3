package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.speed.OptimizedSpeedCalculator;
import ai.garvevel.navigation.core.speed.SpeedConfig;
import ai.garvevel.navigation.ui.speed.NavigationSpeedEngine;

/**
 * Speed state of one speedometer between location updates: when the last update came, the motion
 * state, the last speed (m/s) and the calculator that smooths the fixes' speeds.
 */
public final class SpeedEngineState {
    public long lastUpdateTime = 0L;
    public NavigationSpeedEngine.SpeedMotionState motionState = NavigationSpeedEngine.SpeedMotionState.UNKNOWN;
    public double lastSpeed = 0.0;
    public final OptimizedSpeedCalculator calculator = new OptimizedSpeedCalculator(SpeedConfig.defaultConfig());

    /**
     * A stopped reading: 0, not moving.
     */
    public static SpeedReading emptyReading() {
        return new SpeedReading(0.0, 0, false);
    }
}
