/*
 * Callbacks for off-route changes, reroute requests and leg removal, plus a veto hook the host can
 * use to refuse rerouting from a location; onRerouteRequested does nothing unless overridden.
 */
package ai.garvevel.navigation.core.offroute;

import android.location.Location;

public interface OffRouteListener {
    /**
     * This gets called if user on off route state changed.
     */
    void userOffRoute(boolean isUserOffRoute, Location location, String reason);

    /**
     * This gets called when a reroute is requested.
     */
    default void onRerouteRequested(Location location, String reason) {
    }

    /**
     * This gets called when the user goes off route by removing a leg.
     */
    void userOffRouteByRemoveLeg(int index);

    /**
     * This allows host app to allow or disallow a reroute from the given location.
     */
    boolean allowRerouteFrom(Location location);
}
