/*
 * Extends the global event with the route start time, the session's screenshot and app metadata, a
 * user id, a fixed driver mode and an optional description. Both constructors delegate to the
 * parent and then do the same extra work. toHashMap turns every parent value into a string and
 * then layers these fields over that map.
 */
package ai.garvevel.navigation.core.instrumentation;

import ai.garvevel.kits.core.constants.Constants;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.maps.event.EventUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * POJO class for reporting a base navigation event.
 */
@Deprecated
public class NBNavigationEvent extends NBGlobalEvent {

  private final String startTimestamp;
  private final String screenshot;
  private final String appMetadata;
  private final String userIdentifier = EventUtils.getUserId();
  private final String driverMode = "trip";
  /**
   * Stays null unless setDescription is called before toHashMap; a null description is still put
   * under "description".
   */
  private String description;

  public NBNavigationEvent(NBEventType eventId, String sessionIdentifier, InstrumentationRouteSession navigationSession) {
    super(eventId, sessionIdentifier, navigationSession);
    SharedPreferences preferences = Garvevel.getApplicationContext().getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
    // Falls back to the current time when no ROUTE_START_TIMESTAMP was stored, so the start then
    // equals the event's creation time.
    Date startDate = new Date(preferences.getLong("ROUTE_START_TIMESTAMP", System.currentTimeMillis()));
    startTimestamp = Constants.DATE_FORMAT.format(startDate);
    screenshot = navigationSession.screenshot;
    appMetadata = navigationSession.appMetadata;
  }

  public NBNavigationEvent(NBEventType eventId, String sessionIdentifier, InstrumentationRouteSession navigationSession, Intent batteryIntent,
                    AudioManager audioManager) {
    super(eventId, sessionIdentifier, navigationSession, batteryIntent, audioManager);
    SharedPreferences preferences = Garvevel.getApplicationContext().getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
    Date startDate = new Date(preferences.getLong("ROUTE_START_TIMESTAMP", System.currentTimeMillis()));
    startTimestamp = Constants.DATE_FORMAT.format(startDate);
    screenshot = navigationSession.screenshot;
    appMetadata = navigationSession.appMetadata;
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> hashMap = super.toHashMap();
    HashMap<String, Object> customMap = new HashMap<>();
    // Each parent value becomes its String.valueOf form, so a null value turns into the text
    // "null" and numbers become decimal strings.
    for (Map.Entry<String, Object> entry : hashMap.entrySet()) {
      customMap.put(entry.getKey(), String.valueOf(entry.getValue()));
    }
    // These are put after the copy, so they replace any same-named key from the parent map.
    customMap.put("userIdentifier", userIdentifier);
    customMap.put("startTimestamp", startTimestamp);
    customMap.put("screenshot", screenshot);
    customMap.put("appMetadata", appMetadata);
    customMap.put("driverMode", driverMode);
    customMap.put("description", description);
    return customMap;
  }

  /**
   * Adds a description to this event.
   *
   * @param description description for current event
   */
  public void setDescription(String description) {
    this.description = description;
  }
}
