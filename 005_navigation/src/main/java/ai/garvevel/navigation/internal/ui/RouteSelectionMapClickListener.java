/*
 * Chooses a route by map click. Each click is measured against every route line in
 * routeProperties, the route whose line lies nearest becomes primary on the MapRouteLine, and
 * selectionListener is told of the change. Clicks are ignored while routes are hidden, when no
 * route lines are registered, or while enabled is false. Every path returns false, leaving the
 * click unconsumed. A waypoint hit test runs first whenever the global navigation has a route
 * selection listener.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.kits.turf.TurfMisc;
import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.maps.core.Style;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.maps.style.sources.GeoJsonSource;
import ai.garvevel.navigation.ui.route.OnRouteSelectionChangeListener;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class RouteSelectionMapClickListener implements GarvevelMap.OnMapClickListener {
    public final MapRouteLine routeController;
    public OnRouteSelectionChangeListener selectionListener;
    public final GarvevelMap map;
    /**
     * enabled starts true from the constructor; while it is false every click is ignored.
     */
    public boolean enabled;

    public boolean onMapClick(LatLng point) {
        if (NavigationHolder.navigation.routeSelectionListener != null) {
            List waypoints = null;
            int index = -1;
            // Rendered features on the waypoint layer at the click's screen position are matched
            // by equality against the waypoint source's features. index stays -1 when nothing
            // matches or when the style or source is absent.
            PointF screenPoint = map.getProjection().toScreenLocation(point);
            Style style = map.getStyle();
            GeoJsonSource waypointSource = style == null ? null : (GeoJsonSource)style.getSourceAs("nbmap-navigation-waypoint-source");

            if (waypointSource != null) {
                    waypoints = waypointSource.querySourceFeatures(null);
                    List<Feature> lineFeatures =
                   (List<Feature>) map.queryRenderedFeatures(screenPoint, new String[] {"nbmap-navigation-waypoint-layer"});
                    if (lineFeatures != null && !lineFeatures.isEmpty() && waypoints != null
                            && !waypoints.isEmpty()) {
                        index=-1;
                        for (Feature feature : lineFeatures) {
                            int featureIndex =  waypoints.indexOf(feature);
                            feature.getStringProperty("wayPoint-num");
                            if (featureIndex != -1) {
                                index = featureIndex;
                                break;
                            }
                        }
                    }
                }
            if (index >= 1) {
                NavigationHolder.navigation.routeSelectionListener.getClass();
            }
        }
        // Any one of the three conditions below forces the false return.
        boolean shouldIgnore = false;

        if (!routeController.routesVisible) {

            shouldIgnore = true;
        }
        HashMap routeProperties = routeController.routeProperties;
        if (routeProperties == null || routeProperties.isEmpty()) {
            shouldIgnore = true;
        }

        if (!enabled) {
            shouldIgnore = true;
        }

        if (shouldIgnore) {
            return false;
        }
        ArrayList routes = routeController.routes;
        HashMap routeDistances = new HashMap();
        Point clickPoint = Point.fromLngLat(point.getLongitude(), point.getLatitude());

        // Distance from the click to the nearest point of each route line, keyed to that route.
        Iterator iterator = routeProperties.keySet().iterator();
        while (iterator.hasNext()) {
            LineString lineString = (LineString) iterator.next();
            // The click is snapped to the closest point on each line. A null result ends the loop
            // and leaves later lines unmeasured.
            Point nearestPoint = (Point) TurfMisc.nearestPointOnLine(clickPoint, lineString.coordinates()).geometry();
            if (nearestPoint == null) {
                break;
            }
            // Distances are the map keys, so two routes at exactly the same distance collide and
            // the later one replaces the earlier.
            routeDistances.put(TurfMeasurement.distance(clickPoint, nearestPoint, "meters"),
                    (DirectionsRoute) routeProperties.get(lineString));
        }

        ArrayList distances = new ArrayList(routeDistances.keySet());
        // The ascending sort puts the nearest distance first; for example, distances of 40 and 12
        // m choose the 12 m route.
        Collections.sort(distances);
        if (distances.isEmpty()) {
            return false;
        }
        DirectionsRoute closestRoute = (DirectionsRoute) routeDistances.get(distances.get(0));

        // The result is -1 when the closest route is not in routes.
        int closestIndex = routes.indexOf(closestRoute);

        // Clicking the route that is already primary, or getting an index outside routes, changes
        // nothing and fires no callback.
        boolean changed = routeController.primaryRouteIndex != closestIndex
                && closestIndex < routeController.routes.size() && closestIndex >= 0;
        if (changed) {
            routeController.primaryRouteIndex = closestIndex;
            routeController.setPrimaryRouteIndex(closestIndex);
        }
        if (changed && selectionListener != null) {
                DirectionsRoute selectedRoute = (DirectionsRoute) routes.get(closestIndex);
                selectionListener.onNewPrimaryRouteSelected(selectedRoute);
        }

            return false;
    }

    public RouteSelectionMapClickListener(MapRouteLine routeController, GarvevelMap map) {
               super();
        this.enabled = true;
        this.routeController = routeController;
        this.map = map;
    }
}
