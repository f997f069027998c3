/*
 * Holds the fixed numbers and strings shared across navigation: tuning values for turn completion,
 * off-route and reroute checks, alerts, camera limits and snap-to-road defaults, plus string keys
 * and the exact text of route step types, maneuver modifiers and lane indications. Everything is
 * static, so nothing here carries state between calls. Primitive and String fields set from
 * constant expressions are copied into calling classes at compile time, so changing one takes
 * effect there only after those callers are recompiled.
 */
package ai.garvevel.navigation.core.navigation;

/**
 * Several fields hold the same text. For example, "left" is the value of
 * STEP_MANEUVER_MODIFIER_LEFT, TURN_LANE_INDICATION_LEFT, UPCOMING_DIRECTION_LEFT and
 * DRIVING_LEFT. An equals comparison therefore cannot tell which group a string came from; the
 * group must be known from context.
 */
public final class NavigationConstants {

  /**
   * Navigation constants
   */
  public static final String NAVIGATION_SHARE_PREFS = "navigation_view_prefs";
  /**
   * The two milestone IDs, 1 here and 2 for banner instructions, are distinct so the two kinds can
   * be told apart by ID. Any new milestone ID needs a value different from both.
   */
  public static final int VOICE_INSTRUCTION_MILESTONE_ID = 1;
  public static final String NAVIGATION_NOTIFICATION_CHANNEL = "NAVIGATION_NOTIFICATION_CHANNEL";
  public static final int BANNER_INSTRUCTION_MILESTONE_ID = 2;
  public static final int NAVIGATION_NOTIFICATION_ID = 5678;
  /**
   * The turn-completion offset is 30 degrees and the U-turn offset below is 90, so a U-turn is
   * allowed three times the slack of an ordinary turn.
   */
  public static final int MAXIMUM_ALLOWED_DEGREE_OFFSET_FOR_TURN_COMPLETION = 30;
  public static final int MAXIMUM_ALLOWED_DEGREE_OFFSET_FOR_U_TURN = 90;
  /**
   * Same magnitude, 40, as MAXIMUM_DISTANCE_BEFORE_OFF_ROUTE and METERS_TRAVELED_AWAY, but an
   * independent field; changing one leaves the others as they are.
   */
  public static final int MANEUVER_ZONE_RADIUS = 40;
  public static final int MAX_INTERMEDIATE_STATE = 3;
  /**
   * Declared double while the equal MANEUVER_ZONE_RADIUS is an int, so arithmetic with this one
   * stays in floating point.
   */
  public static final double MAXIMUM_DISTANCE_BEFORE_OFF_ROUTE = 40;
  public static final String SIM_OFF_ROUTE_LOCATION_PROVIDER = "sim-offroute";
  public static final int ACCUMULATE_OFF_ROUTE_THRESHOLD = 2;
  public static final double METERS_TRAVELED_AWAY = 40;

  public static final double MAX_INTERSECTION_AREA_DISTANCE = 50;
  /**
   * Counted in whole seconds; MINIMUM_DURATION_BEFORE_REROUTING below is derived from it, so
   * editing this changes both.
   */
  public static final int SECONDS_BEFORE_REROUTE = 3;
  public static final double USER_LOCATION_SNAPPING_DISTANCE = 10;
  /**
   * 25 here, separate from RouteSnappingMaxManipulatedCourseAngle (45, a double) further down; the
   * two values are not tied to each other.
   */
  public static final int MAX_MANIPULATED_COURSE_ANGLE = 25;
  public static final double METERS_REMAINING_TILL_ARRIVAL = 30;
  public static final double MINIMUM_BACKUP_DISTANCE_FOR_OFF_ROUTE = 50;
  public static final double MINIMUM_DISTANCE_BEFORE_REROUTING = 20;
  /**
   * Alias of METERS_TRAVELED_AWAY resolved at compile time, so both read 40 and change together
   * when that field is edited.
   */
  public static final double MINIMUM_MOVING_AWAY_DISTANCE_BEFORE_REROUTING = METERS_TRAVELED_AWAY;
  /**
   * 3 * 1000L = 3000. The L suffix widens the multiplication to long, so a large seconds value
   * cannot overflow int arithmetic before the result is stored.
   */
  public static final long MINIMUM_DURATION_BEFORE_REROUTING = SECONDS_BEFORE_REROUTE * 1000L;

  public static final double RouteSnappingMaxManipulatedCourseAngle = 45;

  public static final int MaximumSpeedForUsingCurrentStep = 1;

  // report issue
  public static final String REPORT_PROBLEM = "Report Problem";
  /**
   * Both durations are 10000 declared as long, so they pass where a long is expected without a
   * cast.
   */
  public static final long ALERT_VIEW_PROBLEM_DURATION = 10000L;
  public static final long FEEDBACK_BOTTOM_SHEET_DURATION = 10000L;
  public static final String FEEDBACK_SUBMITTED = "Feedback Submitted";

  /**
   * These theme strings are matched by exact text; changing a value stops it from matching
   * anything already saved or passed with the old text.
   */
  public static final String NAVIGATION_VIEW_PREFERENCE_SET_THEME = "navigation_view_theme_preference";
  public static final String NAVIGATION_VIEW_LIGHT_THEME = "navigation_view_light_theme";
  public static final String NAVIGATION_VIEW_DARK_THEME = "navigation_view_dark_theme";
  public static final String NAVIGATION_VIEW_THEME_MODE = "navigation_view_theme";

  /**
   * Also 120, the same number as LEVEL_1_ALERT_DURATION, but a separate field.
   */
  public static final int NAVIGATION_CHECK_FASTER_ROUTE_INTERVAL = 120;
  // Alert related interval
  public static final int LEVEL_1_ALERT_DURATION = 120;
  /**
   * Level values fall from 120 at level 1 through 100, 80, 40, 20 and 10 to 5 at level 7. The
   * medium value 70 sits between levels 3 and 4 by value, though it is declared between levels 2
   * and 3.
   */
  public static final int LEVEL_2_ALERT_DURATION = 100;
  public static final int NAVIGATION_MEDIUM_ALERT_DURATION = 70;
  public static final int LEVEL_3_ALERT_DURATION = 80;
  public static final int LEVEL_4_ALERT_DURATION = 40;
  public static final int LEVEL_5_ALERT_DURATION = 20;
  public static final int LEVEL_6_ALERT_DURATION = 10;
  public static final int LEVEL_7_ALERT_DURATION = 5;

  public static final int ONE_HUNDRED_METER_ACCEPTABLE_ACCURACY_THRESHOLD = 100;
  /**
   * Distances along the geometry are 200 and 50. The nearby-voice threshold of 30 equals
   * METERS_REMAINING_TILL_ARRIVAL but is set independently.
   */
  public static final double TWO_HUNDRED_METER_DISTANCE_ALONG_GEOMETRY = 200;
  public static final double FIFTY_METER_DISTANCE_ALONG_GEOMETRY = 50;
  public static final double THRESHOLD_TO_EXCLUDE_NEARBY_VOICE_INSTRUCTION = 30;

  /**
   * Tilt runs from a minimum of 5 to a maximum of 40, and zoom from 14.5 to 18; in both pairs the
   * minimum is below the maximum.
   */
  public static final float MAX_NAV_CAMERA_TILT = 40f;
  public static final float MIN_NAV_CAMERA_TILT = 5f;
  public static final float MAX_NAV_CAMERA_ZOOM = 18f;
  public static final float MIN_NAV_CAMERA_ZOOM = 14.5f;
  public static final float TILE_TRIGGER_DISTANCE_TO_MANEUVER = 180f;

  /**
   * A two-element offset, 0 then 18. Unlike the other fields this is an array of boxed Floats
   * created at class initialization. It is shared by reference rather than copied into callers at
   * compile time.
   */
  public static final Float[] WAYNAME_OFFSET = new Float[]{0f, 18f};
  /**
   * Identifiers for a map source, layer and icon, matched by exact text.
   */
  public static final String NBMAP_LOCATION_SOURCE = "nbmap-location-source";
  public static final String NBMAP_WAYNAME_LAYER = "nbmap-wayname-layer";
  public static final String NBMAP_WAYNAME_ICON = "nbmap-wayname-icon";

  public static final String NAVIGATION_VIEW_ROUTE_KEY = "routes_json";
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
   * The key text inserts "navigation" after "manually_end", which the field name does not, so
   * search by the field rather than by the string.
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
   * @deprecated use NAVIGATION_USE_SENSOR_LOCATION instead.
   */
  @Deprecated
  public static final String NAVIGATION_ENABLE_SHOW_GNSS_LOCATION_SWITCHING_ROUTES = "navigation_use_sensor_location";
  public static final String NAVIGATION_ENABLE_SNAP_DISTANCE_TRACKER = "navigation_enable_snap_distance_tracker";
  public static final String NAVIGATION_ENABLE_ROAD_NETWORK_DETECTOR = "navigation_enable_road_network_detector";
  /**
   * Unlike its neighbours, this key starts with "debug_key_" and contains a capital E. String
   * comparison is case-sensitive, so the exact text must be used.
   */
  public static final String NAVIGATION_ENHANCED_REROUTE = "debug_key_Enhanced_reroute";
  /**
   * Same text as the deprecated NAVIGATION_ENABLE_SHOW_GNSS_LOCATION_SWITCHING_ROUTES, so both
   * fields address one entry and stay interchangeable while the old name exists.
   */
  public static final String NAVIGATION_USE_SENSOR_LOCATION = "navigation_use_sensor_location";
  public static final String NAVIGATION_STOP_DETECTION = "navigation_stop_detection";

  public static final String NAVIGATION_VEHICLE_ICON = "navigation_vehicle_icon";
  public static final String NAVIGATION_WAY_POINT_BACKGROUND = "navigation_way_point_background";
  public static final String NAVIGATION_WAY_POINT_TEXT_COLOR = "navigation_way_point_text_color";

  /**
   * These two keys use a "key_" prefix instead of "navigation_".
   */
  public static final String KEY_SHOW_DISSOLVED_ROUTE = "key_show_dissolved_route";
  public static final String KEY_SHOW_ARRIVE_DIALOG = "key_show_arrive_dialog";

  public static final String NAVIGATION_USE_DARK_MODE_IN_TUNNEL = "navigation_use_dark_mode_in_tunnel";

  public static final String NAVIGATION_MAX_NAV_CAMERA_TILT_KEY = "navigation_max_nav_camera_tilt_key";
  public static final String NAVIGATION_MIN_NAV_CAMERA_TILT_KEY = "navigation_min_nav_camera_tilt_key";

  public static final String NAVIGATION_MAX_NAV_CAMERA_ZOOM_KEY = "navigation_max_nav_camera_zoom_key";
  public static final String NAVIGATION_MIN_NAV_CAMERA_ZOOM_KEY = "navigation_min_nav_camera_zoom_key";

  /**
   * NBRouteStep's types
   */
  public static final String STEP_MANEUVER_TYPE_TURN = "turn";
  /**
   * Step types are compared as exact text, including the spaces in multi-word values such as "new
   * name", "on ramp" and "exit roundabout". Replacing a space with an underscore would stop them
   * matching.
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
  public static final String STEP_MANEUVER_TYPE_NOTIFICATION = "notification";

  /**
   * NBRouteStep's maneuver modifiers
   */
  public static final String STEP_MANEUVER_MODIFIER_UTURN = "uturn";
  /**
   * Modifiers run from sharp right through straight to sharp left, plus uturn and flip. "left",
   * "right" and "straight" also appear as lane indications and upcoming directions.
   */
  public static final String STEP_MANEUVER_MODIFIER_SHARP_RIGHT = "sharp right";
  public static final String STEP_MANEUVER_MODIFIER_RIGHT = "right";
  public static final String STEP_MANEUVER_MODIFIER_SLIGHT_RIGHT = "slight right";
  public static final String STEP_MANEUVER_MODIFIER_STRAIGHT = "straight";
  public static final String STEP_MANEUVER_MODIFIER_SLIGHT_LEFT = "slight left";
  public static final String STEP_MANEUVER_MODIFIER_LEFT = "left";
  public static final String STEP_MANEUVER_MODIFIER_SHARP_LEFT = "sharp left";
  public static final String STEP_MANEUVER_MODIFIER_FLIP = "flip";


  /**
   * NBRouteIntersectionLanes indications
   */
  public static final String TURN_LANE_INDICATION_LEFT = "left";
  /**
   * Lane indications reuse the modifier text but have no sharp variants; "sharp" is kept on its
   * own as TURN_LANE_SHARP.
   */
  public static final String TURN_LANE_INDICATION_SLIGHT_LEFT = "slight left";
  public static final String TURN_LANE_INDICATION_STRAIGHT = "straight";
  public static final String TURN_LANE_INDICATION_RIGHT = "right";
  public static final String TURN_LANE_INDICATION_SLIGHT_RIGHT = "slight right";
  public static final String TURN_LANE_INDICATION_UTURN = "uturn";


  /**
   * NBRouteIntersectionLanes merge direction
   */
  public static final String TURN_LANE_MERGE_LEFT = "merge to left";
  public static final String TURN_LANE_MERGE_RIGHT = "merge to right";

  public static final String TURN_LANE_SHARP = "sharp";


  /**
   * NBRoute voice rounding increments
   */
  public static final int ROUNDING_INCREMENT_FIVE = 5;
  /**
   * The increments ascend 5, 10, 25, 50, 100, and each divides 100 evenly.
   */
  public static final int ROUNDING_INCREMENT_TEN = 10;
  public static final int ROUNDING_INCREMENT_TWENTY_FIVE = 25;
  public static final int ROUNDING_INCREMENT_FIFTY = 50;
  public static final int ROUNDING_INCREMENT_ONE_HUNDRED = 100;


  /**
   * A double 4, well below the float camera zoom range of 14.5 to 18 above.
   */
  public static final double NAVIGATION_MINIMUM_MAP_ZOOM = 4;


  /**
   * The maximum of 1500 exceeds both minimums, 300 for zoom and 750 for tilt; the tilt minimum is
   * 2.5 times the zoom minimum.
   */
  public static final long NAVIGATION_MAX_CAMERA_ADJUSTMENT_ANIMATION_DURATION = 1500;
  public static final long NAVIGATION_MIN_CAMERA_ZOOM_ADJUSTMENT_ANIMATION_DURATION = 300;
  public static final long NAVIGATION_MIN_CAMERA_TILT_ADJUSTMENT_ANIMATION_DURATION = 750;


  /**
   * MAP_DATABASE_PATH_KEY and MAP_STYLE_URL_KEY hold text starting with "offline_", though their
   * field names do not.
   */
  public static final String OFFLINE_PATH_KEY = "offline_path_key";
  public static final String OFFLINE_VERSION_KEY = "offline_version_key";
  public static final String MAP_DATABASE_PATH_KEY = "offline_map_database_path_key";
  public static final String MAP_STYLE_URL_KEY = "offline_map_style_url_key";
  public static final String U_TURN_DIRECTION_KEY = "u_turn_direction_key";

  public static final String NAVIGATION_VIEW_INITIAL_MAP_POSITION = "navigation_view_initial_map_position";
  public static final String UPCOMING_DIRECTION_LEFT = "left";
  public static final String UPCOMING_DIRECTION_RIGHT = "right";
  public static final String UPCOMING_DIRECTION_STRAIGHT = "straight";
  public static final String UPCOMING_DIRECTION_UNKNOWN = "unknown";
  /**
   * Mode values "light", "dark" and "system" differ from the theme strings
   * NAVIGATION_VIEW_LIGHT_THEME and NAVIGATION_VIEW_DARK_THEME above, so the two sets are not
   * interchangeable.
   */
  public static final String NAVIGATION_VIEW_LIGHT_MODE = "light";
  public static final String NAVIGATION_VIEW_DARK_MODE = "dark";
  public static final String NAVIGATION_VIEW_FOLLOW_SYSTEM_MODE = "system";
  /**
   * These equal UPCOMING_DIRECTION_LEFT, UPCOMING_DIRECTION_RIGHT and UPCOMING_DIRECTION_UNKNOWN,
   * so string comparisons cannot distinguish the two sets.
   */
  public static final String DRIVING_LEFT = "left";
  public static final String DRIVING_RIGHT = "right";
  public static final String UNKNOWN = "unknown";
  /**
   * The initial-route value is 2500 and the switch-route value 1100, so the first is about 2.3
   * times as long.
   */
  public static final int CHECKING_LOCATION_UPDATE_DURATION_INIT_ROUTE = 2500;
  public static final int CHECKING_LOCATION_UPDATE_DURATION_SWITCH_ROUTE = 1100;
  public static final int DEFAULT_VEHICLE_MARKER_DRAWABLE = 0;

  public static final boolean DEFAULT_DISSOLVED_ROUTE_ENABLED = true;
  public static final long MINIMUM_DISTANCE_BETWEEN_LOCATIONS = 5;

  public static final long REROUTING_REENABLE_MIN_DISTANCE_AFTER_ARRIVAL_METERS = 150;

  /**
   * Both snap-to-road feature switches default to true. Path points range from 4 to 100, and the
   * request interval is 2.0.
   */
  public static final boolean DEFAULT_ENABLE_CPP_OFF_ROUTE_DETECTOR = true;
  public static final boolean DEFAULT_ENABLE_SNAP_TO_ROAD_PARALLEL_ROAD_DETECTION = true;
  public static final double DEFAULT_SNAP_TO_ROAD_REQUEST_INTERVAL = 2.0;
  public static final int DEFAULT_SNAP_TO_ROAD_MINIMUM_PATH_POINTS = 4;
  public static final int DEFAULT_SNAP_TO_ROAD_MAXIMUM_PATH_POINTS = 100;
  public static final double DEFAULT_SNAP_TO_ROAD_OBSERVATION_DISTANCE_THRESHOLD = 12.0;
  /**
   * The exit threshold of 8.0 is 4.0 below the 12.0 observation threshold above.
   */
  public static final double DEFAULT_SNAP_TO_ROAD_OBSERVATION_EXIT_DISTANCE_THRESHOLD = 8.0;
  public static final double DEFAULT_SNAP_TO_ROAD_OBSERVATION_HOLD_SECONDS = 8.0;
  public static final double DEFAULT_SNAP_TO_ROAD_COMPARISON_LENGTH = 50.0;
  public static final double DEFAULT_SNAP_TO_ROAD_GEOMETRY_MISMATCH_THRESHOLD = 10.0;
  /**
   * The minimum comparable length of 30.0 is below the 50.0 comparison length, and the mismatch
   * threshold is 10.0.
   */
  public static final double DEFAULT_SNAP_TO_ROAD_MINIMUM_COMPARABLE_GEOMETRY_LENGTH = 30.0;
  public static final boolean DEFAULT_SNAP_TO_ROAD_INCLUDE_DESTINATION_PARAMETER = true;
  public static final String DEFAULT_SNAP_TO_ROAD_REROUTE_REASON = "parallel_road_snap_to_roads";
  public static final boolean DEFAULT_ENABLE_SNAP_TO_ROAD_TREND_DETECTOR = true;
  public static final double DEFAULT_SNAP_TO_ROAD_TREND_DISTANCE_FLOOR = 6.0;
  public static final double DEFAULT_SNAP_TO_ROAD_TREND_MIN_DELTA_FROM_BASELINE = 4.0;
  public static final double DEFAULT_SNAP_TO_ROAD_TREND_PLATEAU_STD_THRESHOLD = 1.8;
  /**
   * The fast confirmation time, 1.5, is half the normal 3.0.
   */
  public static final double DEFAULT_SNAP_TO_ROAD_TREND_PLATEAU_CONFIRM_SECONDS = 3.0;
  public static final double DEFAULT_SNAP_TO_ROAD_TREND_PLATEAU_CONFIRM_SECONDS_FAST = 1.5;
  public static final double DEFAULT_SNAP_TO_ROAD_TREND_SUDDEN_SLOPE_THRESHOLD = 1.0;
  /**
   * The short window of 3.0 is a quarter of this 12.0 tracker window. The elevated threshold of
   * 25.0 further down is well above the 6.0 distance floor.
   */
  public static final double DEFAULT_SNAP_TO_ROAD_TREND_TRACKER_WINDOW_SECONDS = 12.0;
  public static final double DEFAULT_SNAP_TO_ROAD_TREND_SHORT_WINDOW_SECONDS = 3.0;
  public static final double DEFAULT_SNAP_TO_ROAD_TREND_ABSOLUTE_ELEVATED_THRESHOLD = 25.0;

}
