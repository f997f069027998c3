/*
 * Mutable holder for the current route and leg index, the distance left on the step and on the
 * leg, and a list of instruction steps. It also keeps the route utilities and distance formatter
 * it was built with.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.utils.DistanceFormatter;
import ai.garvevel.navigation.core.utils.RouteUtils;

import java.util.ArrayList;

/**
 * Holds route progress state.
 */
public final class RouteProgressState {
    public DirectionsRoute route;
    public int legIndex;
    public DistanceFormatter distanceFormatter;
    public double stepDistanceRemaining;
    public double legDistanceRemaining;
    public final ArrayList<InstructionStep> alerts = new ArrayList<>();
    /**
     * Only routeUtils and the alerts list reference are fixed after construction; the formatter
     * can be replaced.
     */
    public final RouteUtils routeUtils;

    public RouteProgressState(RouteUtils ru, DistanceFormatter formatter) {
        this.routeUtils = ru;
        this.distanceFormatter = formatter;
    }
}
