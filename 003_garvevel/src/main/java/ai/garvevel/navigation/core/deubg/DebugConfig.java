/*
 * Holds the preference key strings that DebugTools reads and writes, split into location-update
 * and recording settings and dead-reckoning switches.
 */
package ai.garvevel.navigation.core.deubg;

public class DebugConfig {

  public static class DebugLocationKeyConfig {
    public static final String DEBUG_KEY_MODEL = "key_debug_model";
    public static final String DEBUG_KEY_INTERVAL = "key_interval_update";
    public static final String DEBUG_KEY_FAST_INTERVAL = "key_fast_interval";
    public static final String DEBUG_KEY_DISPLACEMENT = "key_displacement_update";
    public static final String DEBUG_KEY_SHOW_RAW_LOCATION = "key_show_raw_location";
    public static final String DEBUG_KEY_NAVIGATION_RECORD = "key_debug_navigation_record";
  }

  /**
   * All three keys are read as booleans: the route and location switches default to true and the
   * speed-type switch defaults to false.
   */
  public static class DebugReckoning {
    public static final String DEBUG_KEY_DEAD_RECKONING_ROUTE = "key_debug_dead_reckoning_route";
    public static final String DEBUG_KEY_DEAD_RECKONING_LOCATION = "debug_key_dead_reckoning_location";
    public static final String DEBUG_KEY_DEAD_RECKONING_SPEED_TYPE = "debug_key_dead_reckoning_speed_type";
  }
}
