package ai.garvevel.navigation.debug.engine;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.navigation.ui.NavigationViewModel;

import android.location.Location;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Replays an imported record. Its fixes are in the store named after the record. Live rerouting is
 * off for imports, so the reroutes of the record are replayed instead: when the fix at which a
 * reroute was requested goes out, the rerouted route is handed to the navigation after the
 * recorded request-to-response time (at the current speed). A reroute that failed ("{}") is
 * skipped.
 */
public class DebugReplayImportRouteLocationEngine extends ReplayLocationEngine {

    private final AppCompatActivity activity;
    private final List<String> rerouteCoordinates;
    private final List<Long> rerouteTimes;
    private final List<String> reroutes;
    private int nextReroute;

    public DebugReplayImportRouteLocationEngine(String navName, AppCompatActivity activity) {
        super(readRecords(navName));
        this.activity = activity;
        rerouteCoordinates = NavDataManager.getRerouteCoordinateList(navName);
        rerouteTimes = NavDataManager.getRerouteTimeList(navName);
        reroutes = NavDataManager.getRerouteList(navName);
    }

    private static List<Location> readRecords(String navName) {
        List<Location> records = new ArrayList<>();
        if (navName == null) {
            return records;
        }
        for (int i = 0; ; i++) {
            Location location = NavDataManager.getCurrentLocation(navName, i);
            if (location == null) {
                break;
            }
            records.add(location);
        }
        return records;
    }

    @Override
    protected void onDispatched(int index, Location recorded) {
        if (nextReroute >= rerouteCoordinates.size() || nextReroute >= reroutes.size()) {
            return;
        }
        String[] latLng = rerouteCoordinates.get(nextReroute).split(",");
        if (latLng.length != 2
                || Math.abs(Double.parseDouble(latLng[0]) - recorded.getLatitude()) > 1e-7
                || Math.abs(Double.parseDouble(latLng[1]) - recorded.getLongitude()) > 1e-7) {
            return;
        }
        String routeJson = reroutes.get(nextReroute);
        long delay = nextReroute < rerouteTimes.size() ? Math.max(0, rerouteTimes.get(nextReroute)) : 0;
        nextReroute++;
        if (routeJson == null || "{}".equals(routeJson)) {
            return;
        }
        handler.postDelayed(() -> applyReroute(routeJson), Math.round(delay / speed));
    }

    private void applyReroute(String routeJson) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        try {
            DirectionsRoute route = DirectionsRoute.fromJson(routeJson);
            NavigationViewModel viewModel = new ViewModelProvider(activity,
                    ViewModelProvider.AndroidViewModelFactory.getInstance(activity.getApplication()))
                    .get(NavigationViewModel.class);
            viewModel.updateRoute(route);
        } catch (RuntimeException e) {
            Timber.e(e, "Recorded reroute could not be applied");
        }
    }
}
