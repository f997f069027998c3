/*
 * Reports the arrival at the end of a leg: which leg of how many, where the user was, how far was
 * travelled, how far was still left when arrival was declared, and the reroutes so far.
 */
package ai.garvevel.navigation.core.instrumentation.v2;

import java.util.HashMap;

public final class ArriveEvent extends SessionEvent {
    public final int legIndex;
    public final int legCount;
    public final SimpleLocation location;
    public final double distanceTraveledMeters;
    public final double distanceRemainingMeters;
    public final int rerouteCount;

    ArriveEvent(String sessionId, boolean simulation, String profile, String tripStartAt,
                int legIndex, int legCount, SimpleLocation location, double distanceTraveledMeters,
                double distanceRemainingMeters, int rerouteCount) {
        super(sessionId, simulation, profile, tripStartAt, "Foreground");
        this.legIndex = legIndex;
        this.legCount = legCount;
        this.location = location;
        this.distanceTraveledMeters = distanceTraveledMeters;
        this.distanceRemainingMeters = distanceRemainingMeters;
        this.rerouteCount = rerouteCount;
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = super.toHashMap();
        map.put("legIndex", legIndex);
        map.put("legCount", legCount);
        putJson(map, "location", location);
        map.put("distanceTraveledMeters", distanceTraveledMeters);
        map.put("distanceRemainingMeters", distanceRemainingMeters);
        map.put("rerouteCount", rerouteCount);
        return map;
    }
}
