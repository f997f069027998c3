package ai.garvevel.navigation.core.location;

import android.location.Location;

/**
 * Receives every accepted raw fix before it is snapped to the route.
 */
public interface RawLocationListener {
    void onLocationUpdate(Location location);
}
