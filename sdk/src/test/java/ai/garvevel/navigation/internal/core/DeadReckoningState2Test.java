/*
 * Checks the positions DeadReckoningState2 predicts after fixes stop. A navigation state is built
 * from two fixes on the two-leg route, one at the start and one 300 m along it, both at 10 m/s.
 * Reckoning is then started from the later fix. The first batch is checked for its distance from
 * the fix, its spacing and its timestamps. Further batches are taken until routeEnded is set, and
 * the second leg must start at the waypoint, end after a fixed count, and yield nothing more. A
 * speed of 0.5 m/s must yield no predictions.
 */
package ai.garvevel.navigation.internal.core;

import static ai.garvevel.navigation.core.navigation.SessionFixture.KEY;
import static ai.garvevel.navigation.core.navigation.SessionFixture.WAYPOINT;
import static ai.garvevel.navigation.core.navigation.SessionFixture.fetchTwoLegRoute;
import static ai.garvevel.navigation.core.navigation.SessionFixture.gpsFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import android.location.Location;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The positions dead reckoning predicts from the last fix. */
@RunWith(RobolectricTestRunner.class)
public class DeadReckoningState2Test {

    private static double meters(Location a, Point b) {
        // Measures along the ground with turf, in metres, between a predicted location and a
        // point.
        return TurfMeasurement.distance(Point.fromLngLat(a.getLongitude(), a.getLatitude()), b, "meters");
    }

    @Test
    public void predictionsFollowTheRouteAtTheLastSpeedOneSecondApartIntoTheNextLegAndStopAtItsEnd()
            throws Exception {
        DirectionsRoute route = fetchTwoLegRoute();
        GarvevelNav nav = new GarvevelNav(RuntimeEnvironment.getApplication(), KEY, NavEngineConfig.builder().build());
        nav.updateRoute(route);
        NavigationState state = new NavigationState();
        // Two fixes give the state a progress along the route to reckon from.
        state.computeProgress(nav, gpsFix(route, 0, 10, 5));
        Location last = gpsFix(route, 300, 10, 5);
        state.computeProgress(nav, last);

        DeadReckoningState2 reckoning = new DeadReckoningState2(state, last);
        // Copied into a mutable list, because later batches are added to it.
        List<Location> predicted = new ArrayList<>(reckoning.predictLocations(true));
        // The first lies two seconds ahead of the last fix, the rest one second (10 m) apart.
        assertEquals(20, meters(predicted.get(0), Point.fromLngLat(last.getLongitude(), last.getLatitude())), 1);
        for (int i = 1; i < predicted.size(); i++) {
            assertEquals(10, meters(predicted.get(i - 1), Point.fromLngLat(predicted.get(i).getLongitude(),
                    predicted.get(i).getLatitude())), 0.5);
            assertEquals(1000, predicted.get(i).getTime() - predicted.get(i - 1).getTime());
        }
        // The first prediction keeps the time of the last fix, though it lies 20 m ahead of it;
        // each later one is 1000 ms after the one before.
        assertEquals(last.getTime(), predicted.get(0).getTime());
        // Marks where the later batches start, so the waypoint check and the count below can index
        // into them.
        int firstLeg = predicted.size();
        // Each call with false continues from the previous batch until the state sets routeEnded.
        while (!reckoning.routeEnded) {
            predicted.addAll(reckoning.predictLocations(false));
        }
        // The second leg starts again at the waypoint and is walked to its end.
        assertEquals(0, meters(predicted.get(firstLeg), WAYPOINT), 0.5);
        // The later batches add 41 predictions in all, ending the second leg.
        assertEquals(firstLeg + 41, predicted.size());
        assertTrue(reckoning.predictLocations(false).isEmpty());

        last.setSpeed(0.5f);
        // A new state from the same fix, now moving at 0.5 m/s, predicts nothing.
        assertTrue(new DeadReckoningState2(state, last).predictLocations(true).isEmpty());
    }
}
