package ai.garvevel.navigation.core.location.reckoning;

import ai.garvevel.navigation.core.navigator.NavProgress;

import android.location.Location;

/**
 * Moves a snapped location ahead along the route to where the user is expected to be now.
 */
public interface IDeadReckoningLocationEngine {
    Location getLocation(NavProgress navProgress, Location snappedLocation);
}
