/*
 * Holds imported replay input: one route event plus a list of raw location events. It is a plain
 * bean, and both fields stay null until they are set.
 */
package ai.garvevel.navigation.debug.model;

import java.util.List;

public class ReplayImportModel {

    private ReplayRouteEventModel route;
    private List<ReplayRawLocationEventModel> rawLocation;

    public ReplayRouteEventModel getRoute() {
        return route;
    }

    public void setRoute(ReplayRouteEventModel route) {
        this.route = route;
    }

    public List<ReplayRawLocationEventModel> getRawLocation() {
        return rawLocation;
    }

    public void setRawLocation(List<ReplayRawLocationEventModel> rawLocation) {
        this.rawLocation = rawLocation;
    }
}
