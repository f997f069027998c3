/*
 * Passes each calibration waypoint index it observes to the navigation view held by the owning
 * observers' host, through updateCalibrationWayPointIndex.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.NavigationViewController;

import androidx.lifecycle.Observer;

public final class CalibrationWayPointObserver implements Observer {
    public final NavigationObservers owner;

    public CalibrationWayPointObserver(NavigationObservers observers) {
        this.owner = observers;
    }

    public final void onChanged(Object o) {
        // The raw Observer receives Object. A non-Integer value throws ClassCastException, and
        // null is passed on unchanged.
        Integer index = (Integer) o;
        NavigationObservers observers = this.owner;
        SummaryStateController host = observers.host;
        ((NavigationViewController) host.navigationView).updateCalibrationWayPointIndex(index);
    }
}
