package ai.garvevel.navigation.core.location.reckoning;

import android.location.Location;

/**
 * Speeds from fixes.
 */
public final class SpeedUtils {

    private SpeedUtils() {
    }

    /**
     * The speed the fix reports, or 0 when it reports none.
     */
    public static float getSpeedByDefault(Location location) {
        return location != null && location.hasSpeed() ? location.getSpeed() : 0f;
    }

    /**
     * Meters per second between two fixes, from their distance and time apart; 0 when either is
     * missing or their times do not increase.
     */
    public static float calculateSpeedByDT(Location previous, Location current) {
        if (previous == null || current == null) {
            return 0f;
        }
        long deltaMillis = current.getTime() - previous.getTime();
        if (deltaMillis <= 0) {
            return 0f;
        }
        return (float) (previous.distanceTo(current) / (deltaMillis / 1000.0));
    }

    /**
     * The speed between two fixes, or the current fix's own speed when they cannot give one.
     */
    public static float getSpeed(Location previous, Location current) {
        float speed = calculateSpeedByDT(previous, current);
        return speed > 0f ? speed : getSpeedByDefault(current);
    }
}
