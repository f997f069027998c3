package ai.garvevel.navigation.core.location.fusion;

import android.location.Location;

/**
 * Base of the engines that combine device sensors with GPS. A subclass says which sensors it can
 * use and how it starts; the session feeds it every raw fix and the road data at the snapped
 * position. This base derives stopping from the fixes alone: the vehicle counts as stopping when
 * the latest fix reports a speed below 0.5 m/s.
 */
public abstract class SensorFusionEngine {

    private static final float STOPPING_SPEED_MPS = 0.5f;

    private Location lastLocation;

    public abstract boolean isStarted();

    public abstract void start();

    public abstract boolean isSensorsAvailable();

    public abstract boolean isMotionAvailable();

    public boolean isRunning() {
        return isStarted();
    }

    /**
     * True when the engine is to run on its own, because it supplies sensor locations.
     */
    public boolean isEnabled() {
        return isSensorLocationEnabled();
    }

    /**
     * True when the engine is to run for stopping detection.
     */
    public boolean isRequested() {
        return isSensorStoppingCheckingEnabled();
    }

    /**
     * True when the engine produces locations of its own from sensors; this base does not.
     */
    public boolean isSensorLocationEnabled() {
        return false;
    }

    /**
     * True when stopping is judged from sensors; this base does not use sensors.
     */
    public boolean isSensorStoppingCheckingEnabled() {
        return false;
    }

    public boolean isStopping() {
        return lastLocation != null && lastLocation.hasSpeed() && lastLocation.getSpeed() < STOPPING_SPEED_MPS;
    }

    public void updateLocation(Location location) {
        lastLocation = location;
    }

    /**
     * Road data at the snapped position (meters left, the route's bearing, the leg index), for
     * engines that use it; this base judges from the fixes alone.
     */
    public void updateRoadData(double distanceRemaining, float snappedBearing, int legIndex) {
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
