package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.offroute.PuckState;

/**
 * Copy of the {@link PuckStateTracker} of a route line: the puck state, the route geometry and
 * precision it tracked, the farthest distance reached and whether a route was set.
 */
public final class LocationSnapshot {

    public final PuckState location;
    public final String profile;
    public final int routeIndex;
    public final double distance;
    public final boolean hasRoute;

    public LocationSnapshot(PuckState location, String profile, int routeIndex, double distance, boolean hasRoute) {
        this.location = location;
        this.profile = profile;
        this.routeIndex = routeIndex;
        this.distance = distance;
        this.hasRoute = hasRoute;
    }
}
