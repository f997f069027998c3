/*
 * Exercises the offline routing engine through the NBNavigation facade, with the engine brought up
 * before each test and taken down after it. Route requests run in OFFLINE_ONLY mode against a base
 * URL with nothing behind it. Each asynchronous answer, either a route list or an error, lands in
 * an AtomicReference that the test polls with idleUntil. Matrix and isochrone calls are Kotlin
 * suspend functions, run to completion with runBlocking. Other tests cover a repeated initialize,
 * a route cancelled while the next one starts, and health checks after shutdown.
 */
package ai.garvevel.navigation.core.offline;

import static ai.garvevel.navigation.core.offline.OfflineTestEnvironment.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.offline.OfflineTestEnvironment.Result;
import ai.garvevel.navigation.core.offroute.OffRouteEvent;
import ai.garvevel.navigation.core.routefetcher.GarvevelReroutingCallback;
import ai.garvevel.navigation.core.routefetcher.GarvevelRoutingCallback;
import ai.garvevel.navigation.core.routefetcher.SimpleRouteFetcher;
import ai.garvevel.navigation.ui.NBNavigation;
import android.location.Location;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offline engine through NBNavigation: initialize, health, offline route, reroute, matrix and isochrone, shutdown. */
@RunWith(RobolectricTestRunner.class)
public class OfflineNavigationEngineTest {
    /**
     * Origin and destination lie about 4.3 km apart in a straight line: 0.05° of longitude at 48°
     * north is about 3.7 km, and 0.02° of latitude is about 2.2 km.
     */
    private static final Point ORIGIN = Point.fromLngLat(11.5, 48.1);
    private static final Point DESTINATION = Point.fromLngLat(11.55, 48.12);

    @Before
    public void setUp() throws Exception {
        // Each test starts from initializeOffline and ends with shutdownOffline, so the engine is
        // brought up and taken down once per test.
        OfflineTestEnvironment.initializeOffline();
    }

    @After
    public void tearDown() throws Exception {
        OfflineTestEnvironment.shutdownOffline();
    }

    @Test
    public void initializeThenHealthCheckReportsDataLoaded() throws Exception {
        Result<HealthStatus> health = new Result<>();
        NBNavigation.healthCheck(health);
        // A loaded engine reports its health state as the string data_loaded.
        assertEquals("data_loaded", health.value().getState());
        // A second initialize keeps the loaded engine instead of failing on it.
        OfflineNavigationSdk engine = NBNavigation.getOfflineNavigationSdk();
        Result<Void> again = new Result<>();
        NBNavigation.initializeOffline(again);
        again.value();
        assertSame(engine, NBNavigation.getOfflineNavigationSdk());
    }

    @Test
    public void offlineRouteRunsBetweenTheRequestedPoints() throws Exception {
        DirectionsRoute route = fetchOfflineRoute();
        List<LegStep> steps = route.legs().get(0).steps();
        // The route's first maneuver sits at the origin and its last at the destination, within
        // the 1e-5 degree tolerance of assertClose.
        assertClose(ORIGIN, steps.get(0).maneuver().location());
        assertClose(DESTINATION, steps.get(steps.size() - 1).maneuver().location());
        assertTrue(route.distance() > 0);
    }

    @Test
    public void rerouteFromBesideTheRouteStartsThere() throws Exception {
        DirectionsRoute route = fetchOfflineRoute();
        // A SimpleRouteFetcher built from the current route handles the off-route event, and its
        // callbacks store either the new routes or the error in one reference.
        SimpleRouteFetcher fetcher = new SimpleRouteFetcher(route);
        AtomicReference<Object> answer = new AtomicReference<>();
        fetcher.addReroutingCallback(new GarvevelReroutingCallback() {
            @Override public void onRerouteReady(List<DirectionsRoute> routes) { answer.set(routes); }
            @Override public void onReroutingError(Throwable error) { answer.set(error); }
        });
        // About 80 m beside the route, a little way along it.
        Point beside = Point.fromLngLat(11.5105, 48.1030);
        Location raw = new Location("test");
        raw.setLatitude(beside.latitude());
        raw.setLongitude(beside.longitude());
        // The fetcher is given the raw location before the off-route event, and the rerouted first
        // maneuver is later checked against this same point.
        fetcher.updateRawLocation(raw);
        NavProgress progress = new NavProgress(route);
        // onOffRoute returns true when it takes the event on; the new route arrives later through
        // the callback, hence the wait.
        assertTrue(fetcher.onOffRoute(new OffRouteEvent(beside, progress, null)));
        idleUntil(() -> answer.get() != null);
        assertTrue("reroute failed: " + answer.get(), answer.get() instanceof List);
        // The new route must start at the off-route point and still end at the original
        // destination.
        DirectionsRoute rerouted = (DirectionsRoute) ((List<?>) answer.get()).get(0);
        assertClose(beside, rerouted.legs().get(0).steps().get(0).maneuver().location());
        List<LegStep> steps = rerouted.legs().get(0).steps();
        assertClose(DESTINATION, steps.get(steps.size() - 1).maneuver().location());
    }

    @Test
    public void matrixAndIsochroneAreComputedFromTheGivenPoints() throws Exception {
        OfflineNavigationSdk engine = NBNavigation.getOfflineNavigationSdk();
        Point near = Point.fromLngLat(11.51, 48.1);
        // One source and two targets, so getDistances().get(0) is the origin's row. near is 0.01°
        // of longitude east of the origin, about 740 m, while DESTINATION is about 4.3 km away in
        // a straight line. The first entry must therefore be positive and below the second.
        OfflineMatrixRequest request = new OfflineMatrixRequest(List.of(ORIGIN), List.of(near, DESTINATION),
                "auto", null, false, "no_shape", null, null);
        // runBlocking drives the suspend function from Java: the lambda receives the continuation
        // c and passes it through as the call's last argument.
        List<Double> distances = BuildersKt.<OfflineMatrixResult>runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> engine.matrix(request, c)).getDistances().get(0);
        assertTrue(distances + "", 0 < distances.get(0) && distances.get(0) < distances.get(1));
        // A single 10.0 contour around the origin; the first GeoJSON feature must carry that value
        // back in its contour property.
        OfflineIsochroneRequest isochrone = new OfflineIsochroneRequest(ORIGIN, "auto",
                List.of(new OfflineIsochroneContour(10.0, null, null)), false, null, null, null, null, null, null);
        String geoJson = BuildersKt.<OfflineIsochroneResult>runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> engine.isochrone(isochrone, c)).getGeoJson();
        assertEquals(10.0, new JSONObject(geoJson).getJSONArray("features").getJSONObject(0)
                .getJSONObject("properties").getDouble("contour"), 0);
        // A matrix of one location has no targets: the request is refused.
        OfflineMatrixRequest alone = new OfflineMatrixRequest(List.of(ORIGIN), List.of(), "auto", null, false, "no_shape", null, null);
        // The IllegalArgumentException raised for an empty target list surfaces from runBlocking
        // to the caller, where assertThrows catches it.
        assertThrows(IllegalArgumentException.class, () -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> engine.matrix(alone, c)));
    }

    @Test
    public void cancelledRouteIsNotDeliveredWhenTheNextRouteStarts() throws Exception {
        OfflineNavigationSdk engine = NBNavigation.getOfflineNavigationSdk();
        // -1 marks firstSession as unclaimed. The first SDK_PREPARE event to arrive claims it with
        // its session id through compareAndSet, so exactly one session becomes the held one.
        AtomicLong firstSession = new AtomicLong(-1);
        CountDownLatch firstPreparing = new CountDownLatch(1);
        CountDownLatch secondPreparing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Holds the first route at its first step until the second route has started.
        engine.setRouteProgressListener(event -> {
            // Only the non-terminal SDK_PREPARE event of each session is used; all other phases
            // and terminal events pass straight through.
            if (event.getPhase() != RoutePhase.SDK_PREPARE || event.getTerminal() != null) {
                return;
            }
            // The held session's event blocks the listener's thread on release for up to 10 s,
            // keeping that route inside its prepare step.
            if (firstSession.compareAndSet(-1, event.getSessionId())) {
                firstPreparing.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else if (event.getSessionId() != firstSession.get()) {
                secondPreparing.countDown();
            }
        });
        try {
            AtomicReference<Object> first = new AtomicReference<>();
            AtomicReference<Object> second = new AtomicReference<>();
            // Order matters: start the first route, wait until it is held in prepare, cancel it,
            // start the second, wait until it too reaches prepare, and only then let the first go
            // on.
            engine.getRoute(offlineRouteParams(), routingAnswer(first));
            assertTrue(firstPreparing.await(10, TimeUnit.SECONDS));
            engine.cancelRoute();
            engine.getRoute(offlineRouteParams(), routingAnswer(second));
            assertTrue(secondPreparing.await(10, TimeUnit.SECONDS));
            release.countDown();
            idleUntil(() -> first.get() != null && second.get() != null);
            // Once released, the first route must end with NavigationException.Interrupted instead
            // of routes, while the second must still produce routes.
            assertTrue("cancelled route answered " + (first.get() instanceof List ? "with a route" : first.get()),
                    first.get() instanceof NavigationException.Interrupted);
            assertTrue("next route failed: " + second.get(), second.get() instanceof List);
        } finally {
            // Counting down an already released latch changes nothing, but this frees a held
            // listener if an assertion failed first. The listener is then cleared from the engine.
            release.countDown();
            engine.setRouteProgressListener(null);
        }
    }

    @Test
    public void shutdownThenHealthCheckFailsWithTheEnginesError() throws Exception {
        OfflineNavigationSdk engine = NBNavigation.getOfflineNavigationSdk();
        Result<Void> shutdown = new Result<>();
        // After shutdown through the facade, the engine object held from before reports
        // ENGINE_NOT_INITIALIZED when asked directly. The facade itself answers
        // OFFLINE_SDK_NOT_REGISTERED, so it no longer has an engine registered.
        NBNavigation.shutdown(shutdown);
        shutdown.value();
        Result<HealthStatus> health = new Result<>();
        OfflineNavigationAsync.healthCheck(engine, health);
        assertEquals(NBNavigationErrorCode.ENGINE_NOT_INITIALIZED, health.error().getError().getCode());
        Result<HealthStatus> viaFacade = new Result<>();
        NBNavigation.healthCheck(viaFacade);
        assertEquals(NBNavigationErrorCode.OFFLINE_SDK_NOT_REGISTERED, viaFacade.error().getError().getCode());
    }

    /** Offline-only routing; the online base URL points nowhere, so only the engine can answer. */
    private static DirectionsRoute fetchOfflineRoute() throws Exception {
        // The mode is set on every call, so each route fetched through this helper is routed
        // offline whatever an earlier setting was.
        NBNavigation.setRuntimeConfig(RouteMode.OFFLINE_ONLY, OfflineDownloadNetworkPolicy.ANY);
        AtomicReference<Object> answer = new AtomicReference<>();
        NBNavigation.fetchRoute(offlineRouteParams(), routingAnswer(answer));
        idleUntil(() -> answer.get() != null);
        // An error lands in answer too, so this check turns a failed fetch into an assertion
        // message that shows the error.
        assertTrue("route failed: " + answer.get(), answer.get() instanceof List);
        DirectionsRoute route = (DirectionsRoute) ((List<?>) answer.get()).get(0);
        assertNotNull(route.legs());
        return route;
    }

    private static RouteRequestParams offlineRouteParams() {
        // One request shape is shared by the offline route fetch and both routes of the cancel
        // test, all from ORIGIN to DESTINATION with English, metric instructions.
        return RouteRequestParams.builder()
                .baseUrl("http://127.0.0.1:1").key("test-key").mode("car").altCount(1)
                .truckWeight(0).departureTime(0).crossBorder(true).truckAxleLoad(0f)
                .language("en").unit("metric")
                .origin(ORIGIN).destination(DESTINATION).build();
    }

    /**
     * Folds both callback outcomes into one reference: callers tell a route list from a Throwable
     * with instanceof, and a later call would overwrite an earlier one.
     */
    private static GarvevelRoutingCallback routingAnswer(AtomicReference<Object> answer) {
        return new GarvevelRoutingCallback() {
            @Override public void onRoutingReady(List<DirectionsRoute> routes) { answer.set(routes); }
            @Override public void onRoutingError(Throwable error) { answer.set(error); }
        };
    }

    /**
     * Compares coordinates within 1e-5 degrees, about 1.1 m of latitude and about 0.74 m of
     * longitude at 48° north.
     */
    private static void assertClose(Point expected, Point actual) {
        assertEquals(expected.longitude(), actual.longitude(), 1e-5);
        assertEquals(expected.latitude(), actual.latitude(), 1e-5);
    }
}
