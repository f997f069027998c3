/*
 * Observer for route changes. For a non-null route, unless the host has a camera reset pending, it
 * shows the way name and starts the camera on that route. Null routes, and routes that arrive
 * during a pending reset, are ignored rather than queued.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.ui.NavigationViewController;

import androidx.lifecycle.Observer;

public final class RouteCameraObserver implements Observer {

    public final void onChanged(Object route) {
        DirectionsRoute directionsRoute = (DirectionsRoute)route;
        if (directionsRoute != null) {
            SummaryStateController host = this.holder.host;
            if (!host.pendingCameraReset) {
                ((NavigationViewController)host.navigationView).updateWaynameVisibility(true);
                ((NavigationViewController)host.navigationView).startCamera(directionsRoute);
            }
        }
    }

    public RouteCameraObserver(NavigationObservers holder) {
        super();
        this.holder = holder;
    }

    public final NavigationObservers holder;
}
