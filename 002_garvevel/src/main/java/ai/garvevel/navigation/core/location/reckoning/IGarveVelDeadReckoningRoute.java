package ai.garvevel.navigation.core.location.reckoning;

import android.location.Location;

/**
 * Dead reckoning along the route while GPS is lost: every live fix is checked, and when GPS is
 * gone, made-up fixes continue from the last one until it returns.
 */
public interface IGarveVelDeadReckoningRoute {
    void startDeadReckoning(Location lastLocation);

    void stopDeadReckoning();

    void checkLocation(Location location);
}
