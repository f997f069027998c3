/*
 * Reports the state of the whole trip when it changes: the time spent in foreground, background,
 * portrait and landscape, the reroutes, the distance travelled and what was left of the route.
 */
package ai.garvevel.navigation.core.instrumentation.v2;

import java.util.HashMap;

public final class TripEvent extends SessionEvent {
    public final double foregroundTime;
    public final int backgroundTime;
    public final int portraitTime;
    public final int landscapeTime;
    public final int rerouteCount;
    public final double distanceTraveledMeters;
    public final RemainingInfo remaining;

    TripEvent(String sessionId, boolean simulation, String profile, String tripStartAt,
              double foregroundTime, int backgroundTime, int portraitTime, int landscapeTime,
              int rerouteCount, double distanceTraveledMeters, RemainingInfo remaining) {
        // The application state is always "Foreground" for trip events, whatever the time values
        // say.
        super(sessionId, simulation, profile, tripStartAt, "Foreground");
        this.foregroundTime = foregroundTime;
        this.backgroundTime = backgroundTime;
        this.portraitTime = portraitTime;
        this.landscapeTime = landscapeTime;
        this.rerouteCount = rerouteCount;
        this.distanceTraveledMeters = distanceTraveledMeters;
        this.remaining = remaining;
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        // The base keys go in first. The numeric fields below are primitives, so they are always
        // present, even when they are 0, while remaining is omitted when it is null.
        HashMap<String, Object> map = super.toHashMap();
        map.put("foregroundTime", foregroundTime);
        map.put("backgroundTime", backgroundTime);
        map.put("portraitTime", portraitTime);
        map.put("landscapeTime", landscapeTime);
        map.put("rerouteCount", rerouteCount);
        map.put("distanceTraveledMeters", distanceTraveledMeters);
        // RemainingInfo goes in as JSON text, such as
        // {"distanceMeters":1200.0,"durationSeconds":90.0}, not as a nested map.
        putJson(map, "remaining", remaining);
        return map;
    }
}
