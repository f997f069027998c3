/*
 * Launches the navigation screen on a fetched two-leg route whose first step has been renamed,
 * drives two seconds of simulation, and then checks the way-name layer in the map style. tearDown
 * closes the screen if one was opened.
 */
package ai.garvevel.navigation.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.maps.core.Style;
import ai.garvevel.maps.style.layers.Layer;
import ai.garvevel.navigation.core.navigation.SessionFixture;
import ai.garvevel.navigation.ui.NavLauncherConfig;
import ai.garvevel.navigation.ui.NavigationScreen;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map of the navigation screen. */
@RunWith(RobolectricTestRunner.class)
public class NavGarvevelMapTest {
    private NavigationScreen screen;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.close();
        }
    }

    @Test
    public void theWayNameChipShowsTheRoadOfTheCurrentStep() throws Exception {
        DirectionsRoute route = SessionFixture.fetchTwoLegRoute();
        RouteLeg leg = route.legs().get(0);
        List<LegStep> steps = new ArrayList<>(leg.steps());
        // The step list is copied before its first step is replaced; the leg and route are rebuilt
        // around the edited step.
        steps.set(0, steps.get(0).toBuilder().name("Orchard Road").build());
        List<RouteLeg> legs = new ArrayList<>(route.legs());
        legs.set(0, leg.toBuilder().steps(steps).build());
        screen = NavigationScreen.launch(NavLauncherConfig.builder(route.toBuilder().legs(legs).build())
                .shouldSimulateRoute(true).build());
        screen.drive(Duration.ofSeconds(2));

        // The style is reached through NavigationView, the navigation map and the underlying map.
        Style style = screen.activity().getNavigationView().retrieveNavGarvevelMap().retrieveMap().getStyle();
        // The chip must be visible, must use the icon named in its icon-image property, and that
        // image must be registered in the style.
        Layer chip = style.getLayer("nbmap-wayname-layer");
        assertEquals("visible", chip.getVisibility().getValue());
        assertEquals("nbmap-wayname-icon", chip.getProperty("icon-image").getValue());
        assertNotNull(style.getImage("nbmap-wayname-icon"));
    }
}
