/*
 * Robolectric tests of a GarvevelNav session from start to teardown. Each test gets the fixture
 * service, starts navigation on a fetched two-leg route, and advances time with drive. Fixes come
 * from a replay engine or are pushed with report. Listeners record progress fractions, milestones
 * and navigation-running flags. The asserts check what reached them and whether the service and
 * its location thread stopped. session starts the shorter sessions and feeds the shared updates
 * and running lists, which start empty in each test because JUnit creates a new instance per test.
 */
package ai.garvevel.navigation.core.navigation;

import static ai.garvevel.navigation.core.navigation.SessionFixture.KEY;
import static ai.garvevel.navigation.core.navigation.SessionFixture.bindableService;
import static ai.garvevel.navigation.core.navigation.SessionFixture.drive;
import static ai.garvevel.navigation.core.navigation.SessionFixture.fetchTwoLegRoute;
import static ai.garvevel.navigation.core.navigation.SessionFixture.gpsFix;
import static ai.garvevel.navigation.core.navigation.SessionFixture.report;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.maps.location.engine.LocationEngine;
import ai.garvevel.navigation.core.location.replay.ReplayRouteLocationEngine;
import ai.garvevel.navigation.core.milestone.VoiceInstructionMilestone;
import ai.garvevel.navigation.core.routefetcher.SimpleRouteFetcher;
import ai.garvevel.navigation.core.utils.RouteUtils;
import android.Manifest;
import android.app.Application;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The navigation session: GarvevelNav → NavigationService → location thread → listeners. */
@RunWith(RobolectricTestRunner.class)
public class NavigationSessionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void simulatedDriveOverTwoLegsReportsProgressMilestonesAndBothArrivals() throws Exception {
        DirectionsRoute route = fetchTwoLegRoute();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NavigationService service = bindableService();
        // As the host simulates: the replay engine drives the route it was given.
        ReplayRouteLocationEngine replay = new ReplayRouteLocationEngine(app);
        // The replay has its route before the session starts; a later test shows that a route
        // assigned afterwards also works.
        replay.assign(route);
        GarvevelNav nav = new GarvevelNav(app, KEY, NavEngineConfig.builder().build(), replay,
                new SimpleRouteFetcher(route));

        List<Double> fractions = new ArrayList<>();
        List<String> milestones = new ArrayList<>();
        List<Integer> arrivals = new ArrayList<>();
        List<Boolean> running = new ArrayList<>();
        // The host's arrival rule: an arrival banner arms it, then the leg's end comes within
        // metersRemainingTillArrival.
        RouteUtils routeUtils = new RouteUtils();
        // A one-element array, so both lambdas can share and change the flag.
        boolean[] armed = {false};
        nav.addProgressChangeListener((location, progress) -> {
            fractions.add(progress.fractionTraveled);
            // An arrival is counted only while armed, then the flag is disarmed. One arming
            // therefore yields one arrival, however many updates fall under
            // metersRemainingTillArrival.
            if (armed[0] && progress.currentLegProgress.distanceRemaining
                    < nav.navEngineConfig().metersRemainingTillArrival()) {
                arrivals.add(progress.currentLegIndex);
                armed[0] = false;
            }
        });
        nav.addMilestoneEventListener((progress, instruction, milestone) -> {
            milestones.add((milestone instanceof VoiceInstructionMilestone ? "voice " : "banner ")
                    + progress.currentLegIndex + "." + progress.currentStepIndex + " " + instruction);
            // The |= keeps the flag set until the progress listener clears it.
            armed[0] |= routeUtils.isArrivalEvent(progress, milestone);
        });
        nav.addNavigationEventListener(running::add);

        nav.startNavigation(route);
        // 75 seconds of simulated driving cover both legs.
        drive(service, Duration.ofSeconds(75));

        // The service ran in the foreground with this notification id.
        assertEquals(5678, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(fractions.get(0) < 0.05);
        assertTrue(fractions.get(fractions.size() - 1) > 0.95);
        // fractionTraveled never decreases between consecutive updates.
        for (int i = 1; i < fractions.size(); i++) {
            assertTrue("fraction fell at update " + i, fractions.get(i) >= fractions.get(i - 1));
        }
        // Each entry is the kind, leg.step and the text; the first leg's arrival is announced at
        // 0.0 and the destination on leg 1.
        assertEquals(Arrays.asList(
                "voice 0.0 Head east",
                "banner 0.0 You have arrived at waypoint 1",
                "voice 0.0 You have arrived at waypoint 1",
                "banner 1.0 You have arrived at your destination",
                "voice 1.0 You have arrived at your destination"), milestones);
        // One arrival for each leg, in order.
        assertEquals(Arrays.asList(0, 1), arrivals);

        nav.onDestroy();
        // onDestroy must end the service's location thread within 5 seconds.
        service.handlerThread.thread.join(5000);
        assertFalse(service.handlerThread.thread.isAlive());
        int updates = fractions.size();
        // Five more seconds after teardown must add no progress update.
        drive(service, Duration.ofSeconds(5));
        assertEquals(Arrays.asList(true, false), running);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(updates, fractions.size());
        // Teardown also empties the dispatcher's camera listeners.
        assertTrue(nav.getEventDispatcher().cameraListeners.isEmpty());
    }

    /** Progress updates and navigation-running events of the session that session() starts. */
    private final List<Double> updates = new ArrayList<>();
    private final List<Boolean> running = new ArrayList<>();

    /** Starts a session with location permission on the given engine (null: the device's). */
    private GarvevelNav session(DirectionsRoute route, LocationEngine engine) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NavEngineConfig config = NavEngineConfig.builder().build();
        // A null engine selects the constructor that takes no engine.
        GarvevelNav nav = engine == null ? new GarvevelNav(app, KEY, config) : new GarvevelNav(app, KEY, config, engine);
        nav.addProgressChangeListener((location, progress) -> updates.add(progress.fractionTraveled));
        nav.addNavigationEventListener(running::add);
        nav.startNavigation(route);
        return nav;
    }

    @Test
    public void stoppingBeforeTheServiceConnectsEndsTheSession() throws Exception {
        DirectionsRoute route = fetchTwoLegRoute();
        NavigationService service = bindableService();
        // The user leaves at once, before the system has connected the service.
        session(route, null).stopNavigation();
        drive(service, Duration.ofSeconds(1));
        // A fix reported after the stop must produce no update.
        report(gpsFix(route, 10, 10, 5));
        drive(service, Duration.ofSeconds(1));

        assertEquals(Arrays.asList(true, false), running);
        // No binding is left behind, and the location thread was never created.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertNull(service.handlerThread);
        assertTrue(updates.isEmpty());
    }

    @Test
    public void aServiceTheSystemDestroysTakesNoMoreFixes() throws Exception {
        DirectionsRoute route = fetchTwoLegRoute();
        NavigationService service = bindableService();
        session(route, null);
        drive(service, Duration.ofSeconds(1));
        // One fix gives exactly one update, the baseline for the count after the destroy.
        report(gpsFix(route, 10, 10, 5));
        drive(service, Duration.ofSeconds(1));
        assertEquals(1, updates.size());

        // The service is destroyed as the system would do it, without stopNavigation.
        service.onDestroy();
        service.handlerThread.thread.join(5000);
        assertFalse(service.handlerThread.thread.isAlive());
        // A fix after the destroy must not raise the count.
        report(gpsFix(route, 20, 10, 5));
        drive(service, Duration.ofSeconds(1));
        assertEquals(1, updates.size());
    }

    @Test
    public void aReplayGivenItsRouteAfterTheSessionStartedDrivesIt() throws Exception {
        DirectionsRoute route = fetchTwoLegRoute();
        NavigationService service = bindableService();
        ReplayRouteLocationEngine replay = new ReplayRouteLocationEngine(app);
        // The replay starts with no route, and the session runs on it for a second before the
        // route is assigned.
        session(route, replay);
        drive(service, Duration.ofSeconds(1));
        replay.assign(route);
        drive(service, Duration.ofSeconds(10));

        // Ten seconds of replay must give at least eight updates that advance along the route.
        assertTrue("updates: " + updates, updates.size() >= 8);
        assertTrue(updates.get(updates.size() - 1) > updates.get(0));
    }

    @Test
    public void withoutLocationPermissionTheServiceStopsItself() throws Exception {
        DirectionsRoute route = fetchTwoLegRoute();
        NavigationService service = bindableService();
        // No permission is granted in this test, so the service has none.
        GarvevelNav nav = new GarvevelNav(app, KEY, NavEngineConfig.builder().build());
        List<Double> fractions = new ArrayList<>();
        nav.addProgressChangeListener((location, progress) -> fractions.add(progress.fractionTraveled));

        nav.startNavigation(route);
        drive(service, Duration.ofSeconds(1));
        report(gpsFix(route, 10, 10, 5));
        drive(service, Duration.ofSeconds(2));

        assertTrue(shadowOf(service).isStoppedBySelf());
        // It stopped without ever posting a foreground notification.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(fractions.isEmpty());
    }

    @Test
    public void fixesOf40MetresAccuracyOrWorseAreDropped() throws Exception {
        DirectionsRoute route = fetchTwoLegRoute();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NavigationService service = bindableService();
        // No engine given: the device's best engine, backed by its LocationManager.
        GarvevelNav nav = new GarvevelNav(app, KEY, NavEngineConfig.builder().build());
        List<Float> accepted = new ArrayList<>();
        nav.addRawLocationListener(location -> accepted.add(location.getAccuracy()));
        List<Double> fractions = new ArrayList<>();
        nav.addProgressChangeListener((location, progress) -> fractions.add(progress.fractionTraveled));
        nav.startNavigation(route);
        drive(service, Duration.ofSeconds(1));

        // A fix with 40 m accuracy is dropped and one with 39.9 m passes, so the cut rejects 40
        // and above.
        report(gpsFix(route, 10, 10, 40f));
        drive(service, Duration.ofSeconds(1));
        report(gpsFix(route, 20, 10, 39.9f));
        drive(service, Duration.ofSeconds(1));

        // The raw location listener sees only accepted fixes, so the filter runs before it.
        assertEquals(Arrays.asList(39.9f), accepted);
        assertEquals(1, fractions.size());
        nav.onDestroy();
        // Waits for the location thread so that it does not outlive the test.
        service.handlerThread.thread.join(5000);
    }
}
