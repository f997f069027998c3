package ai.garvevel.navigation.core.offroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.core.routefetcher.RouteFetcher;
import ai.garvevel.maps.location.engine.LocationEngineProvider;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigation.NavigationService;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.routefetcher.GarvevelReroutingCallback;
import ai.garvevel.navigation.core.routefetcher.GarvevelRoutingCallback;
import ai.garvevel.navigation.core.routefetcher.RoutingStrategyRegistry;
import ai.garvevel.navigation.core.routefetcher.SimpleRouteFetcher;
import ai.garvevel.navigation.ui.NBNavigation;
import ai.garvevel.stubs.server.RoutingServer;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Off-route detection in a running session: fixes go through GarvevelNav into the location
 * pipeline (NavLocationHandler and the off-route engine, here the Java engine, as no offroute_jni
 * library is loaded) and out through OffRouteListener; the host's part (what the navigation view
 * model does) hands a reroute request to SimpleRouteFetcher and starts the new route. The engine
 * times its holds with the wall clock, so fixes are really spread over time: 10 a second, each
 * 1 m on at 10 m/s.
 */
@RunWith(RobolectricTestRunner.class)
public class OffRouteTest {
    private static final Point ORIGIN = Point.fromLngLat(103.80, 1.30);
    private static final Point DESTINATION = Point.fromLngLat(103.82, 1.30);
    /** The engine's start-up grace (5 s in the city profile) and a little more. */
    private static final long PAST_START_UP_MS = 5500;

    private RoutingServer server;
    private Application app;
    private GarvevelNav navigation;
    private final List<DirectionsRoute> newRoutes = new CopyOnWriteArrayList<>();
    private final List<Location> rerouteRequests = new CopyOnWriteArrayList<>();
    private final List<Location> offRouteReports = new CopyOnWriteArrayList<>();
    private volatile NavProgress lastProgress;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        server = RoutingServer.start();
        Garvevel.getInstance(app, "test-key");
        Garvevel.setBaseUri(server.baseUrl());
        RouteFetcher.setApiBaseUri(server.baseUrl());
        RoutingStrategyRegistry.setRoutingConfig(null);
    }

    @After
    public void tearDown() {
        if (navigation != null) {
            navigation.onDestroy();
        }
        server.stop();
    }

    @Test
    public void fixesHeldFarOffTheRouteRerouteOnceAndProgressFollowsTheNewRoute() throws Exception {
        startSession();
        Point at = drive(ORIGIN, 90, PAST_START_UP_MS, 5f);
        // 200 m beside the route, driving away from it, until the new route is there.
        Point off = TurfMeasurement.destination(at, 200, 0, "meters");
        long end = System.currentTimeMillis() + 10000;
        while (newRoutes.isEmpty() && System.currentTimeMillis() < end) {
            fix(off, 0, 5f);
            off = TurfMeasurement.destination(off, 1, 0, "meters");
        }
        assertEquals(1, newRoutes.size());
        DirectionsRoute newRoute = newRoutes.get(0);
        // The new route starts at the raw fix the reroute was asked from, not at its snap on the
        // old route.
        Location asked = rerouteRequests.get(0);
        Point askedAt = Point.fromLngLat(asked.getLongitude(), asked.getLatitude());
        assertTrue(metresNorthOfTheRoute(askedAt) > 190);
        assertEquals(0, TurfMeasurement.distance(askedAt, newRoute.routeOptions().origin(), "meters"), 1);

        // Driving on along the new route: the progress is the new route's, and no second reroute.
        LineString newLine = LineString.fromPolyline(newRoute.geometry(), newRoute.precision());
        for (int i = 0; i < 20; i++) {
            fix(TurfMeasurement.along(newLine, i, "meters"), TurfMeasurement.bearing(
                    TurfMeasurement.along(newLine, i, "meters"), TurfMeasurement.along(newLine, i + 1, "meters")), 5f);
        }
        assertSame(newRoute, lastProgress.route);
        assertEquals(1, rerouteRequests.size());
        assertEquals(2, routingRequests());
    }

    @Test
    public void fixesOnTheRouteTriggerNoReroute() throws Exception {
        startSession();
        drive(ORIGIN, 90, PAST_START_UP_MS + 1500, 5f);
        assertEquals(PuckState.SNAPPED, lastProgress.puckState);
        assertTrue(offRouteReports.isEmpty());
        assertTrue(rerouteRequests.isEmpty());
        assertEquals(1, routingRequests());
    }

    @Test
    public void poorFixesFarOffTheRouteKeepThePuckSnapped() throws Exception {
        startSession();
        Point at = drive(ORIGIN, 90, PAST_START_UP_MS, 5f);
        // Accuracy of 35 m (worse than the profile's 30 m gate, still accepted by the tracker).
        Point off = TurfMeasurement.destination(at, 200, 0, "meters");
        for (int i = 0; i < 20; i++) {
            fix(off, 0, 35f);
            off = TurfMeasurement.destination(off, 1, 0, "meters");
        }
        assertEquals(PuckState.SNAPPED, lastProgress.puckState);
        assertTrue(rerouteRequests.isEmpty());
        assertEquals(1, routingRequests());
    }

    /**
     * Fetches a route from the routing stand-in and starts a session on it, joined as the
     * navigation view model joins it: progress feeds the fetcher's raw location, a reroute request
     * goes to SimpleRouteFetcher.onOffRoute, and the new route is started.
     */
    private DirectionsRoute startSession() throws Exception {
        AtomicReference<Object> fetched = new AtomicReference<>();
        NBNavigation.fetchRoute(ORIGIN, DESTINATION, "en", new GarvevelRoutingCallback() {
            @Override public void onRoutingReady(List<DirectionsRoute> routes) { fetched.set(routes.get(0)); }
            @Override public void onRoutingError(Throwable error) { fetched.set(error); }
        });
        for (int i = 0; i < 500 && fetched.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("route: " + fetched.get(), fetched.get() instanceof DirectionsRoute);
        DirectionsRoute route = (DirectionsRoute) fetched.get();

        NavigationService service = Robolectric.setupService(NavigationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NavigationService.class), service.onBind(null));
        SimpleRouteFetcher fetcher = new SimpleRouteFetcher(route);
        fetcher.addReroutingCallback(new GarvevelReroutingCallback() {
            @Override public void onRerouteReady(List<DirectionsRoute> routes) {
                newRoutes.add(routes.get(0));
                navigation.startNavigation(routes.get(0));
            }
            @Override public void onReroutingError(Throwable error) { throw new AssertionError(error); }
        });
        navigation = new GarvevelNav(app, "test-key", NavEngineConfig.builder().build(),
                LocationEngineProvider.getBestLocationEngine(app), fetcher);
        navigation.addProgressChangeListener((location, progress) -> {
            fetcher.updateRawLocation(location);
            lastProgress = progress;
        });
        navigation.addOffRouteListener(new OffRouteListener() {
            @Override public void userOffRoute(boolean offRoute, Location location, String reason) {
                if (offRoute) {
                    offRouteReports.add(location);
                }
            }
            @Override public void onRerouteRequested(Location location, String reason) {
                rerouteRequests.add(location);
                OffRouteEvent event = new OffRouteEvent(Point.fromLngLat(location.getLongitude(), location.getLatitude()),
                        lastProgress, new ArrayList<>(), -1);
                event.setLocation(location);
                fetcher.onOffRoute(event);
            }
            @Override public void userOffRouteByRemoveLeg(int legIndex) { }
            @Override public boolean allowRerouteFrom(Location location) { return true; }
        });
        navigation.startNavigation(route);
        shadowOf(Looper.getMainLooper()).idle();
        return route;
    }

    /** Drives from a point on the given bearing for the given time; returns where it ends. */
    private Point drive(Point from, double bearing, long millis, float accuracy) throws Exception {
        Point at = from;
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            fix(at, bearing, accuracy);
            at = TurfMeasurement.destination(at, 1, bearing, "meters");
        }
        return at;
    }

    /** One fix at 10 m/s, then 100 ms for the pipeline. */
    private void fix(Point at, double bearing, float accuracy) throws Exception {
        Location location = new Location("gps");
        location.setLatitude(at.latitude());
        location.setLongitude(at.longitude());
        location.setAccuracy(accuracy);
        location.setSpeed(10f);
        location.setBearing((float) bearing);
        location.setTime(System.currentTimeMillis());
        navigation.updateLocation(location);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static double metresNorthOfTheRoute(Point point) {
        return TurfMeasurement.distance(Point.fromLngLat(point.longitude(), ORIGIN.latitude()), point, "meters");
    }

    private int routingRequests() {
        int count = 0;
        for (ai.garvevel.stubs.server.RecordedRequest request : server.requests()) {
            if (request.path().endsWith("/navigation/json")) {
                count++;
            }
        }
        return count;
    }
}
