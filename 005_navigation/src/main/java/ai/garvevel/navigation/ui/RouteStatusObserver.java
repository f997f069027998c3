/*
 * Forwards each non-null RouteConnectionStatus emitted by a LiveData to the navigation view
 * controller held by the holder's host. Null values are ignored, and nothing is stored.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.navigation.internal.ui.NavigationObservers;
import ai.garvevel.navigation.internal.ui.SummaryStateController;

import androidx.lifecycle.Observer;

public final class RouteStatusObserver implements Observer {
    public final NavigationObservers holder;

    public RouteStatusObserver(NavigationObservers holder) {
        this.holder = holder;
    }

    @Override
    public final void onChanged(Object value) {
        RouteConnectionStatus status = (RouteConnectionStatus) value;
        SummaryStateController host = holder.host;
        if (status != null) {
            ((NavigationViewController) host.navigationView).updateRouteConnectionStatus(status);
        }
    }
}
