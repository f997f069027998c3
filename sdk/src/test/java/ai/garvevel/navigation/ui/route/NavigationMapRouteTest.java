package ai.garvevel.navigation.ui.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.maps.core.Style;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.navigation.core.navigation.SessionFixture;
import ai.garvevel.navigation.ui.NavLauncherConfig;
import ai.garvevel.navigation.ui.NavigationScreen;
import ai.garvevel.navigation.ui.NavigationView;
import java.time.Duration;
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
        routes = SessionFixture.fetchRoutes(true);
        screen = NavigationScreen.launch(NavLauncherConfig.builder(routes.get(0)).routes(routes)
                .shouldSimulateRoute(true).build());
        return screen.activity().getNavigationView();
    }

    @Test
    public void tappingTheAlternativeMakesItPrimary() throws Exception {
        NavigationView view = launch();
        GarvevelMap map = view.retrieveNavGarvevelMap().retrieveMap();
        Point turn = routes.get(1).legs().get(0).steps().get(1).maneuver().location();

        map.performClick(new LatLng(turn.latitude(), turn.longitude()));
        assertEquals(routes.get(1).geometry(), view.retrieveGarvevelNav().getRoute().geometry());
    }

    @Test
    public void onceUnderWayAtTheForkTheAlternativeIsDropped() throws Exception {
        NavigationView view = launch();
        assertEquals(2, view.navigationViewModel.routes.getValue().size());

        screen.drive(Duration.ofSeconds(2));
        assertEquals(1, view.navigationViewModel.routes.getValue().size());
        assertEquals(routes.get(0).geometry(), view.navigationViewModel.routes.getValue().get(0).geometry());
    }

    /** With the dissolved route on, the travelled part of the active line is trimmed further as the drive goes. */
    @Test
    public void theTravelledPartOfTheRouteIsTrimmedAsTheDriveGoes() throws Exception {
        screen = NavigationScreen.launch(NavLauncherConfig.builder(SessionFixture.fetchTwoLegRoute())
                .shouldSimulateRoute(true).dissolvedRouteEnabled(true).build());
        Style style = screen.activity().getNavigationView().retrieveNavGarvevelMap().retrieveMap().getStyle();
        screen.drive(Duration.ofSeconds(2));
        float early = trimmed(style);
        screen.drive(Duration.ofSeconds(8));

        assertEquals("visible", style.getLayer("nbmap-nav-active-layer").getVisibility().getValue());
        assertTrue(early > 0);
        assertTrue(trimmed(style) > early + 0.05);
    }

    private static float trimmed(Style style) {
        Float[] offset = (Float[]) style.getLayer("nbmap-nav-active-layer").getProperty("line-trim-offset").getValue();
        return offset[1];
    }
}
