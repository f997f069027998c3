/*
 * The progress of the session as the location thread sees it. computeProgress starts a fresh
 * NavProgress whenever the session's route object changes (marking it isNewRoute) and otherwise
 * updates the same object with the fix, keeping a copy of the progress before the update as
 * previousProgress for the milestone checks. stepNavigator and progress both name that live
 * object; the request flags ask for one step forward or back on the current fix.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigator.NavProgress;

import android.location.Location;

public final class NavigationState {
    public volatile NavProgress stepNavigator;
    public volatile NavProgress progress;
    /**
     * Progress before the latest update, or null for the first fix of a route.
     */
    public NavProgress previousProgress;
    public boolean advanceRequested;
    public boolean rollbackRequested;

    public NavProgress computeProgress(GarvevelNav navigation, Location location) {
        DirectionsRoute route = navigation.getRoute();
        NavProgress current = stepNavigator;
        if (current == null || current.route != route) {
            current = new NavProgress(route);
            current.init(location);
            current.isNewRoute = true;
            previousProgress = null;
        } else {
            previousProgress = current.copy();
            current.isNewRoute = false;
            current.update(navigation, location);
        }
        current.lastLocation = location;
        stepNavigator = current;
        progress = current;
        return current;
    }
}
