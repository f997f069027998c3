/*
 * Records a short CSV session with NbLogger, made of a route row and five raw fixes written out of
 * time order. It then replays the session through CSVReplayLauncher.replaySession and
 * CSVReplayNavigationActivity. The test observes the activity's NavigationViewModel
 * rawLocationLiveData, waits until the loading view is gone and drives the bound service for 7 s.
 * It expects the fixes back sorted by time, with the status pill showing the play speed and 5/5.
 */
package ai.garvevel.navigation.debug.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.geojson.utils.PolylineUtils;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.core.navigation.NavigationService;
import ai.garvevel.navigation.core.navigation.SessionFixture;
import ai.garvevel.navigation.core.offroute.NbLogger;
import ai.garvevel.navigation.core.routefetcher.RouteFetcher;
import ai.garvevel.navigation.debug.CSVReplayLauncher;
import ai.garvevel.navigation.debug.R;
import ai.garvevel.navigation.ui.NavigationViewModel;
import ai.garvevel.stubs.server.RoutingServer;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.lifecycle.ViewModelProvider;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A CSV logging session (NbLogger's files) replayed by CSVReplayLauncher.replaySession. */
@RunWith(RobolectricTestRunner.class)
public class CSVReplayNavigationActivityTest {

    @Test
    public void sessionReplaysItsRecordedFixesInTimeOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The route's decoded geometry supplies the origin, the destination and the fix positions.
        DirectionsRoute route = SessionFixture.fetchTwoLegRoute();
        List<Point> line = PolylineUtils.decode(route.geometry(), route.precision());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        NavigationService service = SessionFixture.bindableService();
        RoutingServer server = RoutingServer.start();
        try {
            // Points route calls made during the replay at the local server.
            Garvevel.setBaseUri(server.baseUrl());
            RouteFetcher.setApiBaseUri(server.baseUrl());

            // A recorded session: its route row and five raw fixes one second apart, logged out of order.
            NbLogger.initialize(app);
            NbLogger logger = NbLogger.getInstance();
            logger.enableLogging();
            logger.startCSVSession();
            String session = logger.getCurrentCSVSessionID();
            Point origin = line.get(0);
            Point destination = line.get(line.size() - 1);
            logger.logRouteToCSV(1.7e12, session, route.distance(), route.duration(), 2, 4, 3, "",
                    origin.latitude() + "," + origin.longitude(), destination.latitude() + "," + destination.longitude(),
                    "car", "fastest", "", "", "", "");
            List<Point> fixes = new ArrayList<>();
            // Takes the first five points of the line, repeating the last point if the line has
            // fewer than five.
            for (int i = 0; i < 5; i++) {
                fixes.add(line.get(Math.min(i, line.size() - 1)));
            }
            // Logged in the order 0, 2, 1, 3, 4, with fix i stamped i × 1000 after the route row's
            // base time. Adding i × 1e-4 to the latitude keeps the five fixes distinct even when
            // points repeat, so the replay order can be checked by value.
            int[] logged = {0, 2, 1, 3, 4};
            for (int i : logged) {
                Point fix = fixes.get(i);
                logger.logRawLocationToCSV(1.7e12 + i * 1000, fix.latitude() + i * 1e-4, fix.longitude(), 0, 5, 10, 90);
            }
            logger.stopCSVSession();

            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            // replaySession starts the activity through an intent on host; the activity is then
            // built from that started intent.
            CSVReplayLauncher.replaySession(host, session);
            ActivityController<CSVReplayNavigationActivity> controller = Robolectric.buildActivity(
                    CSVReplayNavigationActivity.class, shadowOf(host).getNextStartedActivity()).setup();
            CSVReplayNavigationActivity activity = controller.get();
            List<Location> replayed = new ArrayList<>();
            // The observer is registered before waiting and driving, so every replayed fix is
            // collected.
            new ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory.getInstance(app))
                    .get(NavigationViewModel.class).rawLocationLiveData.observeForever(replayed::add);
            long end = System.currentTimeMillis() + 15000;
            // Waits up to 15 s for the loading view to be gone or for the activity to finish.
            while (activity.findViewById(R.id.debug_csv_replay_loading).getVisibility() != View.GONE
                    && !activity.isFinishing() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Seven seconds of driving cover the five fixes, which are one second apart.
            SessionFixture.drive(service, Duration.ofSeconds(7));

            assertEquals(5, replayed.size());
            for (int i = 0; i < 5; i++) {
                // Fix i must come back in place i. For example, the second replayed location has
                // latitude offset 1e-4 though it was logged third, so the replay follows time
                // order and not logged order.
                assertEquals(fixes.get(i).latitude() + i * 1e-4, replayed.get(i).getLatitude(), 1e-6);
                assertEquals(fixes.get(i).longitude(), replayed.get(i).getLongitude(), 1e-6);
            }
            TextView status = findStatus(activity);
            // The status reads ×1.0, a line break, then 5/5; Locale.US keeps the decimal point a
            // dot.
            assertEquals(String.format(Locale.US, "×%.1f\n%d/%d", 1.0, 5, 5), status.getText().toString());
            controller.pause().stop().destroy();
        } finally {
            // Logging is turned off in finally so the logger's state does not reach later tests.
            NbLogger.getInstance().disableLogging();
            server.stop();
        }
    }

    /** The replay status pill the screen adds over the navigation view. */
    private static TextView findStatus(CSVReplayNavigationActivity activity) {
        // Searches the navigation view's direct children from the last one, so the most recently
        // added TextView is found; it fails if there is none.
        android.view.ViewGroup view = activity.findViewById(R.id.debug_csv_navigation_view);
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            if (view.getChildAt(i) instanceof TextView) {
                return (TextView) view.getChildAt(i);
            }
        }
        throw new AssertionError("no replay status");
    }
}
