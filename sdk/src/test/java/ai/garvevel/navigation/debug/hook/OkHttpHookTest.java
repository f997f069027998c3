/*
 * Checks that OkHttpHook.hookOkHttp, applied to a host's OkHttpClient.Builder, stores a route
 * request as a curl string in NavDataManager.lastCurl, and that the recorded route event later
 * carries that string. The test sends a GET to /navigation/json, then a call to another path that
 * must leave the capture unchanged. It then starts a recording and appends a ReplayRouteEventModel
 * built from the response. Reading the saved part file back shows the curl and the parsed request
 * stored next to the route.
 */
package ai.garvevel.navigation.debug.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.garvevel.kits.directions.models.DirectionsResponse;
import ai.garvevel.navigation.debug.data.FilePathUtils;
import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.navigation.debug.model.ReplayRouteEventModel;
import ai.garvevel.stubs.server.RoutingServer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The curl capture hook on a host's OkHttp client, and the recorded route event it feeds. */
@RunWith(RobolectricTestRunner.class)
public class OkHttpHookTest {

    @Test
    public void routeRequestIsCapturedAsCurlAndAttachedToTheRecordedRoute() throws Exception {
        RoutingServer server = RoutingServer.start();
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            OkHttpHook.hookOkHttp(builder);
            OkHttpClient client = builder.build();
            String url = server.baseUrl() + "/navigation/json?key=k&origin=1.3,103.8&destination=1.31,103.81";
            String body;
            // try-with-resources closes the response after its body is read, and the body can be
            // read only once.
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                body = response.body().string();
            }
            // The hook writes the capture as the call runs, so it is readable right after execute
            // returns.
            String curl = NavDataManager.lastCurl;
            assertTrue(curl, curl.startsWith("curl -X GET ") && curl.endsWith(url));
            // Another request on the same client is not a route request and keeps the capture.
            client.newCall(new Request.Builder().url(server.baseUrl() + "/v1/traces").build()).execute().close();
            // The capture is unchanged after the second call.
            assertEquals(curl, NavDataManager.lastCurl);

            NavDataManager.init(RuntimeEnvironment.getApplication());
            NavDataManager.changeRecordNavigationState(true);
            NavDataManager.startRoute();
            NavDataManager.appendReplayReport(new ReplayRouteEventModel(DirectionsResponse.fromJson(body).routes().get(0)));

            // Part 1 of the current navigation's save file holds the appended event; the comma
            // before ] is removed so JSONArray can parse the file.
            String part = new String(Files.readAllBytes(Paths.get(FilePathUtils.getSavePath(NavDataManager.currentNavigation, 1))),
                    StandardCharsets.UTF_8);
            JSONObject data = new JSONArray(part.replace(",]", "]")).getJSONObject(0).getJSONObject("data");
            assertEquals(curl, data.getString("curlParam"));
            JSONObject request = data.getJSONObject("requestStruct");
            assertEquals("GET", request.getString("method"));
            // The URL's query parameters are parsed into params, so origin keeps its value from
            // the URL.
            assertEquals("1.3,103.8", request.getJSONObject("params").getString("origin"));
        } finally {
            server.stop();
        }
    }
}
