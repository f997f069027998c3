/*
 * Holds the string values that route requests use for mode, avoidances, overview, hazmat,
 * approaches, language, units, geometry, profile and truck options. NBNavigationService tests
 * against a few of them: FLEXIBLE gates the route_type, prefer and truck_type keys, AVOID_UTURN is
 * removed for other profiles, and AVOID_SHARP_TURN lets turn_angle_range be sent.
 */
package ai.garvevel.navigation.core.routefetcher;

public final class RequestParamConsts {


  public static final String MODE_CAR = "car";
  public static final String MODE_TRUCK = "truck";
  public static final String MODE_BIKE = "bike";
  public static final String MODE_MOTOCYCLE = "motorcycle";


  public static final String AVOID_DEFAULT = "";
  public static final String AVOID_TOLL = "toll";
  public static final String AVOID_FERRY = "ferry";
  public static final String AVOID_HIGHWAY = "highway";
  /**
   * Removed from the request unless the profile equals FLEXIBLE.
   */
  public static final String AVOID_UTURN = "uturn";
  /**
   * When present in the avoid list, the request also carries turn_angle_range if one is set.
   */
  public static final String AVOID_SHARP_TURN = "sharp_turn";
  public static final String AVOID_SERVICE_ROAD = "service_road";
  public static final String AVOID_NONE = "none";


  public static final String OVERVIEW_FULL = "full";
  public static final String OVERVIEW_SIMPLIFIED = "simplified";
  public static final String OVERVIEW_FALSE = "false";

  public static final String HAZMAT_GENERAL = "general";
  public static final String HAZMAT_CIRCUMSTANTIAL = "circumstantial";
  public static final String HAZMAT_EXPLOSIVE = "explosive";
  public static final String HAZMAT_HARMFUL_TO_WATER = "harmful_to_water";




  public static final String APPROACHES_UNRESTRICTED = "unrestricted";
  public static final String APPROACHES_CURB = "curb";
  public static final String DEFAULT_LANGUAGE_VALUE = "en";
  public static final String LANGUAGE_ZH_VALUE = "zh";
  public static final String LANGUAGE_ZH_HANS_VALUE = "zh-Hans";

  public static final String IMPERIAL = "imperial";
  public static final String METRIC = "metric";

  public static final String GEOMETRY_POLYLINE = "polyline";
  public static final String GEOMETRY_POLYLINE6 = "polyline6";

  /**
   * Compared with profile() to decide which profile-specific keys are sent.
   */
  public static final String FLEXIBLE = "flexible";
  public static final String SHORTEST_TYPE = "shortest";
  public static final String FASTEST_TYPE = "fastest";
  public static final String MAX_SPEED = "max_speed";
  public static final String TRUCK_ROUTE = "truck_route";
  /**
   * Holds the same string as TRUCK_ROUTE, so the two are interchangeable in comparisons.
   */
  public static final String PREFER_TRUCK_ROUTE = "truck_route";
  public static final String TRUCK_TYPE_RIGID_TRUCK = "rigid_truck";
  public static final String TRUCK_TYPE_SEMI_TRAILER = "semi_trailer";
  public static final String TRUCK_TYPE_B_DOUBLE = "b_double";
  public static final String TRUCK_TYPE_ROAD_TRAIN = "road_train";
  public static final String TRUCK_TYPE_GENERIC_TRUCK = "generic_truck";


}
