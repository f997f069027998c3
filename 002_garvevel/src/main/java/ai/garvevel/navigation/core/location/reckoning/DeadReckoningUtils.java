package ai.garvevel.navigation.core.location.reckoning;

import android.location.Location;

/**
 * Tells the fixes the dead-reckoning route produced from real ones: GarveVelDeadReckoningRouteConverter
 * gives its fixes its own class name as provider (DeadReckoningState2), and NavLocationHandler flags
 * the fixes it projects from them with the extra key_location_from_dead_reckoning_route.
 */
public final class DeadReckoningUtils {

    private DeadReckoningUtils() {
    }

    public static boolean isDeadReckoningReplayLocation(Location location) {
        return location != null
                && (GarveVelDeadReckoningRouteConverter.class.getName().equals(location.getProvider())
                || location.getExtras() != null
                && location.getExtras().getBoolean("key_location_from_dead_reckoning_route"));
    }
}
