/*
 * Carries the data for one off-route reroute: the point the new route should start from, the
 * navigation progress at that moment, the raw locations travelled so far, and optionally the index
 * of a removed waypoint. The location is not part of construction and is attached afterwards with
 * setLocation. isValid checks the two fields a reroute cannot do without.
 */
package ai.garvevel.navigation.core.offroute;

import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.routefetcher.TravelledRawLocation;

import android.location.Location;

import java.util.List;

public class OffRouteEvent {
    private final Point newOrigin;
    private final NavProgress routeProgress;
    private Location location;
    private List<TravelledRawLocation> travelledRawLocations;
    /**
     * -1 stands for no removed waypoint; the three-argument constructor always leaves it at -1.
     */
    private int removedWaypoint = -1;

    /**
     * Creates an off-route event without a removed waypoint.
     *
     * @param newOrigin          off route or start of route coordinate.
     * @param routeProgress      use this for progress information.
     * @param remainingLocations travelled raw locations.
     */
    public OffRouteEvent(Point newOrigin, NavProgress routeProgress,
                         List<TravelledRawLocation> remainingLocations) {
        this(newOrigin, routeProgress, remainingLocations, -1);
    }

    /**
     * Creates an off-route event that includes waypoint context.
     *
     * @param newOrigin          off route or start of route coordinate.
     * @param routeProgress      use this for progress information.
     * @param remainingLocations travelled raw locations.
     * @param removedWaypoint    removed waypoint index, or -1 if unknown.
     */
    public OffRouteEvent(Point newOrigin, NavProgress routeProgress,
                         List<TravelledRawLocation> remainingLocations, int removedWaypoint) {
        this.newOrigin = newOrigin;
        this.routeProgress = routeProgress;
        // The list is stored as the given reference, so later changes by the caller show through
        // getTravelledRawLocations.
        this.travelledRawLocations = remainingLocations;
        this.removedWaypoint = removedWaypoint;
    }

    /**
     * Null-tolerant check: an event is usable only if it exists and has both a new origin and
     * route progress; travelled locations and location may still be null.
     */
    public static boolean isValid(OffRouteEvent event) {
        return event != null && event.getNewOrigin() != null && event.getRouteProgress() != null;
    }

    /**
     * Only this setter fills the location, so getLocation returns null until it is called.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Get the new route origin.
     *
     * @return point representing the origin of the new route
     */
    public Point getNewOrigin() {
        return newOrigin;
    }

    public int getRemovedWaypoint() {
        return removedWaypoint;
    }

    /**
     * Current route progress.
     *
     * @return route progress object, may be null.
     */
    public NavProgress getRouteProgress() {
        return routeProgress;
    }

    public List<TravelledRawLocation> getTravelledRawLocations() {
        return travelledRawLocations;
    }
}
