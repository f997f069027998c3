/*
 * Tests JSON reading and writing of the directions models against hand-built strings. step and leg
 * compose into RESPONSE, a two-leg route whose legs each hold a depart and an arrive step, so one
 * parse covers maneuvers, voice instructions and banner instructions. The first test reads fields,
 * writes the response back and compares both JSON trees, then checks that a second write repeats
 * the first exactly. The second test builds routes whose routeOptions geometry names the polyline
 * precision.
 */
package ai.garvevel.kits.directions.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ai.garvevel.kits.directions.models.instruction.BannerInstructions;
import ai.garvevel.kits.directions.models.instruction.VoiceInstructions;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.geojson.utils.PolylineUtils;
import com.google.gson.JsonParser;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class DirectionsResponseJsonTest {

    /**
     * The distance argument fills the step distance and both instructions'
     * distance_along_geometry, so a test can tell which step an instruction came from.
     */
    private static String step(String type, double distance, String banner, String voice) {
        return "{\"distance\":{\"value\":" + distance + "},\"duration\":{\"value\":10.0},"
                + "\"geometry\":\"_c`|@_c`|@\",\"name\":\"Main Street\",\"mode\":\"driving\","
                + "\"driving_side\":\"right\",\"weight\":11.0,"
                + "\"maneuver\":{\"coordinate\":{\"latitude\":52.1,\"longitude\":13.1},"
                + "\"bearing_before\":0.0,\"bearing_after\":90.0,\"instruction\":\"" + banner + "\","
                + "\"maneuver_type\":\"" + type + "\",\"modifier\":\"left\"},"
                + "\"voiceInstructions\":[{\"distance_along_geometry\":" + distance + ",\"instruction\":\""
                + voice + "\",\"unit\":\"meters\"}],"
                + "\"bannerInstructions\":[{\"distance_along_geometry\":" + distance + ","
                + "\"primary\":{\"text\":\"" + banner + "\",\"type\":\"" + type + "\",\"modifier\":\"left\","
                + "\"components\":[{\"text\":\"" + banner + "\",\"type\":\"text\"}]}}]}";
    }

    /**
     * The depart step carries the leg's distance and the arrive step 0.0. For "Second leg", the
     * depart voice instruction therefore lies at 1200.0.
     */
    private static String leg(String summary, double distance) {
        return "{\"distance\":{\"value\":" + distance + "},\"duration\":{\"value\":20.0},\"summary\":\""
                + summary + "\",\"steps\":[" + step("depart", distance, "Head east", "Head east on Main Street")
                + "," + step("arrive", 0.0, "Arrive", "You have arrived") + "]}";
    }

    /**
     * The route totals match its legs: 1200.5 + 1200.0 = 2400.5 and 2 × 20 s = 40 s.
     */
    private static final String RESPONSE = "{\"status\":\"Ok\",\"routes\":[{\"routeIndex\":\"0\","
            + "\"distance\":2400.5,\"duration\":40.0,\"geometry\":\"_c`|@_c`|@_ibE_ibE\",\"weight\":41.0,"
            + "\"weight_name\":\"routability\",\"legs\":[" + leg("First leg", 1200.5) + ","
            + leg("Second leg", 1200.0) + "]}]}";

    @Test
    public void twoLegRouteWithInstructionsParsesAndWritesBackTheSameValues() {
        DirectionsResponse response = DirectionsResponse.fromJson(RESPONSE);

        // The JSON member status is read back as code().
        assertEquals("Ok", response.code());
        DirectionsRoute route = response.routes().get(0);
        assertEquals(2, route.legs().size());
        RouteLeg second = route.legs().get(1);
        assertEquals("Second leg", second.summary());
        assertEquals(1200.0, second.distance(), 0);
        LegStep depart = second.steps().get(0);
        assertEquals("depart", depart.maneuver().type());
        // The maneuver's latitude/longitude object becomes a Point in longitude-first order.
        assertEquals(Point.fromLngLat(13.1, 52.1), depart.maneuver().location());
        VoiceInstructions voice = depart.voiceInstructions().get(0);
        assertEquals("Head east on Main Street", voice.announcement());
        assertEquals(1200.0, voice.distanceAlongGeometry(), 0);
        BannerInstructions banner = depart.bannerInstructions().get(0);
        assertEquals("Head east", banner.primary().text());
        assertEquals("text", banner.primary().components().get(0).type());
        assertNull(banner.secondary());

        String written = response.toJson();
        // Comparing parsed trees ignores member order and spacing.
        assertEquals(JsonParser.parseString(RESPONSE), JsonParser.parseString(stripNulls(written)));
        // A second round trip must give the very same string, so writing is stable.
        assertEquals(written, DirectionsResponse.fromJson(written).toJson());
    }

    @Test
    public void routeGeometryIsReadInThePrecisionTheRequestAskedFor() {
        List<Point> points = Arrays.asList(Point.fromLngLat(13.4, 52.52), Point.fromLngLat(13.41, 52.53));
        for (String geometry : new String[] {"polyline", "polyline6"}) {
            int precision = geometry.equals("polyline") ? 5 : 6;
            String json = "{\"routeIndex\":\"0\",\"distance\":1.0,\"duration\":1.0,\"geometry\":\""
                    + PolylineUtils.encode(points, precision).replace("\\", "\\\\") + "\",\"legs\":[],"
                    + "\"routeOptions\":{\"baseUrl\":\"http://127.0.0.1\",\"mode\":\"car\",\"key\":\"k\","
                    + "\"geometry\":\"" + geometry + "\"}}";
            DirectionsRoute route = DirectionsRoute.fromJson(json);
            assertEquals(precision, route.precision());
            // Decoding at the wrong precision would scale each coordinate by ten: 13.4 encoded at
            // precision 6 is 13400000, which read at precision 5 becomes 134.0.
            assertEquals(points, LineString.fromPolyline(route.geometry(), route.precision()).coordinates());
        }
    }

    /** The adapters write absent members as null; the input leaves them out. */
    private static String stripNulls(String json) {
        // Gson's default serializer omits null members, so parsing and writing again drops them.
        return new com.google.gson.Gson().toJson(JsonParser.parseString(json));
    }
}
