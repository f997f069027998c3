/*
 * Exercises route fetching against a local routing server that each test starts, with the SDK and
 * RouteFetcher pointed at its base URL and Robolectric's network marked validated. Each test calls
 * NBNavigation.fetchRoute with the shared callback and then polls through awaitResult until the
 * callback has stored either routes or an error. It then checks what arrived, that it arrived on
 * the main looper, and how many requests the server recorded. setUp has to finish before any fetch
 * so that the base URIs and network capabilities are already in place, and tearDown stops the
 * server.
 */
package ai.garvevel.navigation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.geojson.utils.PolylineUtils;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.core.routefetcher.RouteFetcher;
import ai.garvevel.navigation.core.offline.RouteMode;
import ai.garvevel.navigation.core.offline.RoutingConfig;
import ai.garvevel.navigation.core.routefetcher.GarvevelRoutingCallback;
import ai.garvevel.stubs.server.RoutingServer;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** NBNavigation.fetchRoute → RoutingHolder → RouteRequestTask → SimpleRouteFetcher → routing server. */
@RunWith(RobolectricTestRunner.class)
public class NBNavigationTest {
    /**
     * Points are built longitude first; the route via WAYPOINT is expected to come back with two
     * legs.
     */
    private static final Point ORIGIN = Point.fromLngLat(13.40, 52.52);
    private static final Point WAYPOINT = Point.fromLngLat(13.42, 52.53);
    private static final Point DESTINATION = Point.fromLngLat(13.45, 52.50);

    private RoutingServer server;
    /**
     * Only the callback sets these; JUnit makes a fresh instance per test, so routes and error
     * start null, which is the condition awaitResult waits on.
     */
    private List<DirectionsRoute> routes;
    private Throwable error;
    /**
     * Whether the most recent callback ran on the main looper's thread.
     */
    private boolean onMain;

    /**
     * Both methods record their outcome and the thread check, so awaitResult stops as soon as
     * either result field becomes non-null.
     */
    private final GarvevelRoutingCallback callback = new GarvevelRoutingCallback() {
        @Override
        public void onRoutingReady(List<DirectionsRoute> list) {
            routes = list;
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onRoutingError(Throwable throwable) {
            error = throwable;
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }
    };

    @Before
    public void setUp() throws Exception {
        // The server has to be running before its baseUrl is handed to the SDK below.
        server = RoutingServer.start();
        Garvevel.getInstance(RuntimeEnvironment.getApplication(), "test-key");
        Garvevel.setBaseUri(server.baseUrl());
        // RouteFetcher gets the same base URL as Garvevel, so requests from both reach the stub
        // server.
        RouteFetcher.setApiBaseUri(server.baseUrl());
        // Each test starts with a validated network; the offline test overrides this itself.
        setNetwork(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchRouteViaWaypointGivesTwoLegRouteWhoseDistanceMatchesItsGeometry() throws Exception {
        // This overload takes origin and destination separately, plus an unbuilt params builder
        // that carries only the waypoint.
        NBNavigation.fetchRoute(ORIGIN, DESTINATION,
                RouteRequestParams.builder().waypoints(Collections.singletonList(WAYPOINT)), callback);
        awaitResult();

        // Using the error text as the message makes a failed fetch report why routes is null.
        assertNotNull(String.valueOf(error), routes);
        assertTrue(onMain);
        DirectionsRoute route = routes.get(0);
        assertEquals(2, route.legs().size());
        // The geometry is decoded with the route's own precision, then summed as straight
        // segments; for example, three points give two segment distances added together.
        List<Point> line = PolylineUtils.decode(route.geometry(), route.precision());
        double length = 0;
        for (int i = 1; i < line.size(); i++) {
            length += TurfMeasurement.distance(line.get(i - 1), line.get(i), "meters");
        }
        // The server's reported distance must match the summed geometry length to within one
        // metre.
        assertEquals(length, route.distance(), 1.0);
        // The two leg distances must add up to the route distance, also to within one metre.
        assertEquals(route.distance(), route.legs().get(0).distance() + route.legs().get(1).distance(), 1.0);
    }

    /** An HTTP error status is retried as configured (7 clamps to 3) and then reaches onRoutingError. */
    @Test
    public void rejectedRequestReachesOnRoutingErrorAfterTheRetries() throws Exception {
        // An empty key makes the server answer 401, which the error message is checked for below.
        RouteRequestParams params = RouteRequestParams.builder().key("")
                .origin(ORIGIN).destination(DESTINATION).build();
        NBNavigation.fetchRoute(params, new RoutingConfig(RouteMode.ONLINE_ONLY, 20000L, 30000L, 7, 0L), callback);
        awaitResult();

        assertNotNull(error);
        assertTrue(error.getMessage(), error.getMessage().contains("code:401"));
        assertTrue(onMain);
        // The first attempt plus the three retries left after clamping gives four requests.
        assertEquals(4, server.requests().size());
    }

    @Test
    public void withoutValidatedNetworkNothingIsSentAndOnRoutingErrorIsCalled() throws Exception {
        // The capabilities keep INTERNET but lose VALIDATED.
        setNetwork(false);
        NBNavigation.fetchRoute(RouteRequestParams.builder().origin(ORIGIN).destination(DESTINATION).build(), callback);
        awaitResult();

        assertNotNull(error);
        assertTrue(onMain);
        // No request reaches the server, so the network check happens before anything is sent.
        assertEquals(0, server.requests().size());
    }

    /**
     * Polls every 20 ms for up to 15 s, idling the main looper each time so callbacks posted there
     * can run; a timeout returns quietly and leaves the assertions to fail.
     */
    private void awaitResult() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (routes == null && error == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * INTERNET is always added and VALIDATED only on request; the capabilities are set for the
     * shadow manager's active network.
     */
    private static void setNetwork(boolean validated) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }
}
