/*
 * Packages what a reroute needs once the route is left: the new origin, the progress at that
 * moment, optional travelled raw locations and a removed waypoint index. All of these are fixed at
 * construction, and only the location can be set afterwards. isValid checks the two fields that a
 * consumer cannot do without.
 */
package ai.garvevel.navigation.core.offroute;

import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.routefetcher.TravelledRawLocation;

import android.location.Location;

import androidx.annotation.Nullable;

import java.util.List;

public class OffRouteEvent {
    private final Point newOrigin;
    private final NavProgress routeProgress;
    @Nullable
    private final List<TravelledRawLocation> travelledRawLocations;
    /**
     * Holds -1 when the three-argument constructor is used.
     */
    private final int removedWaypoint;
    /**
     * Not final and set by no constructor, so it stays null until setLocation is called.
     */
    private Location location;

    public OffRouteEvent(Point newOrigin, NavProgress routeProgress,
                         @Nullable List<TravelledRawLocation> travelledRawLocations) {
        // Delegates with -1 as removedWaypoint.
        this(newOrigin, routeProgress, travelledRawLocations, -1);
    }

    public OffRouteEvent(Point newOrigin, NavProgress routeProgress,
                         @Nullable List<TravelledRawLocation> travelledRawLocations, int removedWaypoint) {
        this.newOrigin = newOrigin;
        this.routeProgress = routeProgress;
        this.travelledRawLocations = travelledRawLocations;
        this.removedWaypoint = removedWaypoint;
    }

    public final Point getNewOrigin() {
        return newOrigin;
    }

    public final NavProgress getRouteProgress() {
        return routeProgress;
    }

    @Nullable
    public final List<TravelledRawLocation> getTravelledRawLocations() {
        return travelledRawLocations;
    }

    public final int getRemovedWaypoint() {
        return removedWaypoint;
    }

    /**
     * Static, so a null event can be checked; it returns false for null or for a missing origin or
     * progress, while null travelled locations or a null location still count as valid.
     */
    public static boolean isValid(OffRouteEvent event) {
        return event != null && event.getNewOrigin() != null &&
                event.getRouteProgress() != null;
    }

    public final void setLocation(Location location) {
        this.location = location;
    }

    public final Location getLocation() {
        return location;
    }
}
