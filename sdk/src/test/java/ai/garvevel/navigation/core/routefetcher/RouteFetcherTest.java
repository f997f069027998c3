/*
 * Tests RouteFetcher.getRoute end to end against a local RoutingServer, through one Retrofit
 * Callback that stores the response or failure in fields and records whether it ran on the main
 * looper. Each test points the SDK and RouteFetcher at a server base URL, calls getRoute, then
 * lets awaitResult pump the main looper until a field is set. The first test checks both the
 * parsed routes and the recorded HTTP request. The second uses an address where nothing listens.
 * The third checks when NavDataManager keeps a curl copy of the request. The fields persist across
 * calls within a test, so the third test clears response before its second call.
 */
package ai.garvevel.navigation.core.routefetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.kits.directions.models.DirectionsResponse;
import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.IntersectionLanes;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.stubs.server.RecordedRequest;
import ai.garvevel.stubs.server.RoutingServer;
import android.content.Context;
import android.os.Looper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** RouteFetcher.getRoute → NBNavigationService POST navigation/json → routing server. */
@RunWith(RobolectricTestRunner.class)
public class RouteFetcherTest {
    /**
     * Written by callback and read by awaitResult's loop and the assertions; awaitResult stops as
     * soon as either response or failure is non-null.
     */
    private Response<DirectionsResponse> response;
    private Throwable failure;
    private boolean onMain;

    private final Callback<DirectionsResponse> callback = new Callback<DirectionsResponse>() {
        @Override
        public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> r) {
            response = r;
            // True only when Retrofit delivered the callback on the main looper, which the tests
            // assert.
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onFailure(Call<DirectionsResponse> call, Throwable t) {
            failure = t;
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }
    };

    /** The posted request; routes come back with banner and voice instructions, on main. */
    @Test
    public void getRoutePostsTheStampedRequestAndDeliversWrappedRoutesOnMain() throws Exception {
        // Started inside the test and stopped in finally, so a failing assertion still shuts the
        // server down.
        RoutingServer server = RoutingServer.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Garvevel.getInstance(context, "test-key");
            Garvevel.setBaseUri(server.baseUrl());
            RouteFetcher.setApiBaseUri(server.baseUrl());
            // Also has the key sent in an X-Api-Key header; the setting is reset to null in
            // finally so it does not carry into later tests.
            Garvevel.setApiKeyHeaderName("X-Api-Key");
            RouteRequestParams params = RouteRequestParams.builder()
                    .origin(Point.fromLngLat(13.4, 52.52)).destination(Point.fromLngLat(13.45, 52.5))
                    .waypoints(Collections.singletonList(Point.fromLngLat(13.42, 52.53)))
                    .language("zh").roadInfo(Collections.singletonList("toll")).build();

            RouteFetcher.getRoute(params, callback);
            awaitResult();

            assertNotNull(String.valueOf(failure), response);
            assertTrue(onMain);
            assertEquals(200, response.code());
            // Checks the parsed body: the first step of the first leg must carry both banner and
            // voice instructions.
            DirectionsRoute route = response.body().routes().get(0);
            LegStep first = route.legs().get(0).steps().get(0);
            assertFalse(first.bannerInstructions().isEmpty());
            assertFalse(first.voiceInstructions().isEmpty());
            // Before the right turn at the waypoint: left, straight and right lanes, right the one to take.
            List<IntersectionLanes> lanes = route.legs().get(0).steps().get(1).intersections().get(0).lanes();
            assertEquals(Arrays.asList(false, false, true), Arrays.asList(lanes.get(0).valid(), lanes.get(1).valid(),
                    lanes.get(2).valid()));
            assertEquals(Collections.singletonList("right"), lanes.get(2).indications());
            // The road info must give a speed limit of 50 at index 0, compared with zero
            // tolerance.
            assertEquals(50, route.roadInfo().getSpeedLimitAtIndex(0), 0);

            // The route call is the first request the server recorded.
            RecordedRequest request = server.requests().get(0);
            assertEquals("POST", request.method());
            assertEquals("/navigation/json", request.path());
            // Because of setApiKeyHeaderName, the key goes out both as the key query parameter and
            // as a header.
            assertEquals("test-key", request.queryParameter("key"));
            assertEquals("test-key", request.header("X-Api-Key"));
            assertTrue(request.header("Content-Type").startsWith("application/json"));
            assertTrue(request.header("User-Agent").startsWith("NBMobileSDK/1.0 App/"));
            assertEquals(context.getPackageName(), request.header("X-App-Android-Package-ID"));
            // UUID.fromString throws if the header is not a UUID; the same id must also be stored
            // under last_request_id in the NBNavigationRequest preferences.
            String requestId = request.header("X-Request-ID");
            UUID.fromString(requestId);
            assertEquals(requestId, context.getSharedPreferences("NBNavigationRequest", Context.MODE_PRIVATE)
                    .getString("last_request_id", null));

            JsonObject body = JsonParser.parseString(request.body()).getAsJsonObject();
            // The body puts latitude first: Point.fromLngLat(13.4, 52.52) becomes 52.52,13.4, and
            // the waypoint is written the same way.
            assertEquals("52.52,13.4", body.get("origin").getAsString());
            assertEquals("52.53,13.42", body.get("waypoints").getAsString());
            // The requested language zh is sent as zh-Hans.
            assertEquals("zh-Hans", body.get("lang").getAsString());
            // max_speed is added after the requested toll entry, joined with |.
            assertEquals("toll|max_speed", body.get("road_info").getAsString());
            // departure_time is in seconds and must be within 60 s of the current time.
            assertTrue(Math.abs(body.get("departure_time").getAsLong() - System.currentTimeMillis() / 1000) < 60);
            assertTrue(body.get("steps").getAsBoolean());
        } finally {
            Garvevel.setApiKeyHeaderName(null);
            server.stop();
        }
    }

    @Test
    public void unreachableServerReachesOnFailureOnMain() throws Exception {
        // Starts and then stops a server only to get a base URL on which nothing listens, so the
        // connection fails.
        RoutingServer server = RoutingServer.start();
        String baseUrl = server.baseUrl();
        server.stop();
        Garvevel.getInstance(RuntimeEnvironment.getApplication(), "test-key");
        Garvevel.setBaseUri(baseUrl);
        RouteFetcher.setApiBaseUri(baseUrl);

        RouteFetcher.getRoute(RouteRequestParams.builder()
                .origin(Point.fromLngLat(13.4, 52.52)).destination(Point.fromLngLat(13.45, 52.5)).build(), callback);
        awaitResult();

        // The failure must be an IOException delivered through onFailure; the message shows any
        // response that arrived instead.
        assertTrue(String.valueOf(response), failure instanceof IOException);
        assertTrue(onMain);
    }

    /** Debug mode (the debug data manager initialized) keeps the route request as curl for the debug report. */
    @Test
    public void routeRequestIsKeptAsCurlOnlyInDebugMode() throws Exception {
        RoutingServer server = RoutingServer.start();
        try {
            Garvevel.getInstance(RuntimeEnvironment.getApplication(), "test-key");
            RouteFetcher.setApiBaseUri(server.baseUrl());
            RouteRequestParams params = RouteRequestParams.builder()
                    .origin(Point.fromLngLat(13.4, 52.52)).destination(Point.fromLngLat(13.45, 52.5)).build();
            // Clearing application and resetting lastCurl leaves NavDataManager uninitialized, and
            // the first getRoute must leave lastCurl unchanged.
            NavDataManager.application = null;
            NavDataManager.lastCurl = "";
            RouteFetcher.getRoute(params, callback);
            awaitResult();
            assertEquals("", NavDataManager.lastCurl);

            // After init, the same request must be kept as a curl command starting with curl -X
            // POST and ending with the full URL, key query included.
            NavDataManager.init(RuntimeEnvironment.getApplication());
            // response is cleared so that awaitResult waits for the second call instead of
            // returning at once on the first result.
            response = null;
            RouteFetcher.getRoute(params, callback);
            awaitResult();
            assertTrue(NavDataManager.lastCurl, NavDataManager.lastCurl.startsWith("curl -X POST ")
                    && NavDataManager.lastCurl.endsWith(server.baseUrl() + "/navigation/json?key=test-key"));
        } finally {
            server.stop();
        }
    }

    /**
     * Polls every 20 ms for up to 15 s, idling the main looper so the main-thread callback can
     * run; it does not fail on timeout itself, the callers' assertions on response and failure do.
     */
    private void awaitResult() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (response == null && failure == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
