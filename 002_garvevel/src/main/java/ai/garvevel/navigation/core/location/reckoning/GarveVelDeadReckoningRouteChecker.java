package ai.garvevel.navigation.core.location.reckoning;

import ai.garvevel.navigation.core.location.checker.GpsStatusChecker;
import ai.garvevel.navigation.core.location.fusion.SensorFusionEngine;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

/**
 * Watches the live fixes for GPS loss. Each fix restarts a 2.5 s timer; when it runs out, the GPS
 * status is checked, and without GPS the listener is told GPS is off, with the last fix, unless the
 * fusion engine says the vehicle is stopping. The next live fix after that tells the listener GPS
 * has recovered.
 */
public class GarveVelDeadReckoningRouteChecker implements GpsStatusChecker.OnGpsLoseListener {

    private static final long NO_FIX_TIMEOUT_MS = 2500L;

    private final ILocationChecker locationChecker;
    private final SensorFusionEngine sensorFusionEngine;
    private final GpsStatusChecker gpsStatusChecker;
    private final Handler handler = new Handler();
    private Location lastLocation;
    private boolean gpsOff;

    private final Runnable noFixTimeout = new Runnable() {
        @Override
        public void run() {
            gpsStatusChecker.startCheck();
        }
    };

    public GarveVelDeadReckoningRouteChecker(Context context, ILocationChecker locationChecker,
                                             SensorFusionEngine sensorFusionEngine) {
        this.locationChecker = locationChecker;
        this.sensorFusionEngine = sensorFusionEngine;
        this.gpsStatusChecker = new GpsStatusChecker(context, this);
    }

    public void checkLive(Location location) {
        lastLocation = location;
        gpsStatusChecker.stopCheck();
        handler.removeCallbacks(noFixTimeout);
        if (gpsOff) {
            gpsOff = false;
            locationChecker.onGpsRecovered();
        }
        handler.postDelayed(noFixTimeout, NO_FIX_TIMEOUT_MS);
    }

    @Override
    public void onGpsStatusChange(boolean hasGps) {
        if (hasGps || lastLocation == null) {
            return;
        }
        if (sensorFusionEngine != null && sensorFusionEngine.isStopping()) {
            return;
        }
        gpsOff = true;
        locationChecker.onGpsOff(lastLocation);
    }

    public void removeCallBack() {
        handler.removeCallbacksAndMessages(null);
        gpsStatusChecker.stopCheck();
    }

    /**
     * Told when GPS is lost, with the last live fix, and when it returns.
     */
    public interface ILocationChecker {
        void onGpsOff(Location lastLocation);

        void onGpsRecovered();
    }
}
