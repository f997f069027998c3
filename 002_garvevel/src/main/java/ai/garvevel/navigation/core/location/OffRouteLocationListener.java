package ai.garvevel.navigation.core.location;

import android.location.Location;

/**
 * Receives the location used while the user is off route.
 */
public interface OffRouteLocationListener {
    void onOffRouteLocationUpdate(Location location);
}
