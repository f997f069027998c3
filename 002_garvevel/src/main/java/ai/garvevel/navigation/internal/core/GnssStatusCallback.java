/*
 * Passes GNSS status events to the GPS status monitor as the matching GpsStatus events.
 */
package ai.garvevel.navigation.internal.core;

import android.location.GnssStatus;
import android.location.GpsStatus;

public final class GnssStatusCallback extends GnssStatus.Callback {
    public final GpsStatusMonitor monitor;

    public GnssStatusCallback(GpsStatusMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onFirstFix(int ttffMillis) {
        monitor.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        monitor.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }
}
