/*
 * Run by the GPS status monitor two seconds after it starts: if no GNSS event has settled the fix
 * state by then, the monitor decides on what it has (no fix).
 */
package ai.garvevel.navigation.internal.core;

public final class GpsRetryTask implements Runnable {
    public final GpsStatusMonitor monitor;

    public GpsRetryTask(GpsStatusMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        monitor.notifyFixState();
    }
}
