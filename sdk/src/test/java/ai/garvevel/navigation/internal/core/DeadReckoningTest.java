/*
 * Runs a full navigation session on the two-leg route with fixes fed in and the service run
 * forward in time. A progress listener stores each distance remaining, made negative when its
 * location carries the dead-reckoning extra, so each test can split GPS updates from predicted
 * ones. The tests cover three cases: a ten-second silence followed by fixes again; a silence just
 * before the waypoint that crosses into the next leg; and a GNSS first fix during the silence,
 * which must keep reckoning off.
 */
package ai.garvevel.navigation.internal.core;

import static ai.garvevel.navigation.core.navigation.SessionFixture.KEY;
import static ai.garvevel.navigation.core.navigation.SessionFixture.bindableService;
import static ai.garvevel.navigation.core.navigation.SessionFixture.drive;
import static ai.garvevel.navigation.core.navigation.SessionFixture.fetchTwoLegRoute;
import static ai.garvevel.navigation.core.navigation.SessionFixture.gpsFix;
import static ai.garvevel.navigation.core.navigation.SessionFixture.report;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigation.NavigationService;
import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * GPS loss mid-route: when fixes stop, the session goes on along the route from the last fix's
 * speed (dead reckoning) until fixes return.
 */
@RunWith(RobolectricTestRunner.class)
public class DeadReckoningTest {

    /**
     * Speed in m/s; with one fix a second, each fix is 10 m further along the route.
     */
    private static final float SPEED = 10;

    private final Application app = RuntimeEnvironment.getApplication();
    private DirectionsRoute route;
    private NavigationService service;
    private GarvevelNav nav;
    /** Distance remaining of each progress update, negative when the update was dead-reckoned. */
    private final List<Double> updates = new ArrayList<>();

    @Before
    public void startSession() throws Exception {
        route = fetchTwoLegRoute();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = bindableService();
        nav = new GarvevelNav(app, KEY, NavEngineConfig.builder().build());
        // The sign encodes the source, so a single list keeps the order of GPS and predicted
        // updates.
        nav.addProgressChangeListener((location, progress) -> {
            boolean reckoned = location.getExtras() != null
                    && location.getExtras().getBoolean("key_location_from_dead_reckoning_route");
            updates.add(reckoned ? -progress.distanceRemaining : progress.distanceRemaining);
        });
        nav.startNavigation(route);
        // The session runs for 250 ms before any fix arrives.
        drive(service, Duration.ofMillis(250));
    }

    /** One fix a second, second from to second until, at SPEED along the route. */
    private void fixes(int from, int until) {
        for (int second = from; second < until; second++) {
            // The fix for second s lies s × SPEED along the route; second 3 is at 30 m.
            report(gpsFix(route, second * SPEED, SPEED, 5));
            drive(service, Duration.ofSeconds(1));
        }
    }

    /**
     * Keeps only the negative entries and flips them back, giving the distances remaining of the
     * predicted updates in the order they came.
     */
    private static List<Double> reckoned(List<Double> updates) {
        List<Double> reckoned = new ArrayList<>();
        for (double update : updates) {
            if (update < 0) {
                reckoned.add(-update);
            }
        }
        return reckoned;
    }

    @Test
    public void progressKeepsMovingThroughTenSecondsWithoutFixesAndFollowsGpsAgainAfter() {
        // Ten fixes, from 0 m to 90 m along the route.
        fixes(0, 10);
        double lastGps = updates.get(updates.size() - 1);
        assertTrue(reckoned(updates).isEmpty());

        drive(service, Duration.ofSeconds(10));
        List<Double> reckoned = reckoned(updates);
        assertTrue("dead-reckoned updates: " + reckoned, reckoned.size() >= 5);
        // The first prediction is further along than the last fix.
        assertTrue(reckoned.get(0) < lastGps);
        for (int i = 1; i < reckoned.size(); i++) {
            // Each prediction is about one second, 10 m, after the one before, within 2 m.
            assertEquals("one second at the last speed", SPEED, reckoned.get(i - 1) - reckoned.get(i), 2);
        }

        int resumedAt = updates.size();
        // Fixes start again at 200 m and go on to 240 m.
        fixes(20, 25);
        List<Double> resumed = updates.subList(resumedAt, updates.size());
        // Exactly one update per fix, and none of them predicted, shows that reckoning stopped as
        // soon as fixes came back.
        assertEquals(5, resumed.size());
        assertTrue(reckoned(resumed).isEmpty());
        // The first returning fix is 200 m along, so the distance remaining is the route length
        // minus 200, within 10 m.
        assertEquals(route.distance() - 20 * SPEED, resumed.get(0), 10);
        // Ends the session the test started.
        nav.onDestroy();
    }

    @Test
    public void aSilenceNearTheWaypointIsReckonedIntoTheNextLegWithoutSkippingAFix() {
        // The last fix comes 40 m before the waypoint, so the first prediction holds only the
        // rest of the first leg and the next leg's predictions are queued behind it.
        fixes(0, 37);
        // Twelve silent seconds, enough to cross the waypoint.
        drive(service, Duration.ofSeconds(12));

        List<Double> reckoned = reckoned(updates);
        assertTrue("dead-reckoned updates: " + reckoned, reckoned.size() >= 5);
        for (int i = 1; i < reckoned.size(); i++) {
            double step = reckoned.get(i - 1) - reckoned.get(i);
            // Each step must be positive and at most 11 m. A jump would mean a prediction was
            // skipped, and no step may move backwards across the leg change.
            assertTrue("no more than one second at the last speed: " + reckoned, step > 0 && step <= SPEED + 1);
        }
        nav.onDestroy();
    }

    @Test
    public void aGnssFixDuringTheSilenceKeepsDeadReckoningOff() {
        // Five fixes, from 0 m to 40 m.
        fixes(0, 5);
        // The last fix came a second ago; the GPS status check starts 2.5 s after it and waits
        // 2 s for satellites.
        drive(service, Duration.ofSeconds(2));
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Reports a GNSS first fix while the status check is still waiting for satellites.
        shadowOf(manager).simulateGnssStatusFirstFix(1000);
        drive(service, Duration.ofSeconds(8));

        // Only the five GPS updates arrive, so no reckoning started during the eight silent
        // seconds.
        assertEquals(5, updates.size());
        assertFalse(updates.stream().anyMatch(update -> update < 0));
        nav.onDestroy();
    }
}
