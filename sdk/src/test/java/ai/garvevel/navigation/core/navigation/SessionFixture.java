package ai.garvevel.navigation.core.navigation;

import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.core.routefetcher.RouteFetcher;
import ai.garvevel.navigation.core.routefetcher.GarvevelRoutingCallback;
import ai.garvevel.navigation.ui.NBNavigation;
import ai.garvevel.stubs.server.RoutingServer;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * What the session tests share: routes fetched as the host fetches them (NBNavigation.fetchRoute
 * against the routing-server stand-in), the NavigationService that GarvevelNav binds to, and a
 * clock that lets the location thread keep up.
 */
public final class SessionFixture {
    public static final String KEY = "test-key";
    public static final Point ORIGIN = Point.fromLngLat(103.80, 1.30);
    public static final Point WAYPOINT = Point.fromLngLat(103.8036, 1.30);
    public static final Point DESTINATION = Point.fromLngLat(103.8036, 1.3036);
    private static final long WALL_CLOCK_AT_BOOT = 1_700_000_000_000L;

    private SessionFixture() {
    }

    /**
     * ORIGIN east to WAYPOINT, then north to DESTINATION: two legs of about 400 m, each a
     * straight step and an arrive step. With alternatives, a second route bends through a turn
     * 300 m beside the middle of each leg.
     */
    @SuppressWarnings("unchecked")
    public static List<DirectionsRoute> fetchRoutes(boolean alternatives) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's fetch asks for a validated network first.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        RoutingServer server = RoutingServer.start();
        try {
            Garvevel.getInstance(app, KEY);
            Garvevel.setBaseUri(server.baseUrl());
            RouteFetcher.setApiBaseUri(server.baseUrl());
            RouteRequestParams params = RouteRequestParams.builder().baseUrl(Garvevel.getBaseUri()).key(KEY)
                    .origin(ORIGIN).waypoints(Collections.singletonList(WAYPOINT)).destination(DESTINATION)
                    .alternatives(alternatives).build();
            AtomicReference<Object> result = new AtomicReference<>();
            NBNavigation.fetchRoute(params, new GarvevelRoutingCallback() {
                @Override
                public void onRoutingReady(List<DirectionsRoute> routes) {
                    result.set(routes);
                }

                @Override
                public void onRoutingError(Throwable throwable) {
                    result.set(throwable);
                }
            });
            long deadline = System.nanoTime() + 20_000_000_000L;
            while (result.get() == null && System.nanoTime() < deadline) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (!(result.get() instanceof List)) {
                throw new AssertionError("no route from the routing server: " + result.get());
            }
            return (List<DirectionsRoute>) result.get();
        } finally {
            server.stop();
        }
    }

    public static DirectionsRoute fetchTwoLegRoute() throws Exception {
        return fetchRoutes(false).get(0);
    }

    /** The NavigationService the system hands to GarvevelNav's bindService. */
    public static NavigationService bindableService() {
        Application app = RuntimeEnvironment.getApplication();
        NavigationService service = Robolectric.setupService(NavigationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NavigationService.class), service.onBind(null));
        return service;
    }

    /**
     * Lets time pass on the main thread in steps of 250 ms; after each step the location thread,
     * while it runs, finishes what it was given and its results are delivered.
     */
    public static void drive(NavigationService service, Duration duration) {
        for (long ms = 0; ms < duration.toMillis(); ms += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (service.handlerThread != null && service.handlerThread.thread.isAlive()) {
                shadowOf(service.handlerThread.thread.getLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A GPS fix at the given distance along the route, heading along it, as the device's
     * LocationManager reports it.
     */
    public static Location gpsFix(DirectionsRoute route, double metersAlong, float speed, float accuracy) {
        LineString line = LineString.fromPolyline(route.geometry(), route.precision());
        Point point = TurfMeasurement.along(line, metersAlong, "meters");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(point.latitude());
        fix.setLongitude(point.longitude());
        fix.setBearing((float) ((TurfMeasurement.bearing(point, TurfMeasurement.along(line, metersAlong + 1, "meters")) + 360) % 360));
        fix.setSpeed(speed);
        fix.setAccuracy(accuracy);
        // Fix times move with the test's clock, one second a second.
        fix.setTime(WALL_CLOCK_AT_BOOT + SystemClock.elapsedRealtime());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** Hands the fix to the device's LocationManager, which passes it to the requested listeners. */
    public static void report(Location fix) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
    }
}
