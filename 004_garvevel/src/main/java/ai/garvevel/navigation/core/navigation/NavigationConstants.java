/*
 * Holds the fixed values the navigation code shares: numeric thresholds, durations and camera
 * limits, string keys for stored options, and the string vocabularies for maneuver types,
 * modifiers, lane indications, directions and theme modes. The class is final and its constructor
 * private, so it is never instantiated or extended and keeps no state. Every public primitive or
 * String field here is a compile-time constant that Java copies into the classes that read it, so
 * changing a value only takes effect in code that is recompiled. Three annotation types built on
 * StringDef and IntDef let Android lint limit annotated parameters and returns to the listed
 * values.
 */
package ai.garvevel.navigation.core.navigation;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

/**
 * Navigation constants.
 */
public final class NavigationConstants {
  public static final int VOICE_INSTRUCTION_MILESTONE_ID = 1;
  public static final String NAVIGATION_NOTIFICATION_CHANNEL = "NAVIGATION_NOTIFICATION_CHANNEL";
  public static final int BANNER_INSTRUCTION_MILESTONE_ID = 2;
  public static final int NAVIGATION_NOTIFICATION_ID = 5678;
  /**
   * Turn completion allows at most 30, a third of the 90 allowed for a U-turn on the next line.
   */
  public static final int MAXIMUM_ALLOWED_DEGREE_OFFSET_FOR_TURN_COMPLETION = 30;
  public static final int MAXIMUM_ALLOWED_DEGREE_OFFSET_FOR_U_TURN = 90;
  public static final int MANEUVER_ZONE_RADIUS = 40;
  /**
   * An int count limit of 3, distinct from the string key NAVIGATION_MAX_INTERMEDIATE_STATE that
   * stores a configurable value under a similar name.
   */
  public static final int MAX_INTERMEDIATE_STATE = 3;
  /**
   * Equal to MINIMUM_DISTANCE_BEFORE_REROUTING (20) and below
   * MINIMUM_BACKUP_DISTANCE_FOR_OFF_ROUTE (50), which is 2.5 times larger.
   */
  public static final double MAXIMUM_DISTANCE_BEFORE_OFF_ROUTE = 20;
  //Rerouting
  public static final int SECONDS_BEFORE_REROUTE = 3;
  public static final double USER_LOCATION_SNAPPING_DISTANCE = 10;
  /**
   * Package-private, unlike the fields around it, so only classes in this package can read it.
   */
  static final double DEAD_RECKONING_TIME_INTERVAL = 1.0d;
  /**
   * An int of 25, while the route-snapping counterpart RouteSnappingMaxManipulatedCourseAngle is a
   * double of 45, so mixing them in arithmetic widens to double.
   */
  public static final int MAX_MANIPULATED_COURSE_ANGLE = 25;
  public static final double METERS_REMAINING_TILL_ARRIVAL = 30;
  public static final double MINIMUM_BACKUP_DISTANCE_FOR_OFF_ROUTE = 50;
  public static final double MINIMUM_DISTANCE_BEFORE_REROUTING = 20;
  /**
   * A long of 3000, which is 1000 times the int 3 in SECONDS_BEFORE_REROUTE; the two are separate
   * fields and changing one does not change the other.
   */
  public static final long MINIMUM_DURATION_BEFORE_REROUTING = 3000L;
  public static final double RouteSnappingMaxManipulatedCourseAngle = 45;
  public static final int MaximumSpeedForUsingCurrentStep = 1;
  /**
   * A literal display string rather than a resource id, so it is not localized.
   */
  public static final String  REPORT_PROBLEM = "Report Problem";
  public static final long ALERT_VIEW_PROBLEM_DURATION = 10000L;
  /**
   * Same 10000 as ALERT_VIEW_PROBLEM_DURATION above, but a separate field that can be changed on
   * its own.
   */
  public static final long FEEDBACK_BOTTOM_SHEET_DURATION = 10000L;
  public static final String FEEDBACK_SUBMITTED = "Feedback Submitted";
  /**
   * The preference key; the two constants after it are values stored under a theme key and differ
   * from the short mode strings "light" and "dark" further down, so the two sets cannot be
   * compared against each other.
   */
  public static final String NAVIGATION_VIEW_PREFERENCE_SET_THEME ="navigation_view_theme_preference";
  public static final String NAVIGATION_VIEW_LIGHT_THEME = "navigation_view_light_theme";
  public static final String NAVIGATION_VIEW_DARK_THEME = "navigation_view_dark_theme";
  public static final String NAVIGATION_VIEW_THEME_MODE = "navigation_view_theme";

  /**
   * Int values without units in the type; the three alert durations run from HIGH 15 through
   * MEDIUM 70 to LOW 125.
   */
  public static final int NAVIGATION_CHECK_FASTER_ROUTE_INTERVAL = 120;
  public static final int NAVIGATION_LOW_ALERT_DURATION = 125;
  public static final int NAVIGATION_MEDIUM_ALERT_DURATION = 70;
  public static final int NAVIGATION_HIGH_ALERT_DURATION = 15;
  //Progress Engine
  public static final int ONE_HUNDRED_METER_ACCEPTABLE_ACCURACY_THRESHOLD = 100;
  /**
   * Two distance steps, 200 and 50, held as doubles; the 30 below it matches
   * METERS_REMAINING_TILL_ARRIVAL but is a separate field.
   */
  public static final double TWO_HUNDRED_METER_DISTANCE_ALONG_GEOMETRY = 200;
  public static final double FIFTY_METER_DISTANCE_ALONG_GEOMETRY = 50;
  public static final double THRESHOLD_TO_EXCLUDE_NEARBY_VOICE_INSTRUCTION = 30;
  //Camera
  public static final float MAX_NAV_CAMERA_TILT = 70f;
  /**
   * The camera limits form the ranges 35 to 70 for tilt and 14 to 18 for zoom; each minimum must
   * stay below its maximum for the range to be non-empty.
   */
  public static final float MIN_NAV_CAMERA_TILT = 35f;
  public static final float MAX_NAV_CAMERA_ZOOM = 18f;
  public static final float MIN_NAV_CAMERA_ZOOM = 14f;

  // Exception messages
  static final String NON_NULL_APPLICATION_CONTEXT_REQUIRED = "Non-null application context required.";
  /**
   * final fixes only the array reference; its two Float elements, 0 and 15, can still be
   * reassigned, and any change is seen by every reader because all share this one array.
   */
  public static final Float[] WAYNAME_OFFSET = {0f, 15f};
  /**
   * Three layer and source identifiers sharing one prefix; map lookups by these names are exact
   * string matches.
   */
  public static final String NBMAP_LOCATION_SOURCE = "nbmap-location-source";
  public static final String NBMAP_WAYNAME_LAYER = "nbmap-wayname-layer";
  public static final String NBMAP_WAYNAME_ICON = "nbmap-wayname-icon";

  // Navigation option keys
  public static final String NAVIGATION_VIEW_ROUTE_KEY = "routes_json";
  /**
   * Each key below is matched as an exact, case-sensitive string, so renaming a value makes data
   * stored under the old key unreadable by the new one.
   */
  public static final String NAVIGATION_VIEW_SELECTED_PRIMARY_ROUTE_KEY = "selected_primary_route_json";
  public static final String NAVIGATION_VIEW_SIMULATE_ROUTE = "navigation_view_simulate_route";
  public static final String NAVIGATION_VIEW_ROUTE_PROFILE_KEY = "navigation_view_route_profile";
  public static final String NAVIGATION_VIEW_OFF_ROUTE_ENABLED_KEY = "navigation_view_off_route_enabled";
  public static final String NAVIGATION_VIEW_SNAP_ENABLED_KEY = "navigation_view_snap_enabled";
  public static final String NAVIGATION_MAP_STYLE_KEY = "navigation_map_style";
  public static final String NAVIGATION_IS_ROUTE_PREVIEW_MODEL = "navigation_is_route_preview_model";
  public static final String NAVIGATION_LOCATION_LAYER_RENDER_MODE = "navigation_location_layer_render_mode";
  public static final String NAVIGATION_MAX_TURN_COMPLETION_OFFSET = "navigation_max_turn_completion_offset";
  public static final String NAVIGATION_MANEUVER_ZONE_RADIUS = "navigation_maneuver_zone_radius";
  public static final String NAVIGATION_MAX_INTERMEDIATE_STATE = "navigation_max_intermediate_state";
  public static final String NAVIGATION_FASTER_ROUTE_DETECTION = "navigation_faster_route_detection";
  /**
   * The stored key text ("manually_end_navigation") differs from the constant's name, so search by
   * value, not by name, when tracing stored data.
   */
  public static final String NAVIGATION_MANUALLY_END_UPON_COMPLETION = "navigation_manually_end_navigation_upon_completion";
  public static final String NAVIGATION_IS_DEBUG_LOGGING_ENABLED = "navigation_is_debug_logging_enabled";
  public static final String NAVIGATION_MAXIMUM_DISTANCE_OFF_ROUTE = "navigation_maximum_distance_off_route";
  public static final String NAVIGATION_MAX_MANIPULATED_COURSE_ANGLE = "navigation_max_manipulated_course_angle";
  public static final String NAVIGATION_USER_LOCATION_SNAP_DISTANCE = "navigation_user_location_snap_distance";
  public static final String NAVIGATION_SECONDS_BEFORE_REROUTE = "navigation_seconds_before_reroute";
  public static final String NAVIGATION_METERS_REMAINING_TILL_ARRIVAL = "navigation_meters_remaining_till_arrival";
  public static final String NAVIGATION_MINIMUM_DISTANCE_BEFORE_REROUTING = "navigation_minimum_distance_before_rerouting";
  public static final String NAVIGATION_MINIMUM_DURATION_BEFORE_REROUTING = "navigation_minimum_duration_before_rerouting";
  public static final String NAVIGATION_ROUNDING_INCREMENT = "navigation_rounding_increment";
  public static final String NAVIGATION_TIME_FORMAT_TYPE = "navigation_time_format_type";
  public static final String NAVIGATION_LOCATION_ACCEPTABLE_ACCURACY_IN_METERS_THRESHOLD = "navigation_location_acceptable_accuracy_in_meters_threshold";
  public static final String NAVIGATION_DYNAMIC_REROUTING_TOLERANCE = "navigation_dynamic_rerouting_tolerance";
  public static final String NAVIGATION_SHOW_SPEEDOMETER = "navigation_show_speedometer";
  public static final String NAVIGATION_ENABLE_ALTERNATIVE_ROUTES = "navigation_enable_alternative_routes";
  public static final String NAVIGATION_ENABLE_SIMULATION_MODE_SWITCHING_ROUTES = "navigation_enable_simulation_mode_switching_routes";
  /**
   * Holds the same string as NAVIGATION_USE_SENSOR_LOCATION, so both names address one key and a
   * value stored through either is read back through the other.
   */
  public static final String NAVIGATION_ENABLE_SHOW_GNSS_LOCATION_SWITCHING_ROUTES = "navigation_use_sensor_location";
  public static final String NAVIGATION_ENABLE_SNAP_DISTANCE_TRACKER = "navigation_enable_snap_distance_tracker";
  public static final String NAVIGATION_ENABLE_ROAD_NETWORK_DETECTOR = "navigation_enable_road_network_detector";
  /**
   * Unlike the other keys it has a "debug_key_" prefix and an uppercase letter, both part of the
   * exact key text.
   */
  public static final String NAVIGATION_ENHANCED_REROUTE = "debug_key_Enhanced_reroute";
  public static final String NAVIGATION_DISSOLVED_ROUTE_LINE_STYLE = "navigation_dissolved_route_line_style";
  public static final String NAVIGATION_USE_SENSOR_LOCATION = "navigation_use_sensor_location";
  public static final String NAVIGATION_VEHICLE_ICON = "navigation_vehicle_icon";
  public static final String NAVIGATION_WAY_POINT_BACKGROUND = "navigation_way_point_background";
  public static final String NAVIGATION_WAY_POINT_TEXT_COLOR = "navigation_way_point_text_color";

  /**
   * Key for the MAX_NAV_CAMERA_TILT limit; the next three keys pair the same way with the tilt
   * minimum and the zoom limits.
   */
  public static final String NAVIGATION_MAX_NAV_CAMERA_TILT_KEY = "max_navigation_camera_tilt_key";

  public static final String NAVIGATION_MIN_NAV_CAMERA_TILT_KEY = "min_navigation_camera_tilt_key";

  public static final String NAVIGATION_MAX_NAV_CAMERA_ZOOM_KEY = "max_navigation_camera_zoom_key";

  public static final String NAVIGATION_MIN_NAV_CAMERA_ZOOM_KEY = "min_navigation_camera_zoom_key";

  // Maneuver type Keys
  public static final String STEP_MANEUVER_TYPE_TURN = "turn";
  /**
   * Values contain spaces, as in "new name" and "end of road", and must match the incoming text
   * exactly.
   */
  public static final String STEP_MANEUVER_TYPE_NEW_NAME = "new name";
  public static final String STEP_MANEUVER_TYPE_DEPART = "depart";
  public static final String STEP_MANEUVER_TYPE_ARRIVE = "arrive";
  public static final String STEP_MANEUVER_TYPE_MERGE = "merge";
  public static final String STEP_MANEUVER_TYPE_ON_RAMP = "on ramp";
  public static final String STEP_MANEUVER_TYPE_OFF_RAMP = "off ramp";
  public static final String STEP_MANEUVER_TYPE_FORK = "fork";
  public static final String STEP_MANEUVER_TYPE_END_OF_ROAD = "end of road";
  public static final String STEP_MANEUVER_TYPE_CONTINUE = "continue";
  public static final String STEP_MANEUVER_TYPE_ROUNDABOUT = "roundabout";
  public static final String STEP_MANEUVER_TYPE_ROTARY = "rotary";
  public static final String STEP_MANEUVER_TYPE_EXIT_ROTARY = "exit rotary";
  public static final String STEP_MANEUVER_TYPE_EXIT_ROUNDABOUT = "exit roundabout";
  public static final String STEP_MANEUVER_TYPE_ROUNDABOUT_TURN = "roundabout turn";
  /**
   * All 16 maneuver type constants appear in the ManeuverType StringDef below; a new type needs
   * adding there too or lint flags it where ManeuverType is required.
   */
  public static final String STEP_MANEUVER_TYPE_NOTIFICATION = "notification";

  // Maneuver modifier type Keys
  public static final String STEP_MANEUVER_MODIFIER_UTURN = "uturn";
  public static final String STEP_MANEUVER_MODIFIER_SHARP_RIGHT = "sharp right";
  public static final String STEP_MANEUVER_MODIFIER_RIGHT = "right";
  public static final String STEP_MANEUVER_MODIFIER_SLIGHT_RIGHT = "slight right";
  public static final String STEP_MANEUVER_MODIFIER_STRAIGHT = "straight";
  public static final String STEP_MANEUVER_MODIFIER_SLIGHT_LEFT = "slight left";
  public static final String STEP_MANEUVER_MODIFIER_LEFT = "left";
  public static final String STEP_MANEUVER_MODIFIER_SHARP_LEFT = "sharp left";
  /**
   * "flip" exists only among the modifiers; the lane indications below have no equivalent.
   */
  public static final String STEP_MANEUVER_MODIFIER_FLIP = "flip";

  // Turn Lane Indications
  public static final String TURN_LANE_INDICATION_LEFT = "left";
  /**
   * These strings equal the modifier strings of the same names, so a plain equals check cannot
   * tell a lane indication from a maneuver modifier.
   */
  public static final String TURN_LANE_INDICATION_SLIGHT_LEFT = "slight left";
  public static final String TURN_LANE_INDICATION_STRAIGHT = "straight";
  public static final String TURN_LANE_INDICATION_RIGHT = "right";
  public static final String TURN_LANE_INDICATION_SLIGHT_RIGHT = "slight right";
  public static final String TURN_LANE_INDICATION_UTURN = "uturn";

  // Turn Lane Merge Indications
  public static final String TURN_LANE_MERGE_LEFT = "merge to left";
  /**
   * Merge indications use "merge to left" and "merge to right", which differ from the "merge"
   * maneuver type.
   */
  public static final String TURN_LANE_MERGE_RIGHT = "merge to right";

  // Special turn maneuver
  public static final String TURN_LANE_SHARP = "sharp";

  // Rounding increments
  public static final int ROUNDING_INCREMENT_FIVE = 5;
  /**
   * These five increments are exactly the RoundingIncrement IntDef set; lint flags a literal such
   * as 20 passed where that annotation is expected.
   */
  public static final int ROUNDING_INCREMENT_TEN = 10;
  public static final int ROUNDING_INCREMENT_TWENTY_FIVE = 25;
  public static final int ROUNDING_INCREMENT_FIFTY = 50;
  public static final int ROUNDING_INCREMENT_ONE_HUNDRED = 100;
  /**
   * A zoom floor of 4, far below the navigation camera's minimum of 14.
   */
  public static final double NAVIGATION_MINIMUM_MAP_ZOOM = 4d;

  // Adjust camera
  public static final long NAVIGATION_MAX_CAMERA_ADJUSTMENT_ANIMATION_DURATION = 1500;
  /**
   * The 1500 maximum is five times the zoom minimum of 300 and twice the tilt minimum of 750.
   */
  public static final long NAVIGATION_MIN_CAMERA_ZOOM_ADJUSTMENT_ANIMATION_DURATION = 300;
  public static final long NAVIGATION_MIN_CAMERA_TILT_ADJUSTMENT_ANIMATION_DURATION = 750;

  // Offline User Configuration constants
  public static final String OFFLINE_PATH_KEY = "offline_path_key";
  /**
   * Offline configuration keys, each with an "offline_" prefix in its stored text.
   */
  public static final String OFFLINE_VERSION_KEY = "offline_version_key";
  public static final String MAP_DATABASE_PATH_KEY = "offline_map_database_path_key";
  public static final String MAP_STYLE_URL_KEY = "offline_map_style_url_key";

  public static final String U_TURN_DIRECTION_KEY = "u_turn_direction_key";

  // View Constants
  public static final String NAVIGATION_VIEW_INITIAL_MAP_POSITION = "navigation_view_initial_map_position";

  // Upcoming directions for highway sign
  public static final String UPCOMING_DIRECTION_LEFT = "left";
  public static final String UPCOMING_DIRECTION_RIGHT = "right";
  public static final String UPCOMING_DIRECTION_STRAIGHT = "straight";
  /**
   * Shares the text "unknown" with UNKNOWN further down, so the two are indistinguishable once
   * compared by value.
   */
  public static final String UPCOMING_DIRECTION_UNKNOWN = "unknown";

  // Navigation View Theme modes
  public static final String NAVIGATION_VIEW_LIGHT_MODE = "light";
  /**
   * Short mode strings, separate from the longer theme values stored under
   * NAVIGATION_VIEW_THEME_MODE.
   */
  public static final String NAVIGATION_VIEW_DARK_MODE = "dark";
  public static final String NAVIGATION_VIEW_FOLLOW_SYSTEM_MODE = "system";
  /**
   * "left" and "right" again, equal to the turn and direction strings above.
   */
  public static final String DRIVING_LEFT = "left";
  public static final String DRIVING_RIGHT = "right";
  public static final String UNKNOWN = "unknown";
  /**
   * Ints of 1500 and 1100, so the second case waits 400 less than the first.
   */
  public static final int CHECKING_LOCATION_UPDATE_DURATION_INIT_ROUTE = 1500;
  public static final int CHECKING_LOCATION_UPDATE_DURATION_SWITCH_ROUTE = 1100;
  /**
   * Two distinct ints, 0 and 1, so only these two cases can be told apart.
   */
  public static final int DISSOLVED_TYPE_COLOR = 0;
  public static final int DISSOLVED_TYPE_TRANSPARENT =1;
  /**
   * Also 0, the same as DISSOLVED_TYPE_COLOR, so an int comparison cannot tell the two constants
   * apart.
   */
  public static final int DEFAULT_VEHICLE_MARKER_DRAWABLE = 0;

  /**
   * Maneuver types.
   */
  @StringDef( {STEP_MANEUVER_TYPE_TURN,
      STEP_MANEUVER_TYPE_NEW_NAME,
      STEP_MANEUVER_TYPE_DEPART,
      STEP_MANEUVER_TYPE_ARRIVE,
      STEP_MANEUVER_TYPE_MERGE,
      STEP_MANEUVER_TYPE_ON_RAMP,
      STEP_MANEUVER_TYPE_OFF_RAMP,
      STEP_MANEUVER_TYPE_FORK,
      STEP_MANEUVER_TYPE_END_OF_ROAD,
      STEP_MANEUVER_TYPE_CONTINUE,
      STEP_MANEUVER_TYPE_ROUNDABOUT,
      STEP_MANEUVER_TYPE_ROTARY,
      STEP_MANEUVER_TYPE_EXIT_ROTARY,
      STEP_MANEUVER_TYPE_EXIT_ROUNDABOUT,
      STEP_MANEUVER_TYPE_NOTIFICATION,
      STEP_MANEUVER_TYPE_ROUNDABOUT_TURN})
  public @interface ManeuverType {

  }

  /**
   * Maneuver modifier types.
   */
  @StringDef( {STEP_MANEUVER_MODIFIER_UTURN,
      STEP_MANEUVER_MODIFIER_SHARP_RIGHT,
      STEP_MANEUVER_MODIFIER_RIGHT,
      STEP_MANEUVER_MODIFIER_SLIGHT_RIGHT,
      STEP_MANEUVER_MODIFIER_STRAIGHT,
      STEP_MANEUVER_MODIFIER_SLIGHT_LEFT,
      STEP_MANEUVER_MODIFIER_LEFT,
      STEP_MANEUVER_MODIFIER_SHARP_LEFT,
      STEP_MANEUVER_MODIFIER_FLIP})
  public @interface ManeuverModifier {

  }

  /**
   * Rounding increment.
   */
  @IntDef( {ROUNDING_INCREMENT_FIVE,
      ROUNDING_INCREMENT_TEN,
      ROUNDING_INCREMENT_TWENTY_FIVE,
      ROUNDING_INCREMENT_FIFTY,
      ROUNDING_INCREMENT_ONE_HUNDRED})
  public @interface RoundingIncrement {

  }

  /**
   * Private constructor.
   */
  private NavigationConstants() {

  }

}
