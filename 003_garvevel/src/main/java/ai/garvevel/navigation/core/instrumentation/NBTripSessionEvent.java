/*
 * Extends the detailed navigation event with one "route_uuid" attribute read from stored
 * preferences. It adds that attribute to the parent's map as a JSON array string under
 * "attributes".
 */
package ai.garvevel.navigation.core.instrumentation;

import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.core.navigator.NavProgress;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * POJO class for reporting a base navigation event that contains session details about the route the user has been on since starting a route.
 */
@Deprecated
public class NBTripSessionEvent extends NBNavigationEventDetails {

  private final List<NBInstrumentationAttribute> attributes = new ArrayList<>();

  public NBTripSessionEvent(NBEventType eventId, NavProgress progress, InstrumentationRouteSession navigationSession, Intent batteryIntent,
                     AudioManager audioManager) {

    super(eventId, progress, navigationSession, batteryIntent, audioManager);
    SharedPreferences preferences = Garvevel.getApplicationContext().getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
    // If no ROUTE_SESSION_ID is stored, a fresh random UUID is used for this event only, so it
    // won't match other events' route_uuid.
    NBInstrumentationAttribute routeUuid = new NBInstrumentationAttribute("route_uuid", preferences.getString("ROUTE_SESSION_ID", UUID.randomUUID().toString()));
    attributes.add(routeUuid);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> stringObjectHashMap = super.toHashMap();
    // Mutates and returns the map the parent built, so all detail keys remain alongside
    // "attributes".
    stringObjectHashMap.put("attributes", new Gson().toJson(attributes));
    return stringObjectHashMap;
  }
}
