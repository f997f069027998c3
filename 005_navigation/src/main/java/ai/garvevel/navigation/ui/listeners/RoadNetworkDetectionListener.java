package ai.garvevel.navigation.ui.listeners;

import android.location.Location;

/**
 * Second veto on rerouting, asked after the route listener allowed it.
 */
public interface RoadNetworkDetectionListener {

    boolean allowRerouteFrom(Location location);
}
