/*
 * Lifecycle observer that passes each non-null point to the navigation view's addMarker and skips
 * nulls. It reaches the view through holder.host, so that chain must be set before values arrive.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.ui.NavigationViewController;

import androidx.lifecycle.Observer;

public final class MarkerObserver implements Observer {

    public final void onChanged(Object point) {
        Point markerPoint = (Point)point;
        if (markerPoint != null) {
            ((NavigationViewController)this.holder.host.navigationView).addMarker(markerPoint);
        }
    }

    public MarkerObserver(NavigationObservers holder) {
        super();
        this.holder = holder;
    }

    public final NavigationObservers holder;
}
