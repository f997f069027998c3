/*
 * Keeps the session moving when fixes stop. The sensor hub watches for silence after each fix;
 * when no fix comes, processLocation starts dead reckoning from the last real fix: it predicts
 * fixes along the route at that fix's speed, one second apart, and replays them to the location
 * tracker as if they were measured. The next real fix stops the replay (see LocationTracker).
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.location.fusion.SensorFusionEngine;
import ai.garvevel.navigation.core.navigation.NavigationService;

import android.location.Location;
import android.os.Handler;

import java.util.ArrayList;

public final class NavigationController {
    public final boolean active = true;
    public final Handler handler;
    public final NavigationSensorHub sensorHub;
    public final NavigationState state;
    public final LocationTracker tracker;
    public final ArrayList<Location> pendingLocations = new ArrayList<>();
    public DeadReckoningState2 deadReckoning;
    public LocationSource locationSource;

    public NavigationController(NavigationService service, NavigationState state, LocationTracker tracker,
                                SensorFusionEngine fusionEngine) {
        this.state = state;
        this.tracker = tracker;
        this.handler = new Handler();
        this.sensorHub = new NavigationSensorHub(service, this, fusionEngine);
    }

    /**
     * Starts replaying fixes predicted from lastLocation; nothing happens without a fix, without
     * progress, or when the prediction gives no fixes (speed under 1 m/s, end of the route).
     */
    public void processLocation(Location lastLocation) {
        if (lastLocation == null || state == null || state.progress == null) {
            return;
        }
        if (locationSource != null) {
            locationSource.stop();
        }
        deadReckoning = new DeadReckoningState2(state, lastLocation);
        ArrayList<Location> predicted = deadReckoning.predictLocations(true);
        while (predicted.isEmpty() && !deadReckoning.routeEnded && deadReckoning.stepDistance >= 1) {
            predicted = deadReckoning.predictLocations(false);
        }
        if (predicted.isEmpty()) {
            return;
        }
        pendingLocations.clear();
        pendingLocations.addAll(predicted);
        locationSource = new LocationReplayProvider(predicted, tracker, this);
        locationSource.start();
    }
}
