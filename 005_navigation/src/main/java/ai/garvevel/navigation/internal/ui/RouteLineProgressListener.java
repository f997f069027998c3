package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.Geometry;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.kits.turf.TurfMisc;
import ai.garvevel.maps.utils.MathUtils;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.ProgressChangeListener;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents Route Line progress updating.<br>
 * Listens for a {@link NavProgress} event, updates the drawn routes when a new route
 * arrives and redraws the upcoming maneuver arrow.
 */
public final class RouteLineProgressListener implements ProgressChangeListener {

    public final MapRouteLine routeController;
    public final NavigationArrowLayers routeLineLayers;
    /**
     * When disabled, progress is ignored entirely. When paused, only route replacement stops and
     * the arrow keeps updating.
     */
    public boolean enabled = true;
    public boolean paused = false;

    /**
     * Construct a class using the provided {@link MapRouteLine} to perform
     * any interactions with the map to render progress.
     *
     * @param routeLine  route line controller for calling methods on relating to route line rendering via {@link MapRouteLine}
     * @param routeLineLayersHelper for operations on the layers used to draw the maneuver arrow
     */
    public RouteLineProgressListener(MapRouteLine routeLine, NavigationArrowLayers routeLineLayersHelper) {
        this.routeController = routeLine;
        this.routeLineLayers = routeLineLayersHelper;
    }

    /**
     * Called on each progress update.<br>
     * <br>
     * Unless paused, a new route replaces the primary route of the route line;
     * the maneuver arrow is then redrawn from the current and upcoming step points.
     *
     * @param location     where the user is currently located
     * @param routeProgress the current navigation progress
     */
    @Override
    public void onProgressChange(Location location, NavProgress routeProgress) {
        if (enabled && routeProgress != null) {
            if(!paused){
                updateRouteOnVoice(routeProgress);

            }
            updateUpcomingManeuverArrow(routeProgress);
        }
    }


    /**
     * The arrow joins the last 35 m of the current step with the first 35 m of the upcoming step.
     * Both layers are hidden when either step has fewer than two points.
     */
    private void updateUpcomingManeuverArrow(NavProgress routeProgress) {
        NavigationArrowLayers arrowLayers = routeLineLayers;
        // currentLegProgress, currentStepProgress and currentStepPoints are read without null
        // checks, so they must be set whenever enabled.
        List stepPoints = routeProgress.currentLegProgress.currentStepProgress.upcomingStepPoints;
        boolean upcomingMissing = stepPoints == null || stepPoints.size() < 2;
        boolean currentMissing = routeProgress.currentLegProgress.currentStepProgress.currentStepPoints.size() < 2;

        if (upcomingMissing || currentMissing) {
            arrowLayers.setLayersVisible(false);
        } else {
            arrowLayers.setLayersVisible(true);
            ArrayList currentPoints = new ArrayList(routeProgress.currentLegProgress.currentStepProgress.currentStepPoints);
            // Reversed so that distance 0 in the slice is the maneuver point. The slice is
            // reversed back afterwards, so the shaft runs from the approach into the turn.
            Collections.reverse(currentPoints);
            LineString currentLine = LineString.fromLngLats(currentPoints);
            LineString upcomingLine = LineString.fromLngLats(routeProgress.currentLegProgress.currentStepProgress.upcomingStepPoints);
            // Take 35 meters before and after the maneuver point
            LineString currentSlice = TurfMisc.lineSliceAlong(currentLine, 0.0d, 35.0d, "meters");
            LineString upcomingSlice = TurfMisc.lineSliceAlong(upcomingLine, 0.0d, 35.0d, "meters");
            Collections.reverse(currentSlice.coordinates());
            ArrayList arrowPoints = new ArrayList();
            arrowPoints.addAll(currentSlice.coordinates());
            arrowPoints.addAll(upcomingSlice.coordinates());
            // A non-null result means the points were rejected. The arrow is hidden rather than
            // drawn from them.
            if (NavigationArrowLayers.validateRoutePoints(arrowPoints) != null) {
                arrowLayers.setLayersVisible(false);
            } else {
                Feature shaftFeature = Feature.fromGeometry(LineString.fromLngLats(arrowPoints));
                arrowLayers.shaftSource.setGeoJson(shaftFeature);
                // The head points along the final segment. wrap keeps the bearing in 0 to 360, so
                // -90 becomes 270.
                double bearing = TurfMeasurement.bearing((Point)arrowPoints.get(arrowPoints.size() - 2), (Point)arrowPoints.get(arrowPoints.size() - 1));
                Feature headFeature;
                (headFeature = Feature.fromGeometry((Geometry)arrowPoints.get(arrowPoints.size() - 1))).addNumberProperty("nbmap-navigation-arrow-bearing", (float)MathUtils.wrap(bearing, 0.0d, 360.0d));
                arrowLayers.headSource.setGeoJson(headFeature);
            }
        }

    }

    /**
     * Acts only on a new-route event and only when the route differs from the current primary.
     * Alternatives at other indexes keep their places.
     */
    private void updateRouteOnVoice(NavProgress routeProgress){
        DirectionsRoute remainingRoute = routeProgress.route;
        MapRouteLine routeLine = this.routeController;
        ArrayList routes = routeLine.routes;
        int currentIndex = routeLine.primaryRouteIndex;
        if (routeProgress.isNewRoute) {
            boolean routeChanged = false;
            if (remainingRoute != null) {
                routeChanged = true;
                if (routes != null && !routes.isEmpty()) {
                    if (currentIndex >= 0 && currentIndex < routes.size()) {
                        // An equal route at the primary index means nothing changed, so setRoutes
                        // is skipped.
                        routeChanged = !remainingRoute.equals(routes.get(currentIndex));
                    }
                } else {
                    routeChanged = true;
                }
            }

            if (routeChanged) {
                ArrayList updatedRoutes = new ArrayList();
                if (routes != null) {
                    updatedRoutes.addAll(routes);
                }

                if (remainingRoute != null) {
                    if (!updatedRoutes.isEmpty() && currentIndex >= 0 && currentIndex < updatedRoutes.size()) {
                        updatedRoutes.set(currentIndex, remainingRoute);
                    } else {
                        // With no list or an out-of-range primary index, the list collapses to
                        // just the new route.
                        updatedRoutes.clear();
                        updatedRoutes.add(remainingRoute);
                    }
                }

                // Keeps setRoutes from getting an out-of-range primary. For example, an empty list
                // with index 2 becomes [route] with index 0.
                if (updatedRoutes.isEmpty() || currentIndex < 0 || currentIndex >= updatedRoutes.size()) {
                    currentIndex = 0;
                }

                routeLine.setRoutes(updatedRoutes, currentIndex);
            }
        }
    }
}
