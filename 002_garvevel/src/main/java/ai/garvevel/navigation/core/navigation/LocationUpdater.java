package ai.garvevel.navigation.core.navigation;

import ai.garvevel.maps.location.engine.LocationEngine;

import android.location.Location;

/**
 * What dead reckoning feeds made-up fixes into: the session's location engine, to tell whether it
 * is simulated, and the way to push a fix as if the engine had delivered it.
 */
public interface LocationUpdater {
    LocationEngine getLocationEngine();

    void updateLocation(Location location);
}
