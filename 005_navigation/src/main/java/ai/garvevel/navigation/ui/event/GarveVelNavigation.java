package ai.garvevel.navigation.ui.event;

import ai.garvevel.navigation.internal.ui.NavigationHolder;
import ai.garvevel.navigation.ui.route.WayPointStyle;

import androidx.annotation.Nullable;

/**
 * Customisation shared by every navigation screen of the process: the marker style of route
 * waypoints. The route line falls back to the default style while none is set.
 */
public final class GarveVelNavigation {

    @Nullable
    public WayPointStyle wayPointStyle;

    /**
     * Listener for taps on the waypoint markers of the route line; the route line only checks
     * whether one is set.
     */
    @Nullable
    public Object routeSelectionListener;

    public GarveVelNavigation() {
    }

    public static GarveVelNavigation getInstance() {
        return NavigationHolder.navigation;
    }
}
