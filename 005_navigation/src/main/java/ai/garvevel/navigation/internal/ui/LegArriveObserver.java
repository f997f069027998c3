/*
 * Passes each navigation progress value it observes to the navigation view of the owning
 * observers' host, through onLegArrive.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.ui.NavigationViewController;

import androidx.lifecycle.Observer;

public final class LegArriveObserver implements Observer {
    public final NavigationObservers owner;

    public LegArriveObserver(NavigationObservers observers) {
        this.owner = observers;
    }

    public final void onChanged(Object o) {
        // A value that is not a NavProgress throws ClassCastException here, before the view is
        // reached.
        NavProgress progress = (NavProgress) o;
        SummaryStateController host = owner.host;
        ((NavigationViewController) host.navigationView).onLegArrive(progress);
    }
}
