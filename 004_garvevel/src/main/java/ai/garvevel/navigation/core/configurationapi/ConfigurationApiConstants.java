/*
 * Collects the fixed strings the configuration code shares. These are the service base address and
 * map style URL templates whose leading %s is a placeholder for a host. They also include the
 * platform and style identifiers, the interval unit names, and the SharedPreferences keys that
 * ConfigurationApiFetcher reads and writes.
 */
package ai.garvevel.navigation.core.configurationapi;

public class ConfigurationApiConstants {
     public static final String CONFIGURATION_API_BASE_URL = "https://api.garvevel.io";

    // tomtom style, there are three theme options: light, dark and satellite
    public static final String TOMTOM_STYLE_BRIGHT = "%s/tt/style/1/style/22.2.1-9" +
            "?map=2/basic_street-light&traffic_incidents=2/incidents_light" +
            "&traffic_flow=2/flow_relative-light";
    public static final String TOMTOM_STYLE_DARK = "%s/tt/style/1/style/22.2.1-9" +
            "?map=2/basic_street-dark&traffic_incidents=2/incidents_dark" +
            "&traffic_flow=2/flow_relative-dark";
     /**
      * The satellite variant reuses the light traffic incident and flow layers.
      */
     public static final String TOMTOM_STYLE_SATELLITE = "%s/tt/style/1/style/22.2.1-9" +
            "?map=2/basic_street-satellite&traffic_incidents=2/incidents_light" +
            "&traffic_flow=2/flow_relative-light";

    // maptiler style, there are three theme options: bright, dark and satellite
    public static final String MAPTILER_STYLE_BRIGHT = "%s/maps/streets/style.json";
    public static final String MAPTILER_STYLE_DARK = "%s/maps/dark/style.json";
    public static final String MAPTILER_STYLE_SATELLITE = "%s/maps/hybrid/style.json";

    public static final String ANDROID_SDK_PLATFORM = "2";
    public static final int TOMTOM_STYLE_ID = 0;
    public static final int MAPTILER_STYLE_ID = 1;

    /**
     * These must stay lowercase, because the fetcher lowercases the server's unit before comparing
     * it with them.
     */
    public static final String TIME_UNIT_IN_MINUTE = "minute";
    public static final String TIME_UNIT_IN_HOUR = "hour";
    public static final String TIME_UNIT_IN_DAY = "day";

    // log tag and shared preference keys for the configuration api
    public static final String CONFIGURATION_API_TAG = "CONFIGURATION_API";
    /**
     * Keys for the cache id, the full cached response JSON, the cached interval JSON and the
     * formatted time of the last query.
     */
    public static final String CONFIGURATION_CACHE_ID_KEY = "CONFIGURATION_CACHE_ID_KEY";
    public static final String CONFIGURATION_RESPONSE_KEY = "CONFIGURATION_RESPONSE_KEY";
    public static final String CONFIGURATION_API_QUERY_INTERVAL_KEY = "CONFIGURATION_API_QUERY_INTERVAL_KEY";
    public static final String LAST_CONFIGURATION_CALL_TIMESTAMP_KEY = "LAST_CONFIGURATION_CALL_TIMESTAMP_KEY";

}
