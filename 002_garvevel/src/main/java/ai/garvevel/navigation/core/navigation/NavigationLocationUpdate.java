package ai.garvevel.navigation.core.navigation;

import android.location.Location;

/**
 * A fix queued for the route processor together with the session it belongs to.
 */
final class NavigationLocationUpdate {
    private final Location location;
    private final GarvevelNav garvevelNav;

    NavigationLocationUpdate(Location location, GarvevelNav garvevelNav) {
        this.location = location;
        this.garvevelNav = garvevelNav;
    }

    Location location() {
        return location;
    }

    GarvevelNav garvevelNav() {
        return garvevelNav;
    }
}
