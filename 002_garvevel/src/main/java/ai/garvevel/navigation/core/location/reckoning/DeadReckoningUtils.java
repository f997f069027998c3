package ai.garvevel.navigation.core.location.reckoning;

import android.location.Location;

/**
 * Tells the fixes dead reckoning produced from real ones by their provider: NavLocationHandler
 * gives the fixes it projects along the route the replay GarveVelDeadReckoningLocationConverter as
 * provider, and GarveVelDeadReckoningRouteConverter (DeadReckoningState2) its own class name.
 */
public final class DeadReckoningUtils {

    private static final String PROJECTED_PROVIDER =
            "ai.garvevel.navigation.core.location.replay.GarveVelDeadReckoningLocationConverter";

    private DeadReckoningUtils() {
    }

    public static boolean isDeadReckoningReplayLocation(Location location) {
        return location != null
                && (PROJECTED_PROVIDER.equals(location.getProvider())
                || GarveVelDeadReckoningRouteConverter.class.getName().equals(location.getProvider()));
    }
}
