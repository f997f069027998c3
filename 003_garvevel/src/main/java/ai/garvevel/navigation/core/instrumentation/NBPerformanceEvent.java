/*
 * Wraps an elapsed-time measurement as a performance event, pairing one "elapsed_time" counter
 * with one "route_uuid" attribute. When converted to a map, both lists are serialized to JSON
 * strings with Gson.
 */
package ai.garvevel.navigation.core.instrumentation;

import ai.garvevel.maps.Garvevel;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * POJO class for reporting a base performance event.
 */
@Deprecated
public class NBPerformanceEvent extends NBBaseEvent {

  private final List<NBInstrumentationCounter> counters = new ArrayList<>();
  private final List<NBInstrumentationAttribute> attributes = new ArrayList<>();

  public NBPerformanceEvent(NBEventType eventId, String sessionIdentifier, double elapsedTime) {
    super(eventId, sessionIdentifier);
    SharedPreferences preferences = Garvevel.getApplicationContext().getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
    NBInstrumentationCounter instrumentationCounter = new NBInstrumentationCounter("elapsed_time", elapsedTime);
    // Without a stored ROUTE_SESSION_ID, a new random UUID is generated for this event only and is
    // not saved, so two such events won't share it.
    NBInstrumentationAttribute routeUuid = new NBInstrumentationAttribute("route_uuid", preferences.getString("ROUTE_SESSION_ID", UUID.randomUUID().toString()));
    counters.add(instrumentationCounter);
    attributes.add(routeUuid);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    // Starts from an empty map instead of the parent's, so only "counters" and "attributes" are
    // reported.
    HashMap<String, Object> hashMap = new HashMap<>();
    hashMap.put("counters", new Gson().toJson(counters));
    hashMap.put("attributes", new Gson().toJson(attributes));
    return hashMap;
  }
}
