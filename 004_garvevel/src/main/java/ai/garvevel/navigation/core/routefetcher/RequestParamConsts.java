/*
 * Groups the string values a route request accepts for mode, avoid, overview, approaches,
 * language, units, geometry and option. Android @StringDef annotations let lint flag string
 * arguments outside each listed set wherever those annotations are applied.
 */
package ai.garvevel.navigation.core.routefetcher;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class RequestParamConsts {
    /**
     * CLASS retention keeps the annotation in class files for lint checks, but reflection cannot
     * read it at runtime.
     */
    @Retention(RetentionPolicy.CLASS)
    @StringDef({MODE_CAR, MODE_AUTO, MODE_BIKE, MODE_SCOOTER, MODE_4W, MODE_2W, MODE_6W})
    public @interface ValidModes {
    }

    public static final String MODE_DEFAULT="";
    public static final String MODE_CAR = "car";
    public static final String MODE_AUTO = "auto";
    public static final String MODE_BIKE = "bike";
    public static final String MODE_SCOOTER = "escooter";
    public static final String MODE_4W = "4w";
    public static final String MODE_2W = "2w";
    public static final String MODE_6W = "6w";

    @Retention(RetentionPolicy.CLASS)
    @StringDef({AVOID_TOLL, AVOID_FERRY, AVOID_HIGHWAY})
    public @interface SupportedAvoid {
    }

    public static final String AVOID_DEFAULT="";
    public static final String AVOID_TOLL = "toll";
    public static final String AVOID_FERRY = "ferry";
    public static final String AVOID_HIGHWAY = "highway";

    /**
     * These overview values reach the JSON body unchanged through NBNavigationService.post().
     */
    @Retention(RetentionPolicy.CLASS)
    @StringDef({OVERVIEW_FULL, OVERVIEW_SIMPLIFIED, OVERVIEW_FALSE})
    public @interface ValidOverview {
    }

    public static final String OVERVIEW_FULL = "full";
    public static final String OVERVIEW_SIMPLIFIED = "simplified";
    public static final String OVERVIEW_FALSE = "false";

    /**
     * NBNavigationService.convertApproaches joins an approaches list with semicolons.
     */
    public static final String APPROACHES_UNRESTRICTED = "unrestricted";
    
    public static final String APPROACHES_CURB = "curb";

    public static final String DEFAULT_LANGUAGE_VALUE = "en";
    public static final String LANGUAGE_ZH_VALUE = "zh";
    public static final String LANGUAGE_ZH_HANS_VALUE = "zh-Hans";

    @Retention(RetentionPolicy.CLASS)
    @StringDef({IMPERIAL, METRIC})
    public @interface SupportedUnits {
    }

    public static final String IMPERIAL = "imperial";
    public static final String METRIC = "metric";

    public static final String GEOMETRY_POLYLINE = "polyline";
    public static final String GEOMETRY_POLYLINE6 = "polyline6";

    /**
     * FLEXIBLE is the only listed option. NBNavigationService sends option as its own argument
     * next to the key, not inside the JSON body.
     */
    @Retention(RetentionPolicy.CLASS)
    @StringDef({
            FLEXIBLE
    })
    public @interface SupportedOption {
    }

    public static final String FLEXIBLE = "flexible";
}
