/*
 * What every v2 telemetry event carries: the navigation session id, whether the route is
 * simulated, the routing profile, when the trip started, the app state and when the event was
 * made. toHashMap flattens an event for NBTelemetryManager.trackEvent; nested values go in as JSON
 * text and null values are left out.
 */
package ai.garvevel.navigation.core.instrumentation.v2;

import ai.garvevel.kits.core.constants.Constants;

import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;

public abstract class SessionEvent {
    static final Gson GSON = new Gson();

    public final String sessionId;
    public final boolean simulation;
    public final String profile;
    public final String tripStartAt;
    public final String applicationState;
    public final String created = Constants.DATE_FORMAT.format(new Date());

    SessionEvent(String sessionId, boolean simulation, String profile, String tripStartAt, String applicationState) {
        this.sessionId = sessionId;
        this.simulation = simulation;
        this.profile = profile;
        this.tripStartAt = tripStartAt;
        this.applicationState = applicationState;
    }

    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        put(map, "sessionId", sessionId);
        map.put("simulation", simulation);
        put(map, "profile", profile);
        put(map, "tripStartAt", tripStartAt);
        put(map, "applicationState", applicationState);
        map.put("created", created);
        return map;
    }

    static void put(HashMap<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    static void putJson(HashMap<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, GSON.toJson(value));
        }
    }
}
