/*
 * A fusion engine with fixed capabilities. Sensor and motion availability are set once at
 * construction, and start only sets the started flag, so repeated calls have no effect. When
 * either flag is true, FusionTickTask starts this engine instead of the GPS monitor.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.location.fusion.SensorFusionEngine;

public final class StaticSensorFusionEngine extends SensorFusionEngine {
    public boolean started;
    public final boolean sensorsAvailable;
    public final boolean motionAvailable;

    public StaticSensorFusionEngine(boolean sensorsAvailable, boolean motionAvailable) {
        super();
        started = false;
        this.sensorsAvailable = sensorsAvailable;
        this.motionAvailable = motionAvailable;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() {
        if (started)
            return;
        started = true;
    }

    @Override
    public boolean isSensorsAvailable() {
        return sensorsAvailable;
    }

    @Override
    public boolean isMotionAvailable() {
        return motionAvailable;
    }
}
