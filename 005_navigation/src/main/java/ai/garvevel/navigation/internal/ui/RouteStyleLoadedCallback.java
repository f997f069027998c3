/*
 * Work runs in a fixed order. The old renderer's flag and state snapshot are captured, then a new
 * renderer is built for the loaded style from the old one's data. Projection state is restored
 * only when the snapshot matches the current primary route, and the trim offset and layer
 * visibility are then reapplied; any failure falls back to resetRouteState. Finally, new arrow
 * layers are made and the map click and progress listeners are swapped for ones bound to the new
 * renderer.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.maps.core.Style;
import ai.garvevel.maps.style.layers.PropertyFactory;
import ai.garvevel.navigation.ui.route.NavigationMapRoute;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Rebuilds the route line for a newly loaded style, restores the cached route progress when it
 * still matches the primary route, and re-registers the map click and progress listeners.
 */
public final class RouteStyleLoadedCallback implements Style.OnStyleLoaded {

    public final StyleLoadListener routeLoader;

    public RouteStyleLoadedCallback(StyleLoadListener routeLoader) {
        this.routeLoader = routeLoader;
    }

    @Override
    public void onStyleLoaded(Style style) {
        NavigationMapRoute route = routeLoader.mapRoute;
        MapRouteLine origRenderer = route.routeRenderer;
        // Both values are read from the old renderer before it is replaced below; after that only
        // these copies remain.
        boolean hadRoute = origRenderer.hasCachedRoute;
        RouteData savedState = origRenderer.snapshotRouteCache();

        origRenderer.styleLoaded = true;

        Context ctx = route.mapView.getContext();
        RouteFeatureFilter featureFilter =
                new RouteFeatureFilter();
        RouteClickCallback clickCallback =
                new RouteClickCallback();
        Handler mainHandler = new Handler(ctx.getMainLooper());
        // The new renderer receives the old one's route and waypoint collections, routes,
        // metadata, properties, primary index and visibility flags, so the same routes and
        // selection carry over to the new style.
        route.routeRenderer = new MapRouteLine(
                ctx,
                style,
                route.styleResId,
                route.idPrefix,
                featureFilter,
                clickCallback,
                origRenderer.routeCollection,
                origRenderer.waypointCollection,
                origRenderer.routes,
                origRenderer.routeMetadata,
                origRenderer.routeProperties,
                origRenderer.primaryRouteIndex,
                origRenderer.routesVisible,
                origRenderer.alternativesVisible,
                mainHandler);

        // hasCachedRoute is not a constructor argument, so it is copied across here.
        route.routeRenderer.hasCachedRoute = hadRoute;

        // Restoring needs a cached route and a snapshot that passes RouteData.isValid; otherwise
        // the new renderer starts with no snap data.
        if (hadRoute && savedState != null && RouteData.isValid(savedState)) {
            ArrayList<DirectionsRoute> currentRoutes = route.routeRenderer.routes;
            int primaryIdx = route.routeRenderer.primaryRouteIndex;
            // The bounds check guards the carried-over index against an empty or shorter route
            // list.
            if (currentRoutes != null && primaryIdx >= 0 && primaryIdx < currentRoutes.size()) {
                DirectionsRoute currentRoute = currentRoutes.get(primaryIdx);
                // The snapshot is used only if its profile equals the primary route's geometry and
                // its routeIndex equals the route's precision, so state saved for another route is
                // dropped.
                if (currentRoute != null
                        && savedState.profile.equals(currentRoute.geometry())
                        && savedState.routeIndex == currentRoute.precision()) {
                    route.routeRenderer.cachedRouteGeometry = savedState.profile;
                    route.routeRenderer.cachedPrecision = savedState.routeIndex;

                    route.routeRenderer.pointList = savedState.steps;
                    route.routeRenderer.lon = savedState.longitudes;
                    route.routeRenderer.lat = savedState.latitudes;
                    route.routeRenderer.cumulativeDistance = savedState.waypointDistances;
                    route.routeRenderer.seglen = savedState.legDistances;
                    route.routeRenderer.totalRouteDistance = savedState.totalDistance;
                    route.routeRenderer.numPoints = savedState.pointCount;

                    // The hint is kept within 0 to pointCount - 2. With pointCount 10, a
                    // stepIndexLimit of 12 gives 8 and one of -3 gives 0. With pointCount 1 the
                    // upper bound is -1, so the result is 0.
                    int clampedHint = Math.max(0, Math.min(
                            savedState.pointCount - 2, savedState.stepIndexLimit));
                    route.routeRenderer.closestVertexIndex = clampedHint;
                    // The next segment index is never below the closest vertex index. With
                    // pointCount 10, legCount 5 and a hint of 8, it is max(8, min(8, 5)) = 8.
                    route.routeRenderer.nextSegmentIndex = Math.max(
                            clampedHint,
                            Math.min(savedState.pointCount - 2, savedState.legCount));
                    route.routeRenderer.hasInitialSnap = savedState.valid;
                    route.routeRenderer.routeReady = true;
                    route.routeRenderer.lastUpdateTime = 0L;

                    route.routeRenderer.routeCache.puckState = savedState.routeMetadata.location;
                    route.routeRenderer.routeCache.geometry = savedState.routeMetadata.profile;
                    route.routeRenderer.routeCache.precision = savedState.routeMetadata.routeIndex;
                    route.routeRenderer.routeCache.maxDistance = savedState.routeMetadata.distance;
                    route.routeRenderer.routeCache.hasRoute = savedState.routeMetadata.hasRoute;

                    // The trim fields are zeroed so updateTrimSegment starts from a clean state,
                    // and the check below can tell whether it found a segment.
                    route.routeRenderer.trimStartIndex = 0;
                    route.routeRenderer.trimEndIndex = 0;
                    route.routeRenderer.trimStartDist = 0.0;
                    route.routeRenderer.trimLengthDist = 0.0;
                    route.routeRenderer.updateTrimSegment(
                            route.routeRenderer.closestVertexIndex);

                    // The trim is applied only for a segment with a positive index span and a
                    // length that is not zero or negative.
                    if (route.routeRenderer.trimEndIndex > route.routeRenderer.trimStartIndex
                            && !(route.routeRenderer.trimLengthDist <= 0.0)) {
                        // The stored distance is capped at the total route distance, then measured
                        // from the segment start. With distance 1200, total 1000, trim start 400
                        // and length 800, progress is (1000 - 400) / 800 = 0.75.
                        double distFromStart = Math.min(
                                savedState.routeMetadata.distance, route.routeRenderer.totalRouteDistance)
                                - route.routeRenderer.trimStartDist;
                        // The ratio is clamped to 0..1, so a distance before the segment start
                        // gives 0.
                        float trimProgress = (float) Math.max(0.0,
                                Math.min(1.0, distFromStart / route.routeRenderer.trimLengthDist));

                        try {
                            route.routeRenderer.activeLayer.setProperties(
                                    PropertyFactory.lineTrimOffset(0f, trimProgress));
                            // The behind, active and ahead layers all take their visibility from
                            // routesVisible.
                            String visValue = route.routeRenderer.routesVisible ? "visible" : "none";
                            route.routeRenderer.behindLayer.setProperties(
                                    PropertyFactory.visibility(visValue));
                            route.routeRenderer.activeLayer.setProperties(
                                    PropertyFactory.visibility(visValue));
                            route.routeRenderer.aheadLayer.setProperties(
                                    PropertyFactory.visibility(visValue));
                        } catch (RuntimeException e) {
                            // If setting a layer property throws, the restored state is discarded
                            // rather than left half applied.
                            route.routeRenderer.resetRouteState();
                        }
                    } else {
                        // With no usable trim segment, the restored state is also reset.
                        route.routeRenderer.resetRouteState();
                    }
                }
            }
        }

        // Arrow layers are rebuilt against the newly loaded style.
        NavigationArrowLayers newArrowManager = new NavigationArrowLayers(
                route.mapView, route.map, route.styleResId);

        route.arrowManager = newArrowManager;

        // The old listeners are removed before the new ones are added, so each map click and
        // progress update reaches only the listener bound to the current renderer.
        route.map.removeOnMapClickListener(route.clickListener);
        // Navigation may be null. The progress listener is still created and stored, but it is
        // only registered when navigation exists.
        if (route.navigation != null) {
            route.navigation.removeProgressChangeListener(route.progressListener);
        }
        route.clickListener = new RouteSelectionMapClickListener(route.routeRenderer, route.map);
        route.map.addOnMapClickListener(route.clickListener);
        route.progressListener =
                new RouteLineProgressListener(route.routeRenderer,
                        route.arrowManager);
        if (route.navigation != null) {
            route.navigation.addProgressChangeListener(route.progressListener);
        }
    }
}
