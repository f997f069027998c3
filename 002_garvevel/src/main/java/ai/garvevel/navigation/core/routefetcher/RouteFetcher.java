/*
 * Static entry points for route requests. The API base URL is stored on a shared ServerConfig
 * instance, which is created on first use by either accessor. getRoute copies the request params
 * and fills in the departure time, language and road info before building the service. The call is
 * then enqueued asynchronously through a TimedRouteCallback that wraps the caller's callback.
 * saveRouteRetrievalDuration stores a duration in shared preferences.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.kits.core.NBService;
import ai.garvevel.kits.directions.models.DirectionsResponse;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.directions.models.RouteRequestParamsBuilderImpl;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.internal.core.ServerConfig;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.Callback;

public class RouteFetcher {


    /**
     * The URL is trimmed, and a null, empty or non-HTTP(S) value throws before any config is
     * created or changed.
     */
    public static void setApiBaseUri(@NonNull String baseUri) {
        String normalized = baseUri == null ? "" : baseUri.trim();
        if (TextUtils.isEmpty(normalized)
                || !(normalized.startsWith("https://") || normalized.startsWith("http://"))) {
            throw new IllegalArgumentException("baseUri must be a non-empty HTTP(S) URL");
        }
        if (ServerConfig.instance == null) {
            ServerConfig.instance = new ServerConfig();
        }
        ServerConfig.instance.baseUrl = normalized;
    }

    @NonNull
    public static String getApiBaseUri() {
        if (ServerConfig.instance == null) {
            ServerConfig.instance = new ServerConfig();
        }
        return ServerConfig.instance.baseUrl;
    }

    public static void getRoute(final RouteRequestParams options, @NonNull Callback<DirectionsResponse> callback) {
        RouteRequestParams.Builder builder = options.toBuilder();
        // A missing or non-positive departure time becomes the current time in epoch seconds.
        int departureTime = options.departureTime();
        if (departureTime <= 0) {
            departureTime = (int) (System.currentTimeMillis() / 1000);
        }
        RouteRequestParamsBuilderImpl newBuilder = (RouteRequestParamsBuilderImpl)builder;
        newBuilder.departureTime = departureTime;

        // fix language code for Chinese
        String lang = options.language();
        // Only an exact "zh" is changed to "zh-Hans"; other values, including null, pass through
        // as given.
        if (TextUtils.equals(lang, "zh")) {
            lang = "zh-Hans";
        }
        newBuilder.language = lang;

        // force add max_speed to road info
        List<String> roadInfo = options.roadInfo();
        if (roadInfo == null) {
            roadInfo = new ArrayList<>();
        }
        // "max_speed" is added to a new list rather than to the one returned by options, and it is
        // never duplicated.
        if (!roadInfo.contains("max_speed")) {
            roadInfo = new ArrayList<>(roadInfo);
            roadInfo.add("max_speed");
        }
        newBuilder.roadInfo = roadInfo;

        RouteRequestParams newOptions = newBuilder.build();

        // Each request gets a random id. The start time is taken before the service is built, so
        // the timed callback's measurement includes building it.
        String requestId = UUID.randomUUID().toString();
        long startTime = System.currentTimeMillis();
        NBNavigationService.Builder serviceBuilder = NBNavigationService.builder(newOptions);
        ((NavigationServiceBuilder) serviceBuilder).requestId = requestId;
        NBService service = serviceBuilder.build();

        TimedRouteCallback timedCallback = new TimedRouteCallback(startTime, callback, newOptions);
        service.getCall().enqueue(timedCallback);
    }

    public static void saveRouteRetrievalDuration(double duration) {
        Context appContext = Garvevel.getApplicationContext();
        // The double is stored as its raw long bits, so a reader must decode it with
        // Double.longBitsToDouble.
        appContext.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE)
                .edit()
                .putLong("ROUTE_RETRIEVAL_DURATION", Double.doubleToRawLongBits(duration))
                .apply();
    }
}
