/*
 * The RouteRequestParams builder handed out by builder() and toBuilder(). Besides the request
 * options it has fields that request code fills while preparing a reroute (a timestamp, the
 * off-route fixes, the full coordinate list and a few service switches); the built
 * RouteRequestParams does not carry them.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.geojson.Point;

import android.location.Location;

import java.util.List;

public class RouteRequestParamsBuilderImpl extends RouteRequestParamsBuilder {
    public int timestamp;
    public List<Location> offRoutePoints;
    public List<Point> coordinates;
    public List<String> interfaces;
    public Boolean continueStraight;
    public Integer enableRefresh;

    public RouteRequestParamsBuilderImpl() {
    }

    public RouteRequestParamsBuilderImpl(RouteRequestParams source) {
        super(source);
    }
}
