/*
 * Exercises SimpleRouteFetcher's off-route handling against a local RoutingServer. setUp marks the
 * Robolectric network as having internet and as validated, and points both Garvevel and
 * RouteFetcher at the server. Each test first fetches a route, then feeds off-route events through
 * offRoute. Every onRerouteReady or onReroutingError result is appended to the shared answers list
 * by the callback that withCallback registers, and awaitAnswers pumps the main looper until the
 * expected count arrives. One test checks the distance and time gate by counting answers and
 * server hits; the other checks that an error is reported and that a new reroute can start
 * afterwards.
 */
package ai.garvevel.navigation.core.routefetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.offroute.OffRouteEvent;
import ai.garvevel.navigation.ui.NBNavigation;
import ai.garvevel.stubs.server.RecordedRequest;
import ai.garvevel.stubs.server.RoutingServer;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Rerouting from an off-route event: SimpleRouteFetcher.onOffRoute gates the event, rebuilds the
 * request from the raw fix and RerouteAttempt asks the routing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RerouteTest {
    /**
     * The two endpoints share a latitude and differ only in longitude.
     */
    private static final Point ORIGIN = Point.fromLngLat(103.80, 1.30);
    private static final Point DESTINATION = Point.fromLngLat(103.82, 1.30);

    private RoutingServer server;
    /**
     * A CopyOnWriteArrayList, so callbacks can append and the test thread can read size and
     * elements without extra locking.
     */
    private final List<Object> answers = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives the active network the INTERNET and VALIDATED capabilities, so connectivity checks
        // made through ConnectivityManager see the device as online.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The maps singleton and the fetcher both use this server's base URL, so every route
        // request in this class is answered locally and counted by routingRequests.
        server = RoutingServer.start();
        Garvevel.getInstance(app, "test-key");
        Garvevel.setBaseUri(server.baseUrl());
        RouteFetcher.setApiBaseUri(server.baseUrl());
        // Sets the routing config to null so each test starts from the same registry state.
        RoutingStrategyRegistry.setRoutingConfig(null);
    }

    @After
    public void tearDown() {
        // setUp starts a fresh server for each test, so each one is stopped here.
        server.stop();
    }

    @Test
    public void gateSkipsRerouteWithin50mOrWithin8sOfTheLastOne() throws Exception {
        // fetchRoute makes one request of its own, which is why the count at the end of the test
        // is three.
        DirectionsRoute route = fetchRoute();
        SimpleRouteFetcher fetcher = withCallback(new SimpleRouteFetcher(route));
        NavProgress progress = new NavProgress(route);
        // The first fix lies 200 m north (bearing 0) of a point 500 m east (bearing 90) of ORIGIN.
        Point first = TurfMeasurement.destination(TurfMeasurement.destination(ORIGIN, 500, 90, "meters"), 200, 0, "meters");
        // onOffRoute returns true when it lets a reroute start.
        assertTrue(offRoute(fetcher, progress, first));
        awaitAnswers(1);
        assertTrue(answers.get(0) instanceof List);
        // These two fixes lie 30 m and 100 m north of the first one, on either side of the 50 m
        // limit in the test's name.
        Point near = TurfMeasurement.destination(first, 30, 0, "meters");
        Point far = TurfMeasurement.destination(first, 100, 0, "meters");
        // Both are refused right after the first reroute: within 8 s the time gate blocks them
        // whatever their distance.
        assertFalse(offRoute(fetcher, progress, near));
        assertFalse(offRoute(fetcher, progress, far));
        // As if the reroute had started 8 s ago: 30 m away is still too near, 100 m away goes.
        fetcher.rerouteStartedAt -= 8000;
        assertFalse(offRoute(fetcher, progress, near));
        assertTrue(offRoute(fetcher, progress, far));
        awaitAnswers(2);
        assertTrue(answers.get(1) instanceof List);
        // Three requests: the one from fetchRoute plus the two reroutes that were let through; the
        // three refused calls never reached the server.
        assertEquals(3, routingRequests());
    }

    @Test
    public void serverErrorReachesOnReroutingErrorAndReopensTheGate() throws Exception {
        DirectionsRoute route = fetchRoute();
        // A request with an empty key, which the server refuses (401).
        SimpleRouteFetcher fetcher = withCallback(new SimpleRouteFetcher(route.routeOptions().toBuilder().key("").build()));
        Point off = TurfMeasurement.destination(TurfMeasurement.destination(ORIGIN, 500, 90, "meters"), 200, 0, "meters");
        NavProgress progress = new NavProgress(route);
        assertTrue(offRoute(fetcher, progress, off));
        awaitAnswers(1);
        // The assertion message shows what arrived if a route list came back instead of an error.
        assertTrue("answer: " + answers.get(0), answers.get(0) instanceof Throwable);
        // The 401 status travels in the throwable's message.
        assertTrue(((Throwable) answers.get(0)).getMessage().contains("401"));
        // isRerouting is false once the error has been delivered.
        assertFalse(fetcher.isRerouting());
        // The failed reroute does not hold the next one back.
        assertTrue(offRoute(fetcher, progress, off));
        // A second answer shows that the second request ran all the way to a callback.
        awaitAnswers(2);
    }

    /**
     * Registers one callback that records routes and errors alike in answers, in arrival order;
     * tests tell success from failure by the element's type.
     */
    private SimpleRouteFetcher withCallback(SimpleRouteFetcher fetcher) {
        fetcher.addReroutingCallback(new GarvevelReroutingCallback() {
            @Override public void onRerouteReady(List<DirectionsRoute> routes) { answers.add(routes); }
            @Override public void onReroutingError(Throwable error) { answers.add(error); }
        });
        return fetcher;
    }

    /** The raw fix goes to the fetcher first, as the session's progress listener does. */
    private static boolean offRoute(SimpleRouteFetcher fetcher, NavProgress progress, Point at) {
        // Only latitude, longitude and a bearing of 0 are set on the fix.
        Location raw = new Location("gps");
        raw.setLatitude(at.latitude());
        raw.setLongitude(at.longitude());
        raw.setBearing(0f);
        fetcher.updateRawLocation(raw);
        OffRouteEvent event = new OffRouteEvent(at, progress, null, -1);
        event.setLocation(raw);
        // Returns onOffRoute's verdict, true when the gate let the reroute through.
        return fetcher.onOffRoute(event);
    }

    private void awaitAnswers(int count) throws InterruptedException {
        // Polls up to 500 times at 20 ms each, about 10 s, and idles the main looper every round
        // so callbacks posted there can run.
        for (int i = 0; i < 500 && answers.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The exact count is asserted, so an extra answer fails as well as a missing one.
        assertEquals(count, answers.size());
    }

    private static DirectionsRoute fetchRoute() throws InterruptedException {
        // Holds either the first route or the error; the final assertion prints whichever arrived
        // if it is not a route.
        AtomicReference<Object> fetched = new AtomicReference<>();
        NBNavigation.fetchRoute(ORIGIN, DESTINATION, "en", new GarvevelRoutingCallback() {
            @Override public void onRoutingReady(List<DirectionsRoute> routes) { fetched.set(routes.get(0)); }
            @Override public void onRoutingError(Throwable error) { fetched.set(error); }
        });
        // Uses the same polling as awaitAnswers: 500 rounds of 20 ms with the main looper idled
        // each time.
        for (int i = 0; i < 500 && fetched.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("route: " + fetched.get(), fetched.get() instanceof DirectionsRoute);
        return (DirectionsRoute) fetched.get();
    }

    private int routingRequests() {
        int count = 0;
        for (RecordedRequest request : server.requests()) {
            // Only route calls are counted, leaving out any other requests the SDK sends to the
            // same server.
            if (request.path().endsWith("/navigation/json")) {
                count++;
            }
        }
        return count;
    }
}
