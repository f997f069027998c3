/*
 * Contract for snapping a location to the route in a NavProgress, measuring distance along it, and
 * judging whether a snapped location is acceptable.
 */
package ai.garvevel.navigation.core.snap;

import ai.garvevel.navigation.core.navigator.NavProgress;

import android.location.Location;

public abstract class Snap {
    public abstract Location snapLocation(Location location,
                                          NavProgress navProgress);

    public abstract float getDistanceAlong(NavProgress navProgress);

    public abstract boolean isValidSnap(Location rawLocation,
                                        Location snappedLocation,
                                        NavProgress navProgress);
}
