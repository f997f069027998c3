/*
 * A Runnable that starts the hub's fusion engine when the engine reports motion or sensor support,
 * and otherwise falls back to starting the hub's GPS status monitor.
 */
package ai.garvevel.navigation.internal.core;

public final class FusionTickTask implements Runnable {
    public final NavigationSensorHub hub;

    public FusionTickTask(NavigationSensorHub hub) {
        this.hub = hub;
    }

    @Override
    public void run() {

        if (hub.fusionEngine != null && (hub.fusionEngine.isMotionAvailable() || hub.fusionEngine.isSensorsAvailable())) {
            hub.fusionEngine.start();
        } else if (hub.gpsMonitor != null) {
            hub.gpsMonitor.start();
        }
    }
}
