/*
 * Wires a navigator, a fusion engine and a GPS status monitor around shared state. The tick task
 * and the monitor each hold a back-reference to this hub. lastLocation is the fallback position
 * the monitor passes to the navigator when no fix arrives. The Handler binds to the constructing
 * thread's Looper.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.location.fusion.SensorFusionEngine;
import ai.garvevel.navigation.core.navigation.NavigationService;

import android.location.Location;
import android.os.Handler;

public final class NavigationSensorHub {
    public final GpsStatusMonitor gpsMonitor;
    public final SensorFusionEngine fusionEngine;
    public final FusionTickTask fusionTask;
    public final NavigationController navigator;
    public final Handler handler;
    public Location lastLocation;

    public NavigationSensorHub(NavigationService service, NavigationController navigator, SensorFusionEngine fusionEngine) {
        this.fusionTask = new FusionTickTask(this);
        this.navigator = navigator;
        this.fusionEngine = fusionEngine;
        this.handler = new Handler();
        gpsMonitor = new GpsStatusMonitor(service, this);
    }
}
