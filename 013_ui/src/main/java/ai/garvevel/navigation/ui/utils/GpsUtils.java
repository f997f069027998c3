/*
 * Reports a location as stale when it is missing, carries no accuracy, or is accurate only to
 * worse than 30 m, then mutes further reports for two minutes.
 */
package ai.garvevel.navigation.ui.utils;

import android.location.Location;

public class GpsUtils {
    private static final float ACCURACY_THRESHOLD_METERS = 30f;
    private static final int MIN_UPDATE_INTERVAL_MS = 2 * 60 * 1000;
    private static long lastUpdateTime = 0L;

    public static boolean isLocationStale(Location location) {
        // lastUpdateTime changes only on a true result, so after one the next 120000 ms return
        // false; its initial 0 lets the first call through.
        if (System.currentTimeMillis() - lastUpdateTime < MIN_UPDATE_INTERVAL_MS) return false;
        if (location != null && location.hasAccuracy()) {
            boolean isStale = location.getAccuracy() > ACCURACY_THRESHOLD_METERS;
            if (isStale) lastUpdateTime = System.currentTimeMillis();
            return isStale;
        } else {
            lastUpdateTime = System.currentTimeMillis();
            return true;
        }
    }
}
