/*
 * Launches navigation either with a fetched primary route plus the server's alternative, or with a
 * single two-leg route, then drives the simulation and inspects the map. The tests cover route
 * selection, dropping the alternative, the trim offset of the active line, and the congestion runs
 * in the route source. launch keeps the fetched routes in a field so tests can compare geometries
 * against them. tearDown closes the screen if one was opened.
 */
package ai.garvevel.navigation.ui.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.DirectionsRouteBuilder;
import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.maps.core.Style;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.maps.style.sources.GeoJsonSource;
import ai.garvevel.navigation.core.navigation.SessionFixture;
import ai.garvevel.navigation.ui.NavLauncherConfig;
import ai.garvevel.navigation.ui.NavigationScreen;
import ai.garvevel.navigation.ui.NavigationView;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Alternative routes on the navigation screen: the routing server's alternative bends away from
 * the straight route right at the origin and turns 300 m beside the middle of each leg.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationMapRouteTest {
    private NavigationScreen screen;
    private List<DirectionsRoute> routes;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.close();
        }
    }

    private NavigationView launch() throws Exception {
        // With this argument the fetch is expected to return the primary route and one
        // alternative; the view model is later asserted to start with two.
        routes = SessionFixture.fetchRoutes(true);
        // Route 0 becomes the primary, and the whole list is passed so the alternative is shown
        // too.
        screen = NavigationScreen.launch(NavLauncherConfig.builder(routes.get(0)).routes(routes)
                .shouldSimulateRoute(true).build());
        return screen.activity().getNavigationView();
    }

    @Test
    public void tappingTheAlternativeMakesItPrimary() throws Exception {
        NavigationView view = launch();
        GarvevelMap map = view.retrieveNavGarvevelMap().retrieveMap();
        // The alternative's first turn lies beside the middle of the first leg, so a click there
        // lands on the alternative line, not the primary.
        Point turn = routes.get(1).legs().get(0).steps().get(1).maneuver().location();

        map.performClick(new LatLng(turn.latitude(), turn.longitude()));
        // After the click, the route used by navigation must have the alternative's geometry.
        assertEquals(routes.get(1).geometry(), view.retrieveGarvevelNav().getRoute().geometry());
    }

    @Test
    public void onceUnderWayAtTheForkTheAlternativeIsDropped() throws Exception {
        NavigationView view = launch();
        assertEquals(2, view.navigationViewModel.routes.getValue().size());

        // Two simulated seconds take the drive past the fork at the origin.
        screen.drive(Duration.ofSeconds(2));
        assertEquals(1, view.navigationViewModel.routes.getValue().size());
        assertEquals(routes.get(0).geometry(), view.navigationViewModel.routes.getValue().get(0).geometry());
    }

    /** With the dissolved route on, the travelled part of the active line is trimmed further as the drive goes. */
    @Test
    public void theTravelledPartOfTheRouteIsTrimmedAsTheDriveGoes() throws Exception {
        // The route is launched with the dissolved route turned on, which is what trims the active
        // line.
        screen = NavigationScreen.launch(NavLauncherConfig.builder(SessionFixture.fetchTwoLegRoute())
                .shouldSimulateRoute(true).dissolvedRouteEnabled(true).build());
        Style style = screen.activity().getNavigationView().retrieveNavGarvevelMap().retrieveMap().getStyle();
        screen.drive(Duration.ofSeconds(2));
        // Read after two seconds; it must already be above zero.
        float early = trimmed(style);
        screen.drive(Duration.ofSeconds(8));

        assertEquals("visible", style.getLayer("nbmap-nav-active-layer").getVisibility().getValue());
        assertTrue(early > 0);
        // After eight more seconds the trimmed fraction must have grown by more than 0.05.
        assertTrue(trimmed(style) > early + 0.05);
    }

    /** Light traffic all along but heavy on the last segment: the line ends in a heavy run over that segment. */
    @Test
    public void aChangeOfTrafficOnTheLastSegmentGetsItsOwnRun() throws Exception {
        DirectionsRoute fetched = SessionFixture.fetchTwoLegRoute();
        List<Point> points = LineString.fromPolyline(fetched.geometry(), fetched.precision()).coordinates();
        // One congestion value per segment, so n points give n − 1 values; for example, five
        // points give [1, 1, 1, 3].
        List<Integer> congestion = new ArrayList<>(Collections.nCopies(points.size() - 1, 1));
        congestion.set(congestion.size() - 1, 3);
        // The congestion field is set directly through the concrete builder class.
        DirectionsRouteBuilder builder = (DirectionsRouteBuilder) fetched.toBuilder();
        builder.congestion = congestion;
        DirectionsRoute route = builder.build();
        screen = NavigationScreen.launch(NavLauncherConfig.builder(route).shouldSimulateRoute(true).build());
        GeoJsonSource source = screen.activity().getNavigationView().retrieveNavGarvevelMap().retrieveMap()
                .getStyle().getSourceAs("nbmap-navigation-route-source");

        List<Feature> runs = new ArrayList<>();
        // Waits up to 200 × 10 ms = 2 s until the source holds features that carry a congestion
        // property.
        for (int tries = 0; tries < 200 && runs.isEmpty(); tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            for (Feature feature : source.querySourceFeatures(null)) {
                if (feature.getStringProperty("congestion") != null) {
                    runs.add(feature);
                }
            }
        }
        assertEquals(2, runs.size());
        assertEquals("low", runs.get(0).getStringProperty("congestion"));
        // The low run covers every point but the last, and the heavy run covers the last two, so
        // they share a point; with five points that is p0–p3 and p3–p4.
        assertEquals(points.subList(0, points.size() - 1), ((LineString) runs.get(0).geometry()).coordinates());
        assertEquals("heavy", runs.get(1).getStringProperty("congestion"));
        assertEquals(points.subList(points.size() - 2, points.size()), ((LineString) runs.get(1).geometry()).coordinates());
    }

    /**
     * Returns the second element of the active layer's line-trim-offset, the value the trim test
     * tracks.
     */
    private static float trimmed(Style style) {
        Float[] offset = (Float[]) style.getLayer("nbmap-nav-active-layer").getProperty("line-trim-offset").getValue();
        return offset[1];
    }
}
