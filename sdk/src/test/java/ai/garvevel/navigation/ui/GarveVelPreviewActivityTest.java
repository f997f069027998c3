/*
 * Opens GarveVelPreviewActivity on a fetched alternative route and checks the map it draws and how
 * the buttons step between maneuvers. open passes the route in the launching intent and runs the
 * activity through setup. The map is read from the activity's private field. After each button
 * press the main looper is idled, so the camera and the arrow sources are updated before they are
 * read. Routes with blanked step geometry check which maneuvers the preview keeps and where it
 * opens.
 */
package ai.garvevel.navigation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.maps.core.Style;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.maps.style.sources.GeoJsonSource;
import ai.garvevel.navigation.core.navigation.SessionFixture;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GarveVelPreviewActivity: the route on the map, then maneuver by maneuver with the two buttons. */
@RunWith(RobolectricTestRunner.class)
public class GarveVelPreviewActivityTest {

    @Test
    public void opensOnTheRouteAndTheButtonsStepThroughItsManeuvers() throws Exception {
        // The alternative bends through a turn in the middle of each leg: depart, turn, arrive.
        DirectionsRoute route = SessionFixture.fetchRoutes(true).get(1);
        List<LegStep> steps = route.legs().get(0).steps();
        GarveVelPreviewActivity activity = open(route);
        GarvevelMap map = map(activity);
        View right = activity.findViewById(R.id.right_btn);
        View left = activity.findViewById(R.id.left_btn);

        // The title and the route source check the first draw: the source's line must hold exactly
        // the route polyline decoded at the route's own precision.
        assertEquals(activity.getString(R.string.preview), activity.getSupportActionBar().getTitle());
        Style style = map.getStyle();
        GeoJsonSource routeSource = style.getSourceAs("nbmap-navigation-route-source");
        assertEquals(LineString.fromPolyline(route.geometry(), route.precision()).coordinates(),
                ((LineString) routeSource.querySourceFeatures(null).get(0).geometry()).coordinates());
        assertNotNull(style.getLayer("nbmap-navigation-arrow-shaft-layer"));
        assertNotNull(style.getLayer("nbmap-navigation-arrow-head-layer"));
        // It opens on the first maneuver, the turn, with the arrow drawn through it.
        assertCameraAt(steps.get(1).maneuver().location(), map);
        assertArrowThrough(steps.get(1).maneuver().location(), style);

        // One press right moves both camera and arrow to step 2, the arrival that ends the first
        // leg.
        right.performClick();
        idle();
        assertCameraAt(steps.get(2).maneuver().location(), map);
        assertArrowThrough(steps.get(2).maneuver().location(), style);

        // The first press back returns to the turn. The turn is the earliest maneuver the preview
        // offers, so the second press leaves the camera there and the left button is disabled.
        left.performClick();
        idle();
        left.performClick();
        idle();
        assertCameraAt(steps.get(1).maneuver().location(), map);
        assertFalse(left.isEnabled());
    }

    /** A step whose geometry decodes to nothing takes no place among the maneuvers. */
    @Test
    public void stepsWithoutGeometryAreSkipped() throws Exception {
        DirectionsRoute route = SessionFixture.fetchRoutes(true).get(1);
        RouteLeg first = route.legs().get(0);
        List<LegStep> steps = new ArrayList<>(first.steps());
        // Empty geometry on the turn and the arrival of the first leg, so only its departure stays
        // from that leg.
        steps.set(1, steps.get(1).toBuilder().geometry("").build());
        steps.set(2, steps.get(2).toBuilder().geometry("").build());
        DirectionsRoute gaps = route.toBuilder()
                .legs(Arrays.asList(first.toBuilder().steps(steps).build(), route.legs().get(1))).build();

        GarveVelPreviewActivity activity = open(gaps);
        View right = activity.findViewById(R.id.right_btn);
        // depart, then the second leg's three steps: the last is reached on the third press.
        for (int press = 1; press <= 3; press++) {
            // Right must still be enabled before each of the three presses, and disabled after the
            // third, once the preview is on the last step of the second leg.
            assertTrue(right.isEnabled());
            right.performClick();
            idle();
        }
        assertFalse(right.isEnabled());
        List<LegStep> last = route.legs().get(1).steps();
        assertCameraAt(last.get(last.size() - 1).maneuver().location(), map(activity));
    }

    /** A route whose first step has no geometry opens on the maneuver that ends the next step. */
    @Test
    public void aFirstStepWithoutGeometryIsSkippedAndThePreviewOpens() throws Exception {
        DirectionsRoute route = SessionFixture.fetchRoutes(true).get(1);
        List<LegStep> steps = route.legs().get(0).steps();
        GarveVelPreviewActivity activity = open(firstStepBlank(route));
        // With step 0 blank, the preview opens on step 2 instead of step 1.
        assertCameraAt(steps.get(2).maneuver().location(), map(activity));
    }

    /** The route with no geometry on the first step of its first leg. */
    private static DirectionsRoute firstStepBlank(DirectionsRoute route) {
        List<RouteLeg> legs = new ArrayList<>(route.legs());
        List<LegStep> steps = new ArrayList<>(legs.get(0).steps());
        // An empty polyline string decodes to no points, which is what marks the step as having no
        // geometry.
        steps.set(0, steps.get(0).toBuilder().geometry("").build());
        legs.set(0, legs.get(0).toBuilder().steps(steps).build());
        return route.toBuilder().legs(legs).build();
    }

    /**
     * setup() takes the activity through its lifecycle until it is visible. The idle then runs the
     * work that startup posted to the main looper before the map is read.
     */
    private static GarveVelPreviewActivity open(DirectionsRoute route) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GarveVelPreviewActivity.class)
                .putExtra(GarveVelPreviewActivity.KEY_OF_ROUTE, route);
        GarveVelPreviewActivity activity = Robolectric.buildActivity(GarveVelPreviewActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static GarvevelMap map(GarveVelPreviewActivity activity) throws Exception {
        // Read by reflection because the test has no other way to reach the map; renaming
        // mGarvevelMap makes this throw NoSuchFieldException.
        Field field = GarveVelPreviewActivity.class.getDeclaredField("mGarvevelMap");
        field.setAccessible(true);
        return (GarvevelMap) field.get(activity);
    }

    /**
     * Only the shaft line's vertices are measured, so the point must lie within 0.5 m of one
     * vertex, not merely near a segment.
     */
    private static void assertArrowThrough(Point point, Style style) {
        GeoJsonSource shaft = style.getSourceAs("nbmap-navigation-arrow-shaft-source");
        double nearest = Double.MAX_VALUE;
        for (Point p : ((LineString) shaft.querySourceFeatures(null).get(0).geometry()).coordinates()) {
            nearest = Math.min(nearest, TurfMeasurement.distance(p, point, "meters"));
        }
        assertEquals(0, nearest, 0.5);
    }

    private static void assertCameraAt(Point point, GarvevelMap map) {
        // A tolerance of 1e-9 degrees is well under a millimetre, so the camera must be centred on
        // the maneuver point itself.
        LatLng target = map.getCameraPosition().target;
        assertEquals(point.latitude(), target.getLatitude(), 1e-9);
        assertEquals(point.longitude(), target.getLongitude(), 1e-9);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
