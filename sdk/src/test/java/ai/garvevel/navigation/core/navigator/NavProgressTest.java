/*
 * Feeds GPS fixes built by SessionFixture at chosen distances along a fetched route into one
 * NavigationState, and checks the NavProgress that computeProgress returns. The tests walk a
 * two-leg route, or its alternative with a turn in each leg, across step and leg boundaries. They
 * read leg and step indices, remaining distance and waypoints, fraction traveled and the index of
 * the route point under the car. Each test loads its route with updateRoute before the first fix,
 * and later fixes are judged against what the state kept from earlier ones.
 */
package ai.garvevel.navigation.core.navigator;

import static ai.garvevel.navigation.core.navigation.SessionFixture.KEY;
import static ai.garvevel.navigation.core.navigation.SessionFixture.WAYPOINT;
import static ai.garvevel.navigation.core.navigation.SessionFixture.fetchRoutes;
import static ai.garvevel.navigation.core.navigation.SessionFixture.fetchTwoLegRoute;
import static ai.garvevel.navigation.core.navigation.SessionFixture.gpsFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.kits.turf.TurfMisc;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.internal.core.NavigationState;
import android.location.Location;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Where the location thread places each fix on the route (NavigationState.computeProgress):
 * steps, legs and the totals over the whole route.
 */
@RunWith(RobolectricTestRunner.class)
public class NavProgressTest {

    /**
     * JUnit builds a fresh instance for each test, so each test gets its own GarvevelNav with the
     * default engine config and its own NavigationState, and nothing carries over between tests
     * through these fields.
     */
    private final GarvevelNav nav = new GarvevelNav(RuntimeEnvironment.getApplication(), KEY,
            NavEngineConfig.builder().build());
    private final NavigationState state = new NavigationState();

    /**
     * Places a fix metersAlong the route, with speed 10 and accuracy 5, and returns the progress
     * computed for it. A NaN bearing means no heading. Any other value replaces the route heading
     * that gpsFix set, so a test can point the car north (0) while it is still on the eastward
     * first leg.
     */
    private NavProgress at(DirectionsRoute route, double metersAlong, float bearing) {
        Location fix = gpsFix(route, metersAlong, 10, 5);
        if (Float.isNaN(bearing)) {
            // A fix without a heading, as a standing device reports it.
            Location plain = new Location(fix.getProvider());
            plain.setLatitude(fix.getLatitude());
            plain.setLongitude(fix.getLongitude());
            plain.setAccuracy(fix.getAccuracy());
            plain.setTime(fix.getTime());
            fix = plain;
        } else {
            fix.setBearing(bearing);
        }
        // Successive calls share this state and nav, which is why the order of fixes within a test
        // matters.
        return state.computeProgress(nav, fix);
    }

    @Test
    public void theEndOfALegLeadsThroughItsArrivalIntoTheNextLeg() throws Exception {
        DirectionsRoute route = fetchTwoLegRoute();
        double firstLeg = route.legs().get(0).distance();
        double secondLeg = route.legs().get(1).distance();
        nav.updateRoute(route);
        // The first fix after updateRoute is flagged as a new route; later fixes on the same route
        // are not.
        assertTrue(at(route, 0, 90).isNewRoute);

        NavProgress progress = at(route, 200, 90);
        assertFalse(progress.isNewRoute);
        assertEquals(0, progress.currentLegIndex);
        // Remaining distance runs to the end of the route, not the leg: with legs of about 400 m
        // each, 200 m in leaves about 200 + 400 = 600 m.
        assertEquals(firstLeg - 200 + secondLeg, progress.distanceRemaining, 1);
        // Fraction traveled is taken over the whole route, e.g. 200 / 800 = 0.25 for two 400 m
        // legs, within 0.005.
        assertEquals(200 / route.distance(), progress.fractionTraveled, 0.005);

        // Exactly at the waypoint with a north heading, the progress is still in leg 0, on its
        // arrive step.
        progress = at(route, firstLeg, 0);
        assertEquals(0, progress.currentLegIndex);
        assertEquals("arrive", progress.currentLegProgress.currentStepProgress.currentStep.maneuver().type());

        // The first fix 100 m into the second leg reports leg 1, step 0 and one waypoint left, yet
        // it still counts the whole second leg as remaining.
        progress = at(route, firstLeg + 100, 0);
        assertEquals(1, progress.currentLegIndex);
        assertEquals(0, progress.currentStepIndex);
        assertEquals(1, progress.remainingWaypoints);
        assertEquals(secondLeg, progress.distanceRemaining, 1);

        // The same fix repeated now counts the 100 m already driven in the leg.
        progress = at(route, firstLeg + 100, 0);
        assertEquals(secondLeg - 100, progress.distanceRemaining, 1);
    }

    @Test
    public void nearItsEndAStepFinishesOnlyOnceTheHeadingFollowsTheNextManeuver() throws Exception {
        DirectionsRoute route = fetchTwoLegRoute();
        // The waypoint's arrival maneuver turns from east (90) to north (0).
        double nearWaypoint = route.legs().get(0).distance() - 5;
        nav.updateRoute(route);
        // A first fix at the start, so the fixes that follow are not treated as the first on a new
        // route.
        at(route, 0, 90);

        // 5 m short of the waypoint, a heading still east keeps step 0, and so does a fix with no
        // heading. Only a heading that already points north, the direction after the arrival
        // maneuver, moves to step 1, the arrive step.
        assertEquals(0, at(route, nearWaypoint, 90).currentStepIndex);
        assertEquals(0, at(route, nearWaypoint, Float.NaN).currentStepIndex);
        assertEquals(1, at(route, nearWaypoint, 0).currentStepIndex);
    }

    @Test
    public void aRollbackFromTheFirstStepOfALegGoesToTheLastStepOfThePreviousLeg() throws Exception {
        DirectionsRoute route = fetchTwoLegRoute();
        nav.updateRoute(route);
        NavProgress progress = at(route, route.legs().get(0).distance() + 100, 0);
        assertEquals(1, progress.currentLegIndex);

        // From the first step of leg 1, forward moves this progress to the last step of leg 0,
        // raises the waypoint count from 1 back to 2, and keeps the leg progress's own step index
        // equal to the top-level one.
        progress.forward(nav);

        assertEquals(0, progress.currentLegIndex);
        assertEquals(route.legs().get(0).steps().size() - 1, progress.currentStepIndex);
        assertEquals(2, progress.remainingWaypoints);
        assertEquals(progress.currentStepIndex, progress.currentLegProgress.currentStepIndex);
    }

    @Test
    public void inTheSecondLegTheRoutePointIndexLiesPastTheWaypoint() throws Exception {
        // The alternative bends through a turn beside each leg: a leg has two driven steps and
        // its arrival.
        DirectionsRoute route = fetchRoutes(true).get(1);
        // The loop walks the alternative in 10 m steps to 60 m past the waypoint, each fix heading
        // along the route as gpsFix computes it, so every step boundary is crossed in order.
        double firstLeg = route.legs().get(0).distance();
        nav.updateRoute(route);
        NavProgress progress = null;
        for (double along = 0; along <= firstLeg + 60; along += 10) {
            progress = at(route, along, gpsFix(route, along, 10, 5).getBearing());
        }
        assertEquals(1, progress.currentLegIndex);
        assertEquals(0, progress.currentStepIndex);

        // Linear search for the route point nearest the waypoint; the strict less-than keeps the
        // first of equally near points.
        int waypointIndex = 0;
        for (int i = 0; i < progress.routePoints.size(); i++) {
            Point point = progress.routePoints.get(i);
            if (TurfMeasurement.distance(point, WAYPOINT, "meters")
                    < TurfMeasurement.distance(progress.routePoints.get(waypointIndex), WAYPOINT, "meters")) {
                waypointIndex = i;
            }
        }
        // The car is 60 m past the waypoint, so its route point index must lie past the waypoint's
        // point in the same routePoints list.
        assertTrue("point " + progress.currentRoutePointIndex + " of the route, the waypoint is point " + waypointIndex,
                progress.currentRoutePointIndex > waypointIndex);
    }

    @Test
    public void theRoutePointIndexIsTheSegmentOfTheRouteGeometryUnderTheCar() throws Exception {
        DirectionsRoute route = fetchRoutes(true).get(1);
        // Halfway along the second driven step of the second leg, past five steps that each end
        // where the next begins.
        double target = route.legs().get(0).distance() + route.legs().get(1).steps().get(0).distance()
                + route.legs().get(1).steps().get(1).distance() / 2;
        nav.updateRoute(route);
        NavProgress progress = null;
        // Fixes every 10 m up to the target walk the state through each earlier step before the
        // target fix itself is given.
        for (double along = 0; along < target; along += 10) {
            progress = at(route, along, gpsFix(route, along, 10, 5).getBearing());
        }
        progress = at(route, target, gpsFix(route, target, 10, 5).getBearing());
        assertEquals(1, progress.currentLegIndex);
        assertEquals(1, progress.currentStepIndex);

        // nearestPointOnLine reports in its index property the segment of routePoints that the
        // snapped point lies on. That segment index, not the nearest vertex, is what
        // currentRoutePointIndex must equal.
        Location fix = gpsFix(route, target, 10, 5);
        int segment = TurfMisc.nearestPointOnLine(Point.fromLngLat(fix.getLongitude(), fix.getLatitude()),
                progress.routePoints).getNumberProperty("index").intValue();
        assertEquals(segment, progress.currentRoutePointIndex);
    }
}
