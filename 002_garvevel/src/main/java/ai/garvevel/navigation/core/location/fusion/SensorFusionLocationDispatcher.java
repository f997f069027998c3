package ai.garvevel.navigation.core.location.fusion;

import ai.garvevel.navigation.core.location.DeadReckoningLocationDispatcher;
import ai.garvevel.navigation.core.navigation.LocationUpdater;

import android.location.Location;
import android.os.Handler;

import java.util.List;

/**
 * While GPS is lost, feeds the fusion engine's latest location to the location updater once a
 * second, stamped with the current time. Route fixes handed to add are not used: the engine makes
 * its own locations.
 */
public class SensorFusionLocationDispatcher implements DeadReckoningLocationDispatcher, Runnable {

    private static final long INTERVAL_MS = 1000L;

    private final LocationUpdater locationUpdater;
    private final SensorFusionEngine sensorFusionEngine;
    private final Handler handler = new Handler();

    public SensorFusionLocationDispatcher(LocationUpdater locationUpdater, SensorFusionEngine sensorFusionEngine) {
        this.locationUpdater = locationUpdater;
        this.sensorFusionEngine = sensorFusionEngine;
    }

    @Override
    public void start() {
        if (!sensorFusionEngine.isRunning()) {
            sensorFusionEngine.start();
        }
        handler.removeCallbacks(this);
        handler.post(this);
    }

    @Override
    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void add(List<Location> locations) {
    }

    @Override
    public void run() {
        Location latest = sensorFusionEngine.getLastLocation();
        if (latest != null) {
            Location location = new Location(latest);
            location.setTime(System.currentTimeMillis());
            locationUpdater.updateLocation(location);
        }
        handler.postDelayed(this, INTERVAL_MS);
    }
}
