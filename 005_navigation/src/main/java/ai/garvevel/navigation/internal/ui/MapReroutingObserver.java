package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.NavigationViewController;

import androidx.lifecycle.Observer;

public final class MapReroutingObserver implements Observer {

    public final NavigationObservers stateHolder;

    public MapReroutingObserver(NavigationObservers stateHolder) {
        this.stateHolder = stateHolder;
    }

    @Override
    public final void onChanged(Object isReroutingEvent) {
        // Events are expected to be Booleans, and null ones are ignored. The host's navigation view must
        // be a NavigationViewController or the cast fails.
        Boolean reroutingEvent = (Boolean) isReroutingEvent;
        if (reroutingEvent != null) {
            ((NavigationViewController) stateHolder.host.navigationView).setMapRerouting(reroutingEvent);
        }
    }
}
