/*
 * Fetches a route from the offline engine in OFFLINE_ONLY mode, then switches to SMART and asks
 * SimpleRouteFetcher for a reroute from a point beside that route. The reroute's online tries are
 * refused, so the result must come from the engine. The test checks that the new route starts at
 * the raw fix and that the routing server saw exactly two requests. The offline engine is set up
 * before the routing server starts, and torn down after it stops.
 */
package ai.garvevel.navigation.core.offline;

import static ai.garvevel.navigation.core.offline.OfflineTestEnvironment.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.offroute.OffRouteEvent;
import ai.garvevel.navigation.core.routefetcher.GarvevelReroutingCallback;
import ai.garvevel.navigation.core.routefetcher.GarvevelRoutingCallback;
import ai.garvevel.navigation.core.routefetcher.SimpleRouteFetcher;
import ai.garvevel.navigation.ui.NBNavigation;
import ai.garvevel.stubs.server.RoutingServer;
import android.location.Location;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A reroute in SMART mode whose online source fails goes on to the registered offline engine
 * (RerouteAttempt's fallback from the first source to the next).
 */
@RunWith(RobolectricTestRunner.class)
public class RerouteFallbackTest {
    private static final Point ORIGIN = Point.fromLngLat(11.5, 48.1);
    private static final Point DESTINATION = Point.fromLngLat(11.55, 48.12);

    private RoutingServer server;

    @Before
    public void setUp() throws Exception {
        // Sets up Wi-Fi, the shared region server and a fresh engine, and waits for the engine's
        // init callback. It fails the test if init reports an error.
        OfflineTestEnvironment.initializeOffline();
        server = RoutingServer.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Puts the mode back to SMART and shuts the engine down, so the next test can initialize
        // its own.
        OfflineTestEnvironment.shutdownOffline();
    }

    @Test
    public void onlineFailureFallsBackToTheOfflineEngine() throws Exception {
        // The route comes from the offline engine; its options carry an empty key, which the
        // routing server refuses (401), so the online tries of the reroute fail.
        NBNavigation.setRuntimeConfig(RouteMode.OFFLINE_ONLY, OfflineDownloadNetworkPolicy.WIFI_ONLY);
        RouteRequestParams params = RouteRequestParams.builder()
                .baseUrl(server.baseUrl()).key("").mode("car").altCount(1)
                .truckWeight(0).departureTime(0).crossBorder(true).truckAxleLoad(0f)
                .language("en").unit("metric")
                .origin(ORIGIN).destination(DESTINATION).build();
        // Holds either the route list or the Throwable, so the instanceof check below tells
        // success from error, and the message shows the error.
        AtomicReference<Object> answer = new AtomicReference<>();
        NBNavigation.fetchRoute(params, new GarvevelRoutingCallback() {
            @Override public void onRoutingReady(List<DirectionsRoute> routes) { answer.set(routes); }
            @Override public void onRoutingError(Throwable error) { answer.set(error); }
        });
        // Idles the main looper every 20 ms until a callback has answered, for at most 750 rounds
        // (about 15 s).
        idleUntil(() -> answer.get() != null);
        assertTrue("route failed: " + answer.get(), answer.get() instanceof List);
        DirectionsRoute route = (DirectionsRoute) ((List<?>) answer.get()).get(0);

        // SMART makes the reroute try the online server first, where the empty key is refused,
        // before it goes on to the engine.
        NBNavigation.setRuntimeConfig(RouteMode.SMART, OfflineDownloadNetworkPolicy.WIFI_ONLY);
        // The fetcher is built on the offline route, so its reroute request carries that route's
        // options, empty key included.
        SimpleRouteFetcher fetcher = new SimpleRouteFetcher(route);
        AtomicReference<Object> reroute = new AtomicReference<>();
        fetcher.addReroutingCallback(new GarvevelReroutingCallback() {
            @Override public void onRerouteReady(List<DirectionsRoute> routes) { reroute.set(routes); }
            @Override public void onReroutingError(Throwable error) { reroute.set(error); }
        });
        // About 80 m beside the route, a little way along it.
        Point beside = Point.fromLngLat(11.5105, 48.1030);
        Location raw = new Location("gps");
        raw.setLatitude(beside.latitude());
        raw.setLongitude(beside.longitude());
        // The raw fix must be set before onOffRoute, because the reroute's start is checked
        // against it below.
        fetcher.updateRawLocation(raw);
        // The test requires onOffRoute to return true for this event.
        assertTrue(fetcher.onOffRoute(new OffRouteEvent(beside, new NavProgress(route), null)));
        idleUntil(() -> reroute.get() != null);
        assertTrue("reroute failed: " + reroute.get(), reroute.get() instanceof List);
        DirectionsRoute rerouted = (DirectionsRoute) ((List<?>) reroute.get()).get(0);
        Point start = rerouted.legs().get(0).steps().get(0).maneuver().location();
        // A tolerance of 1e-5 degrees is roughly a metre, so the new route must begin at the raw
        // fix itself.
        assertEquals(beside.longitude(), start.longitude(), 1e-5);
        assertEquals(beside.latitude(), start.latitude(), 1e-5);
        // Online was asked first: the first try and its one retry.
        assertEquals(2, server.requests().size());
    }
}
