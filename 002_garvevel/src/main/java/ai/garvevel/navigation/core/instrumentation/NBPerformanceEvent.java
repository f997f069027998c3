/*
 * Deprecated event whose constructor fills two lists with one new PerformanceCounter and one
 * EmptyMarker, and whose toHashMap sends both lists as JSON text. The constructor opens the
 * navigation preferences through the SDK's static application context, so that context must be set
 * before an instance is built.
 */
package ai.garvevel.navigation.core.instrumentation;

import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.internal.core.EmptyMarker;
import ai.garvevel.navigation.internal.core.NavEvent;
import ai.garvevel.navigation.internal.core.PerformanceCounter;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

@Deprecated
public class NBPerformanceEvent extends NavEvent {
    public final ArrayList<PerformanceCounter> counters;
    public final ArrayList<EmptyMarker> attributes;

    public NBPerformanceEvent(NBEventType type, String sessionIdentifier, double seconds) {
        super(type, sessionIdentifier);
        this.counters = new ArrayList<>();
        this.attributes = new ArrayList<>();

        SharedPreferences sp = Garvevel.getApplicationContext().getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
        PerformanceCounter counter = new PerformanceCounter();
        sp.getString("ROUTE_SESSION_ID", UUID.randomUUID().toString());
        EmptyMarker eventMarker = new EmptyMarker();
        this.counters.add(counter);
        this.attributes.add(eventMarker);
    }

    /**
     * Each list is serialised separately by Gson, so the map values are JSON strings rather than
     * nested maps, for example a one-element array under "counters".
     */
    public final HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("counters", new Gson().toJson(counters));
        map.put("attributes", new Gson().toJson(attributes));
        return map;
    }
}
