// Stand-in for the map SDK's location engine result (outside SDK, not available here).
package ai.garvevel.maps.location.engine;

import android.location.Location;

public final class LocationEngineResult {
    private final Location location;

    private LocationEngineResult(Location location) {
        this.location = location;
    }

    public static LocationEngineResult create(Location location) {
        return new LocationEngineResult(location);
    }

    /** The location this result was created with, possibly null. */
    public Location getLastLocation() {
        return location;
    }
}
