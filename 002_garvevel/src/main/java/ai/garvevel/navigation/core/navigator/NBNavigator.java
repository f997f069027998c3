/*
 * Owns the progress of a navigation session for the route processor. update starts a fresh
 * NavProgress whenever the session's route object changes (marking it isNewRoute) and otherwise
 * updates the same object with the fix, keeping a copy of the progress before the update for the
 * milestone checks. The off-route engine can ask for the step index to move one step forward or
 * back; checkIndexAfterOffRouteDetection carries out such a request, or moves forward on its own
 * when the user is stuck far from the current step but on a later one.
 */
package ai.garvevel.navigation.core.navigator;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.navigation.GarvevelNav;

import android.location.Location;

public class NBNavigator {

    private NavProgress current;
    private NavProgress previous;
    private boolean increaseRequested;
    private boolean decreaseRequested;

    public NavProgress update(GarvevelNav navigation, Location location) {
        DirectionsRoute route = navigation.getRoute();
        if (current == null || current.route != route) {
            current = new NavProgress(route);
            current.init(location);
            current.isNewRoute = true;
            previous = null;
        } else {
            previous = current.copy();
            current.isNewRoute = false;
            current.update(navigation, location);
        }
        current.lastLocation = location;
        return current;
    }

    /**
     * Progress before the latest update, or null for the first fix of a route.
     */
    public NavProgress getPrev() {
        return previous;
    }

    /**
     * The live progress, or null before the first fix.
     */
    public NavProgress getCurrent() {
        return current;
    }

    public void onShouldIncreaseIndex() {
        increaseRequested = true;
    }

    public void onShouldDecreaseIndex() {
        decreaseRequested = true;
    }

    public void checkIndexAfterOffRouteDetection(GarvevelNav navigation, Location location) {
        if (current == null) {
            return;
        }
        if (increaseRequested) {
            current.advance(navigation);
            current.update(navigation, location);
        } else if (decreaseRequested) {
            current.forward(navigation);
            current.update(navigation, location);
        } else if (previous != null) {
            current.relocalizeForwardIfStuck(navigation, location, previous.lastLocation);
        }
        increaseRequested = false;
        decreaseRequested = false;
    }
}
