/*
 * Checks how the navigation/json POST is built from RouteRequestParams, without sending it. Each
 * request goes through NBNavigationService.builder(params).build().post().request(), and the test
 * reads its headers, query and JSON body. The checks cover which fields are gated by other fields,
 * how lists are joined into strings, and when the key header is added.
 */
package ai.garvevel.navigation.core.routefetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.directions.models.RoutingBearing;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.Garvevel;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import okhttp3.Request;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the navigation/json POST body and headers, read off the built request. */
@RunWith(RobolectricTestRunner.class)
public class NBNavigationServiceTest {

    @Before
    public void setUp() {
        Garvevel.getInstance(RuntimeEnvironment.getApplication(), "test-key");
        // A local address on port 1; the requests here are only built, never executed, so it is
        // never reached.
        Garvevel.setBaseUri("http://127.0.0.1:1");
        RouteFetcher.setApiBaseUri("http://127.0.0.1:1");
        // The name of the key header is set through a static call.
        Garvevel.setApiKeyHeaderName("X-Api-Key");
    }

    @After
    public void tearDown() {
        // Clears the header name so that later tests don't send the header.
        Garvevel.setApiKeyHeaderName(null);
    }

    /** uturn avoidance, route_type, prefer and truck_type go out only for the flexible option. */
    @Test
    public void flexibleOnlyValuesAreSentOnlyForTheFlexibleOption() throws IOException {
        // One builder is reused for both options; only option() changes between the two bodies.
        RouteRequestParams.Builder builder = base().avoid(Arrays.asList("uturn", "toll"))
                .routeType("fastest").prefer("highway").truckType(Arrays.asList("a", "b"));

        JsonObject flexible = body(builder.option("flexible").build());
        // For flexible, both avoid values are kept and joined with "|".
        assertEquals("uturn|toll", flexible.get("avoid").getAsString());
        assertEquals("fastest", flexible.get("route_type").getAsString());
        assertEquals("highway", flexible.get("prefer").getAsString());
        assertEquals("a|b", flexible.get("truck_type").getAsString());

        JsonObject fast = body(builder.option("fast").build());
        // For fast, "uturn" is dropped from the same list and only "toll" remains.
        assertEquals("toll", fast.get("avoid").getAsString());
        assertFalse(fast.has("route_type"));
        assertFalse(fast.has("prefer"));
        assertFalse(fast.has("truck_type"));
    }

    /** Zero weight/axle load and an empty hazmat list stay out; turn_angle_range needs sharp_turn avoided. */
    @Test
    public void unsetValuesAndUngatedTurnAngleStayOut() throws IOException {
        // turnAngleRange(30) without sharp_turn in avoid must be left out, as must the empty
        // hazmat list; base() sets no weight or axle load.
        JsonObject plain = body(base().turnAngleRange(30).hazmatType(Collections.emptyList()).build());
        assertFalse(plain.has("truck_weight"));
        assertFalse(plain.has("truck_axle_load"));
        assertFalse(plain.has("hazmat_type"));
        assertFalse(plain.has("turn_angle_range"));

        JsonObject truck = body(base().turnAngleRange(30).avoid(Collections.singletonList("sharp_turn"))
                .truckWeight(5000).truckAxleLoad(2.5f).hazmatType(Arrays.asList("explosive", "gas")).build());
        // Here sharp_turn is avoided, so the 30 goes out.
        assertEquals(30, truck.get("turn_angle_range").getAsInt());
        assertEquals(5000, truck.get("truck_weight").getAsInt());
        assertEquals(2.5f, truck.get("truck_axle_load").getAsFloat(), 0f);
        assertEquals("explosive|gas", truck.get("hazmat_type").getAsString());
    }

    @Test
    public void listsAreJoinedAsTheServerReadsThem() throws IOException {
        JsonObject body = body(base()
                .waypoints(Arrays.asList(Point.fromLngLat(2.5, 1.23456789), Point.fromLngLat(4.0, 3.0)))
                .bearings(Arrays.asList(new RoutingBearing(90, 45), new RoutingBearing(180, 30)))
                .truckSize(Arrays.asList("400", "250", "1000"))
                .approaches(Arrays.asList("curb", "unrestricted"))
                .travelledRawLocations(Collections.singletonList(new TravelledRawLocation(1.0, 2.0, 5f, 90f)))
                .build());
        // Each waypoint is written latitude first, rounded to six decimals (1.23456789 becomes
        // 1.234568, 3.0 becomes 3). The pairs are joined with "|".
        assertEquals("1.234568,2.5|3,4", body.get("waypoints").getAsString());
        // Each bearing becomes "90,45"-style text, and the entries are joined with ";".
        assertEquals("90,45;180,30", body.get("bearings").getAsString());
        assertEquals("400,250,1000", body.get("truck_size").getAsString());
        assertEquals("curb;unrestricted", body.get("approaches").getAsString());
        // Travelled raw locations stay a JSON array instead of being joined into a string.
        assertTrue(body.get("travelled_raw_locations").isJsonArray());
    }

    /** The key header goes only with the access key the app set; the query always carries the key. */
    @Test
    public void keyHeaderIsSentOnlyForTheConfiguredAccessKey() {
        // base() sets no key, so the request uses the app's "test-key" and adds the header.
        Request own = request(base().build());
        assertEquals("test-key", own.header("X-Api-Key"));

        // A key other than the app's gets no header and is sent only as the key query parameter.
        Request other = request(base().key("other-key").build());
        assertNull(other.header("X-Api-Key"));
        assertEquals("other-key", other.url().queryParameter("key"));
    }

    private static RouteRequestParams.Builder base() {
        return RouteRequestParams.builder()
                .origin(Point.fromLngLat(13.4, 52.52)).destination(Point.fromLngLat(13.45, 52.5));
    }

    private static Request request(RouteRequestParams params) {
        // Builds the OkHttp Request from the POST call without executing it.
        return NBNavigationService.builder(params).build().post().request();
    }

    private static JsonObject body(RouteRequestParams params) throws IOException {
        // Writes the request body into an okio Buffer and parses it as UTF-8 JSON. It fails if the
        // body is not a JSON object.
        Buffer buffer = new Buffer();
        request(params).body().writeTo(buffer);
        return JsonParser.parseString(buffer.readUtf8()).getAsJsonObject();
    }
}
