/*
 * Reports the start of a leg: which leg of how many, where the user was, the length of the route
 * and what was left of it, and the reroutes so far.
 */
package ai.garvevel.navigation.core.instrumentation.v2;

import java.util.HashMap;

public final class DepartEvent extends SessionEvent {
    public final int legIndex;
    public final int legCount;
    public final SimpleLocation location;
    public final double routeDistanceMeters;
    public final RemainingInfo remaining;
    public final int rerouteCount;

    DepartEvent(String sessionId, boolean simulation, String profile, String tripStartAt,
                int legIndex, int legCount, SimpleLocation location, double routeDistanceMeters,
                RemainingInfo remaining, int rerouteCount) {
        super(sessionId, simulation, profile, tripStartAt, "Foreground");
        this.legIndex = legIndex;
        this.legCount = legCount;
        this.location = location;
        this.routeDistanceMeters = routeDistanceMeters;
        this.remaining = remaining;
        this.rerouteCount = rerouteCount;
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = super.toHashMap();
        map.put("legIndex", legIndex);
        map.put("legCount", legCount);
        putJson(map, "location", location);
        map.put("routeDistanceMeters", routeDistanceMeters);
        putJson(map, "remaining", remaining);
        map.put("rerouteCount", rerouteCount);
        return map;
    }
}
