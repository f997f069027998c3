package ai.garvevel.navigation.core.location.reckoning;

import android.location.Location;

/**
 * Tells the fixes the dead-reckoning route produced from real ones: GarveVelDeadReckoningRouteConverter
 * gives its fixes its own class name as provider (DeadReckoningState2, NavLocationHandler).
 */
public final class DeadReckoningUtils {

    private DeadReckoningUtils() {
    }

    public static boolean isDeadReckoningReplayLocation(Location location) {
        return location != null
                && GarveVelDeadReckoningRouteConverter.class.getName().equals(location.getProvider());
    }
}
