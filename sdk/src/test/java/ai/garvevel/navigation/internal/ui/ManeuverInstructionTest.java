/*
 * Builds a ManeuverInstruction from route progress 50 m along a two-leg route whose waypoint
 * carries injected lane JSON, then checks which lane lists survive. Each test edits the lanes
 * through RouteWithLanes, passes the route through a fresh GarvevelNav and NavigationState in
 * at50m, and reads the lanes field of the result.
 */
package ai.garvevel.navigation.internal.ui;

import static ai.garvevel.navigation.core.navigation.SessionFixture.KEY;
import static ai.garvevel.navigation.core.navigation.SessionFixture.gpsFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigation.SessionFixture;
import ai.garvevel.navigation.core.utils.DistanceFormatter;
import ai.garvevel.navigation.internal.core.NavigationState;
import ai.garvevel.navigation.ui.instruction.RouteWithLanes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which lanes of the upcoming intersection the banner gets, 50 m into a fetched route. */
@RunWith(RobolectricTestRunner.class)
public class ManeuverInstructionTest {
    /**
     * A lane that is valid and points straight; the tests pair it with a second lane to choose
     * which rule applies.
     */
    private static final String VALID_STRAIGHT = "{\"valid\":true,\"indications\":[\"straight\"]}";

    /**
     * Progress is computed twice on one NavigationState. The fix at 0 m is made only for its
     * effect on the state and its result is dropped. The instruction is built from the fix at 50
     * m.
     */
    private ManeuverInstruction at50m(DirectionsRoute route) {
        GarvevelNav nav = new GarvevelNav(RuntimeEnvironment.getApplication(), KEY, NavEngineConfig.builder().build());
        nav.updateRoute(route);
        NavigationState state = new NavigationState();
        state.computeProgress(nav, gpsFix(route, 0, 10, 5));
        DistanceFormatter formatter = new DistanceFormatter(RuntimeEnvironment.getApplication(), "en", "metric", 10);
        return new ManeuverInstruction(formatter, state.computeProgress(nav, gpsFix(route, 50, 10, 5)));
    }

    @Test
    public void lanesWithOneValidLaneReachTheBanner() throws Exception {
        DirectionsRoute route = RouteWithLanes.atTheWaypoint(SessionFixture.fetchTwoLegRoute(),
                "{\"valid\":false,\"indications\":[\"left\"]}", VALID_STRAIGHT);
        // Two lanes go in and both come out, the invalid left lane included, because one of the
        // pair is valid.
        assertEquals(2, at50m(route).lanes.size());
    }

    @Test
    public void aLaneIndicatedNoneDropsAllLanes() throws Exception {
        DirectionsRoute route = RouteWithLanes.atTheWaypoint(SessionFixture.fetchTwoLegRoute(),
                VALID_STRAIGHT, "{\"valid\":true,\"indications\":[\"none\"]}");
        // Both lanes are valid, but a single "none" indication is enough to set the whole list to
        // null.
        assertNull(at50m(route).lanes);
    }

    @Test
    public void lanesWithoutAValidOneAreDropped() throws Exception {
        DirectionsRoute route = RouteWithLanes.atTheWaypoint(SessionFixture.fetchTwoLegRoute(),
                "{\"valid\":false,\"indications\":[\"straight\"]}", "{\"indications\":[\"right\"]}");
        // Neither lane counts as valid: one says false and the other has no valid key at all, so
        // the list is dropped to null.
        assertNull(at50m(route).lanes);
    }
}
