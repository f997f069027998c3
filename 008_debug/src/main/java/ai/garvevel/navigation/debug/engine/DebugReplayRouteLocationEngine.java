package ai.garvevel.navigation.debug.engine;

import ai.garvevel.navigation.debug.data.NavDataManager;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Replays the fixes recorded during a navigation. navName is the record's name "<start>_0"; the
 * fixes of the first route are in the store "<start>_0", those after each reroute in "<start>_1",
 * "<start>_2", ..., played one store after the other. Live rerouting stays on, so the navigation
 * reroutes from the replayed fixes as it did when recording.
 */
public class DebugReplayRouteLocationEngine extends ReplayLocationEngine {

    public DebugReplayRouteLocationEngine(String navName, Context context) {
        super(readRecords(navName));
    }

    private static List<Location> readRecords(String navName) {
        List<Location> records = new ArrayList<>();
        if (navName == null || navName.lastIndexOf("_") < 0) {
            return records;
        }
        String start = navName.substring(0, navName.lastIndexOf("_"));
        int routeCount = NavDataManager.getRerouteSize(navName) + 1;
        for (int routeIndex = 0; routeIndex < routeCount; routeIndex++) {
            String store = start + "_" + routeIndex;
            for (int i = 0; ; i++) {
                Location location = NavDataManager.getCurrentLocation(store, i);
                if (location == null) {
                    break;
                }
                records.add(location);
            }
        }
        return records;
    }
}
