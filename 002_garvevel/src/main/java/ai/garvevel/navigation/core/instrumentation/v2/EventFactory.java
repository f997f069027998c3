/*
 * Builds the v2 depart, arrive and trip events from the navigation session and the current
 * progress. The session gives the id, simulation flag and counters; the progress gives the leg,
 * position and distances, and its route's request gives the profile. The trip start comes from
 * ROUTE_START_TIMESTAMP in navigation_view_prefs, or now when it was never stored. A null progress
 * leaves the progress-derived values at 0 or null.
 */
package ai.garvevel.navigation.core.instrumentation.v2;

import ai.garvevel.kits.core.constants.Constants;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.core.instrumentation.InstrumentationRouteSession;
import ai.garvevel.navigation.core.navigator.NavProgress;

import android.content.Context;

import java.util.Date;

public final class EventFactory {

    private EventFactory() {
    }

    /**
     * If progress is null, legIndex becomes 0, the same value as the first leg. A route with a
     * null distance reports 0.0, and the remaining values are still taken from the progress.
     */
    public static DepartEvent createDepartEvent(InstrumentationRouteSession session, NavProgress progress) {
        return new DepartEvent(session.sessionIdentifier, session.simulation, profile(progress), tripStartAt(),
                progress != null ? progress.currentLegIndex : 0, legCount(progress), location(progress),
                progress != null && progress.route != null && progress.route.distance() != null ? progress.route.distance() : 0.0,
                remaining(progress), session.rerouteCount);
    }

    /**
     * The remaining distance comes from the caller, not from progress. The distance travelled is
     * progress.distanceTraveled, or 0.0 when progress is null.
     */
    public static ArriveEvent createArriveEvent(InstrumentationRouteSession session, NavProgress progress, double distanceRemaining) {
        return new ArriveEvent(session.sessionIdentifier, session.simulation, profile(progress), tripStartAt(),
                progress != null ? progress.currentLegIndex : 0, legCount(progress), location(progress),
                progress != null ? progress.distanceTraveled : 0.0, distanceRemaining, session.rerouteCount);
    }

    /**
     * Only foregroundTime comes from the caller. The background, portrait and landscape times and
     * the reroute count are read from the session.
     */
    public static TripEvent createTripEvent(InstrumentationRouteSession session, NavProgress progress, double foregroundTime) {
        return new TripEvent(session.sessionIdentifier, session.simulation, profile(progress), tripStartAt(),
                foregroundTime, session.backgroundTime, session.portraitTime, session.landscapeTime,
                session.rerouteCount, progress != null ? progress.distanceTraveled : 0.0, remaining(progress));
    }

    /**
     * This method returns null at the first missing link in progress, route or routeOptions.
     * Otherwise it returns the mode of the route's request.
     */
    private static String profile(NavProgress progress) {
        if (progress == null || progress.route == null || progress.route.routeOptions() == null) {
            return null;
        }
        return progress.route.routeOptions().mode();
    }

    /**
     * A missing progress, route or legs list counts as 0 legs.
     */
    private static int legCount(NavProgress progress) {
        if (progress == null || progress.route == null || progress.route.legs() == null) {
            return 0;
        }
        return progress.route.legs().size();
    }

    /**
     * Only latitude and longitude are copied from the last fix. With no fix, the location is null,
     * and toHashMap then omits it.
     */
    private static SimpleLocation location(NavProgress progress) {
        if (progress == null || progress.lastLocation == null) {
            return null;
        }
        return new SimpleLocation(progress.lastLocation.getLatitude(), progress.lastLocation.getLongitude());
    }

    /**
     * Both remaining distance and remaining duration come from progress. A null progress gives
     * null, so the "remaining" key is omitted.
     */
    private static RemainingInfo remaining(NavProgress progress) {
        if (progress == null) {
            return null;
        }
        return new RemainingInfo(progress.distanceRemaining, progress.durationRemaining);
    }

    /**
     * This method runs on every event, so each event reads the stored start time again and does
     * not cache it.
     */
    private static String tripStartAt() {
        // The current time is the fallback both when there is no application context and when the
        // key was never stored.
        long start = System.currentTimeMillis();
        Context context = Garvevel.getApplicationContext();
        if (context != null) {
            start = context.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE)
                    .getLong("ROUTE_START_TIMESTAMP", start);
        }
        return Constants.DATE_FORMAT.format(new Date(start));
    }
}
