/*
 * Decides whether a GPS fix arrived soon after monitoring began and, if not, hands the hub's last
 * known location to the navigator. start clears the fix flag, records the start time, registers
 * the GNSS callback on API 24 and later, and schedules a retry task 2 s later. Each fix-related
 * event calls notifyFixState, which calls stop first, so one start leads to at most one fallback.
 * The hub's lastLocation is the shared state read when no fix arrived.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.navigation.NavigationService;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

@SuppressLint("MissingPermission")
@SuppressWarnings({"MissingPermission"})
public final class GpsStatusMonitor implements GpsStatus.Listener {

  public final GnssStatusCallback gnssCallback;

  public final LocationManager locationManager;
  public long lastGpsStartTime = 0L;
  public final Handler handler;
  public final NavigationSensorHub hub;
  public boolean gpsFixed;

  public GpsStatusMonitor(NavigationService service, NavigationSensorHub hub) {
    gnssCallback = new GnssStatusCallback(this);
    this.hub = hub;
    locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
    // A Handler made this way binds to the Looper of the constructing thread, and the retry task
    // runs there.
    handler = new Handler();
  }

  public void onGpsStatusChanged(int event) {
    switch (event) {
      case GpsStatus.GPS_EVENT_FIRST_FIX:
        gpsFixed = true;
        notifyFixState();
        break;
      case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
        // A satellite update counts as a fix only within 2000 ms of start. For example, if
        // monitoring started at 10,000 ms, an update at 11,500 ms gives true and one at 12,500 ms
        // gives false.
        gpsFixed = SystemClock.elapsedRealtime() - lastGpsStartTime < 2000;
        notifyFixState();
        break;
    }
  }

  public void notifyFixState() {
    // Unregistering and clearing the handler before acting also cancels the retry task posted by
    // start.
    stop();
    if (hub != null) {
      // Without a GPS fix, fall back to the last known location.
      if (!gpsFixed) {
        hub.navigator.processLocation(hub.lastLocation);
      }
    }
  }

  public void start() {
    gpsFixed = false;
    lastGpsStartTime = SystemClock.elapsedRealtime();
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        locationManager.registerGnssStatusCallback(gnssCallback);
      }
      handler.postDelayed(new GpsRetryTask(this), 2000);
    } catch (Exception exception) {
      exception.printStackTrace();
      notifyFixState();
    }
  }

  public void stop() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      locationManager.unregisterGnssStatusCallback(gnssCallback);
    }
    handler.removeCallbacksAndMessages(null);
  }
}
