/*
 * Holds one lazily created shared instance that stores the routing service base URI and a
 * cross-platform info string. Every static accessor creates that instance with the default URL if
 * none exists yet, so the values can be read or set in any order. Once the instance exists, the
 * Context-based getInstance returns it unchanged and ignores its arguments, so a custom URI only
 * takes effect if it is supplied before any other accessor runs.
 */
package ai.garvevel.navigation.core.routefetcher;

import android.content.Context;
import android.text.TextUtils;

public class RoutingAPIUtils {
    public static final String DEFAULT_BASE_URL = "https://api.garvevel.io";
    private static RoutingAPIUtils INSTANCE = null;
    private String baseUri;
    private String crossPlatformInfo;

    public static RoutingAPIUtils getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RoutingAPIUtils(DEFAULT_BASE_URL);
        }
        return INSTANCE;
    }

    /**
     * The arguments are used only when this call creates the instance; after that they are
     * ignored.
     */
    public static RoutingAPIUtils getInstance(Context context, String baseUri) {
        if (INSTANCE == null) {
            INSTANCE = new RoutingAPIUtils(context, baseUri);
        }
        return INSTANCE;
    }

    public RoutingAPIUtils(String baseUri) {
        this.baseUri = baseUri;
    }
    public RoutingAPIUtils(Context context) {
        // getIdentifier looks the string up by name and returns 0 when no such resource exists, in
        // which case baseUri stays null.
        int resId = context.getResources().
                getIdentifier("nbnav_base_uri", "string", context.getPackageName());

        if (resId != 0) {
            baseUri = context.getString(resId);
        }
    }

    /**
     * The URI is chosen in this order: a non-empty argument, then the "nbnav_base_uri" resource,
     * then DEFAULT_BASE_URL.
     */
    public RoutingAPIUtils(Context context, String baseUri) {
        if (TextUtils.isEmpty(baseUri)) {
            int resId = context.getResources().
                    getIdentifier("nbnav_base_uri", "string", context.getPackageName());

            if (resId != 0) {
                this.baseUri = context.getString(resId);
            }
        } else {
            this.baseUri = baseUri;
        }
        if (TextUtils.isEmpty(this.baseUri)) {
            this.baseUri = DEFAULT_BASE_URL;
        }
    }

    public static String getBaseUri() {
        if (INSTANCE == null) {
            INSTANCE = new RoutingAPIUtils(DEFAULT_BASE_URL);
        }
        return INSTANCE.baseUri;
    }

    /**
     * The value is stored exactly as given; unlike the constructor, no fallback is applied to null
     * or empty input.
     */
    public static void setBaseUri(String baseUri) {
        if (INSTANCE == null) {
            INSTANCE = new RoutingAPIUtils(DEFAULT_BASE_URL);
        }
        INSTANCE.baseUri = baseUri;
    }

    public static String getCrossPlatformInfo() {
        if (INSTANCE == null) {
            INSTANCE = new RoutingAPIUtils(DEFAULT_BASE_URL);
        }
        return INSTANCE.crossPlatformInfo;
    }

    public static void setCrossPlatformInfo(String crossPlatformInfo) {
        if (INSTANCE == null) {
            INSTANCE = new RoutingAPIUtils(DEFAULT_BASE_URL);
        }
        INSTANCE.crossPlatformInfo = crossPlatformInfo;
    }

    /**
     * Replaces baseUri only when the resource exists; otherwise the current value is kept.
     */
    public void init (Context context) {
        int resId = context.getResources().
                getIdentifier("nbnav_base_uri", "string", context.getPackageName());

        if (resId != 0) {
            baseUri = context.getString(resId);
        }
    }

}
