/*
 * The snapped location last shown for the puck, with the distance then left on its step and the
 * step's indices, so a later fix that would move the puck backwards on the same step can be shown
 * at this location instead.
 */
package ai.garvevel.navigation.internal.core;

import android.location.Location;

public final class OffRouteAnchor {
    public final Location location;
    public final double distanceRemaining;
    public final int stepIndex;
    public final int legIndex;

    public OffRouteAnchor(Location location, double distanceRemaining, int stepIndex, int legIndex) {
        this.location = location;
        this.distanceRemaining = distanceRemaining;
        this.stepIndex = stepIndex;
        this.legIndex = legIndex;
    }
}
