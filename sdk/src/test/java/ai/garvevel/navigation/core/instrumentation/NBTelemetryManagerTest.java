/*
 * Tests telemetry export end to end against a local collector. setUp starts the collector,
 * initialises Garvevel with the application and a key, and makes the collector's URL the default
 * telemetry host. Each test then sets the network state before constructing NBTelemetryManager.
 * The manager replaces the process-wide uncaught exception handler, so tearDown hands it back and
 * restores the handler saved in setUp. Events come from EventFactory, go out through trackEvent,
 * and are checked as the spans the collector received.
 */
package ai.garvevel.navigation.core.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.kits.directions.models.DirectionsResponse;
import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.core.instrumentation.v2.EventFactory;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.routefetcher.RouteFetcher;
import ai.garvevel.stubs.server.RoutingServer;
import ai.garvevel.stubs.server.TelemetryCollector;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * NBTelemetryManager → OTLP/HTTP exporter → collector stand-in. The events are made and sent as the
 * 005 navigation view model sends them (NavigationListenerH depart, NavigationViewModel.checkArrival).
 */
@RunWith(RobolectricTestRunner.class)
public class NBTelemetryManagerTest {
    private TelemetryCollector collector;
    private NBTelemetryManager manager;
    /**
     * The default uncaught exception handler in place before the test, restored in tearDown so no
     * later test keeps the manager's one.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void setUp() throws Exception {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        collector = TelemetryCollector.start();
        Garvevel.getInstance(RuntimeEnvironment.getApplication(), "test-key");
        NBTelemetryConfiguration.setDefaultHost(collector.baseUrl());
    }

    @After
    public void tearDown() {
        // manager stays null when a test fails before constructing it.
        if (manager != null) {
            manager.backToOriginalExceptionHandler();
        }
        // This runs after backToOriginalExceptionHandler, so the default handler ends as saved,
        // whatever the manager handed back.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        collector.stop();
    }

    @Test
    public void simulatedSessionSendsDepartAndArriveWithItsSessionId() throws Exception {
        setNetwork(true);
        manager = new NBTelemetryManager();
        DirectionsRoute route = fetchTwoLegRoute();
        // The third argument surfaces as the simulation attribute checked below.
        InstrumentationRouteSession session = new InstrumentationRouteSession("session-1", "replay", true);
        NavProgress progress = new NavProgress(route);
        progress.lastLocation = location(52.52, 13.40);

        manager.trackEvent(NBEventType.EventTypeNavigationDepart.name(),
                EventFactory.createDepartEvent(session, progress).toHashMap());
        // Before the arrive event, the progress is moved to the end of the second leg: leg index
        // 1, the whole route travelled, nothing remaining.
        progress.currentLegIndex = 1;
        progress.distanceTraveled = route.distance();
        progress.distanceRemaining = 0;
        progress.lastLocation = location(52.50, 13.45);
        manager.trackEvent(NBEventType.EventTypeNavigationArrive.name(),
                EventFactory.createArriveEvent(session, progress, progress.distanceRemaining).toHashMap());
        // forceFlush returns a result that the test waits on for up to 10 seconds, so the batched
        // spans reach the collector before the checks.
        manager.getTelemetrySdk().getSdkTracerProvider().forceFlush().join(10, TimeUnit.SECONDS);

        List<TelemetryCollector.ReceivedSpan> spans = collector.spans();
        assertEquals(2, spans.size());
        // A batch may export the two spans in either order.
        TelemetryCollector.ReceivedSpan arrive = spans.get(0).name.equals("EventTypeNavigationArrive") ? spans.get(0) : spans.get(1);
        TelemetryCollector.ReceivedSpan depart = arrive == spans.get(0) ? spans.get(1) : spans.get(0);
        assertEquals("EventTypeNavigationDepart", depart.name);
        assertEquals("EventTypeNavigationArrive", arrive.name);
        for (TelemetryCollector.ReceivedSpan span : spans) {
            assertEquals("session-1", span.attributes.get("sessionId"));
            assertEquals("true", span.attributes.get("simulation"));
            // Attributes arrive as strings; legCount 2 comes from the two-leg route.
            assertEquals("2", span.attributes.get("legCount"));
        }
        // legIndex 1 is the currentLegIndex set before the arrive event.
        assertEquals("1", arrive.attributes.get("legIndex"));
    }

    @Test
    public void withTelemetryDisallowedNothingIsSent() throws Exception {
        // The network has the internet capability but is not validated, which is the case this
        // test expects to send nothing.
        setNetwork(false);
        manager = new NBTelemetryManager();
        InstrumentationRouteSession session = new InstrumentationRouteSession("session-2", "replay", true);

        manager.trackEvent(NBEventType.EventTypeNavigationDepart.name(),
                EventFactory.createDepartEvent(session, null).toHashMap());
        manager.getTelemetrySdk().getSdkTracerProvider().forceFlush().join(10, TimeUnit.SECONDS);

        // Not a single request reaches the collector, not even an empty export.
        assertEquals(0, collector.requestCount());
    }

    /** The crash handler sends a crash span and still hands the exception to the handler it replaced. */
    @Test
    public void uncaughtExceptionIsSentAndPassedOn() throws Exception {
        setNetwork(true);
        // A one-element array, so the lambda can write the exception back.
        Throwable[] passedOn = new Throwable[1];
        // Installed before the manager is constructed; the assertion below shows the manager
        // passes the exception on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
        manager = new NBTelemetryManager();
        IllegalStateException crash = new IllegalStateException("boom");

        // Calls the manager's handler directly instead of crashing a thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, passedOn[0]);
        // No flush precedes this check: the crash span has already been exported by the time the
        // handler returns.
        assertEquals(1, collector.spanCount());
        assertEquals("EventTypeCrashLogs", collector.spans().get(0).name);
    }

    /**
     * Points both the SDK and RouteFetcher at a local routing server, asks for a route with one
     * waypoint, and returns the first route. The callback stores either the body or the throwable
     * in result[0]. The loop sleeps 20 ms and idles the main looper, where the callback is
     * delivered, until a result arrives or 15 seconds pass. The server is stopped in finally even
     * when the assertion fails.
     */
    private static DirectionsRoute fetchTwoLegRoute() throws Exception {
        RoutingServer server = RoutingServer.start();
        try {
            Garvevel.setBaseUri(server.baseUrl());
            RouteFetcher.setApiBaseUri(server.baseUrl());
            Object[] result = new Object[1];
            RouteFetcher.getRoute(RouteRequestParams.builder()
                    .origin(Point.fromLngLat(13.40, 52.52)).destination(Point.fromLngLat(13.45, 52.50))
                    .waypoints(Collections.singletonList(Point.fromLngLat(13.42, 52.53))).build(),
                    new Callback<DirectionsResponse>() {
                        @Override
                        public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> response) {
                            result[0] = response.body();
                        }

                        @Override
                        public void onFailure(Call<DirectionsResponse> call, Throwable t) {
                            result[0] = t;
                        }
                    });
            long end = System.currentTimeMillis() + 15000;
            while (result[0] == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // On failure, the message shows the throwable, or null if nothing arrived.
            assertTrue(String.valueOf(result[0]), result[0] instanceof DirectionsResponse);
            return ((DirectionsResponse) result[0]).routes().get(0);
        } finally {
            server.stop();
        }
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("replay");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * INTERNET is always added, and VALIDATED only when validated is true. The capabilities are
     * installed for the active network.
     */
    private static void setNetwork(boolean validated) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }
}
