// Stand-in for the map SDK's entry point (the map renderer is an outside SDK that can't be had
// here). It holds the application context, access key, base URI and api-key header name that the
// navigation code reads; the host app sets them.
package ai.garvevel.maps;

import android.content.Context;

public final class Garvevel {
    private static volatile Garvevel instance;
    private static volatile String baseUri;
    private static volatile String apiKeyHeaderName;

    private final Context applicationContext;
    private final String accessKey;

    private Garvevel(Context applicationContext, String accessKey) {
        this.applicationContext = applicationContext;
        this.accessKey = accessKey;
    }

    /** Initialises the SDK; a later call replaces the context and key. */
    public static synchronized Garvevel getInstance(Context context, String accessKey) {
        Context appContext = context.getApplicationContext();
        instance = new Garvevel(appContext != null ? appContext : context, accessKey);
        return instance;
    }

    public static void setBaseUri(String uri) {
        baseUri = uri;
    }

    public static void setApiKeyHeaderName(String headerName) {
        apiKeyHeaderName = headerName;
    }

    /** Null until getInstance has run. */
    public static Context getApplicationContext() {
        Garvevel current = instance;
        return current == null ? null : current.applicationContext;
    }

    /** Null until getInstance has run. */
    public static String getAccessKey() {
        Garvevel current = instance;
        return current == null ? null : current.accessKey;
    }

    public static String getBaseUri() {
        return baseUri;
    }

    public static String getApiKeyHeaderName() {
        return apiKeyHeaderName;
    }
}
