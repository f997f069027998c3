/*
 * Wraps one map view and its map: the constructor builds the route drawer, the navigation camera
 * and the way name updater, and adds three sources with their layers (way name chip, destination
 * marker, off-route dots) only if the map's style is already loaded. Most public methods forward
 * straight to the route drawer or the camera. addProgressChangeListener hooks one navigation into
 * the route drawer, the camera and the way name listener, and onDestroy takes those hooks off
 * again, so it relies on the navigation stored by that call. The three sources are looked up in
 * the current style on every use, and calls do nothing when the style or the source is absent.
 * saveState and restoreFrom carry the camera tracking mode and the chip visibility.
 */
package ai.garvevel.navigation.ui.map;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.FeatureCollection;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.maps.core.MapView;
import ai.garvevel.maps.core.Style;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.maps.location.LocationComponent;
import ai.garvevel.maps.style.expressions.Expression;
import ai.garvevel.maps.style.layers.CircleLayer;
import ai.garvevel.maps.style.layers.PropertyFactory;
import ai.garvevel.maps.style.layers.SymbolLayer;
import ai.garvevel.maps.style.sources.GeoJsonOptions;
import ai.garvevel.maps.style.sources.GeoJsonSource;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.ProgressChangeListener;
import ai.garvevel.navigation.internal.ui.ContextHolder;
import ai.garvevel.navigation.internal.ui.DrawableBitmapConverter;
import ai.garvevel.navigation.internal.ui.InstructionLayoutPadding;
import ai.garvevel.navigation.internal.ui.MapHolder;
import ai.garvevel.navigation.internal.ui.MapLayerVisibility;
import ai.garvevel.navigation.internal.ui.WayNameLayerUpdater;
import ai.garvevel.navigation.ui.R;
import ai.garvevel.navigation.ui.camera.NavigationCamera;
import ai.garvevel.navigation.ui.route.NavigationMapRoute;
import ai.garvevel.navigation.ui.route.OnRouteSelectionChangeListener;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation map: route lines with markers and the maneuver arrow ({@link NavigationMapRoute}),
 * the navigation camera, the puck, the way name chip above the puck, the destination marker and
 * the off-route dots.
 */
public class NavGarvevelMap {

    /**
     * Ids of the sources, layers and icon this class adds to the style; addLayers checks the
     * source ids so the same style never gets them twice.
     */
    static final String WAYNAME_LAYER_ID = "nbmap-wayname-layer";
    static final String WAYNAME_SOURCE_ID = "nbmap-wayname-source";
    static final String MARKER_SOURCE_ID = "nbmap-navigation-marker-source";
    static final String MARKER_LAYER_ID = "nbmap-navigation-marker-layer";
    static final String MARKER_ICON_ID = "nbmap-navigation-marker-icon";
    static final String OFF_ROUTE_DOT_SOURCE_ID = "nbmap-navigation-off-route-dot-source";
    static final String OFF_ROUTE_DOT_LAYER_ID = "nbmap-navigation-off-route-dot-layer";

    private final MapView mapView;
    private final GarvevelMap map;
    private final NavigationMapRoute mapRoute;
    private final NavigationCamera mapCamera;
    private final LocationComponent locationComponent;
    private final WayNameLayerUpdater wayNameUpdater;
    /**
     * Every off-route dot drawn since the last clear; the whole list is sent to the source on each
     * new dot.
     */
    private final List<Feature> offRouteDots = new ArrayList<>();
    /**
     * Kept in a field so onDestroy can remove the same listener instance it registered.
     */
    private final ProgressChangeListener wayNameListener = (location, progress) -> updateWayName(progress);
    @Nullable
    private GarvevelNav navigation;
    /**
     * The requested chip visibility, kept even when the layer is missing; it is reapplied on each
     * new road name and saved in the instance state.
     */
    private boolean waynameVisible = true;

    public NavGarvevelMap(MapView mapView, GarvevelMap map) {
        this.mapView = mapView;
        this.map = map;
        Context context = mapView.getContext();
        // The route drawer gets the route style from the theme, or the default style when the
        // theme sets none.
        mapRoute = new NavigationMapRoute(null, mapView, map, routeStyle(context), null);
        locationComponent = map.getLocationComponent();
        mapCamera = new NavigationCamera(map, locationComponent);
        InstructionLayoutPadding padding = new InstructionLayoutPadding(mapView, map);
        wayNameUpdater = new WayNameLayerUpdater(new ContextHolder(context), new MapLayerVisibility(map),
                new MapHolder(map), padding);
        // With no loaded style nothing is added here, and later marker, dot and chip updates find
        // no source and skip.
        Style style = map.getStyle();
        if (style != null) {
            addLayers(style, context);
        }
    }

    /**
     * The route style of the theme (navViewRouteStyle), else the default one.
     */
    private static int routeStyle(Context context) {
        TypedValue value = new TypedValue();
        // The attribute may resolve yet carry no resource id (for example when it is set to a
        // plain value), which also falls back to the default style.
        if (context.getTheme().resolveAttribute(R.attr.navViewRouteStyle, value, true) && value.resourceId != 0) {
            return value.resourceId;
        }
        return R.style.NavigationMapRoute;
    }

    private void addLayers(Style style, Context context) {
        // Each source starts empty, and all three share the same options with a max zoom of 16.
        FeatureCollection empty = FeatureCollection.fromFeatures(new Feature[0]);
        GeoJsonOptions options = new GeoJsonOptions().withMaxZoom(16);
        if (style.getSource(WAYNAME_SOURCE_ID) == null) {
            style.addSource(new GeoJsonSource(WAYNAME_SOURCE_ID, empty, options));
            style.addLayer(new SymbolLayer(WAYNAME_LAYER_ID, WAYNAME_SOURCE_ID).withProperties(
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconAnchor(Expression.literal("bottom")),
                    PropertyFactory.iconOffset(new Float[]{0f, -24f}),
                    PropertyFactory.visibility("visible")));
        }
        if (style.getSource(MARKER_SOURCE_ID) == null) {
            style.addSource(new GeoJsonSource(MARKER_SOURCE_ID, empty, options));
            Drawable destination = ContextCompat.getDrawable(context, R.drawable.ic_route_destination);
            // The marker image is only registered when the drawable resolves; the layer is added
            // either way.
            if (destination != null) {
                style.addImage(MARKER_ICON_ID, DrawableBitmapConverter.toBitmap(destination));
            }
            style.addLayer(new SymbolLayer(MARKER_LAYER_ID, MARKER_SOURCE_ID).withProperties(
                    PropertyFactory.iconImage(MARKER_ICON_ID),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true)));
        }
        if (style.getSource(OFF_ROUTE_DOT_SOURCE_ID) == null) {
            style.addSource(new GeoJsonSource(OFF_ROUTE_DOT_SOURCE_ID, empty, options));
            // The dot colour is read from the same route style the route drawer uses, falling back
            // to the library colour; the TypedArray is recycled once the colour is read.
            TypedArray routeStyle = context.obtainStyledAttributes(routeStyle(context), R.styleable.NavigationMapRoute);
            int dotColor = routeStyle.getColor(R.styleable.NavigationMapRoute_offRouteDotColor,
                    ContextCompat.getColor(context, R.color.nbmap_navigation_off_route_dot_route_color));
            routeStyle.recycle();
            CircleLayer dots = new CircleLayer(OFF_ROUTE_DOT_LAYER_ID, OFF_ROUTE_DOT_SOURCE_ID);
            dots.setProperties(PropertyFactory.circleColor(Expression.color(dotColor)), PropertyFactory.circleRadius(4f));
            style.addLayer(dots);
        }
    }

    public GarvevelMap retrieveMap() {
        return map;
    }

    public NavigationCamera retrieveCamera() {
        return mapCamera;
    }

    /**
     * The route line, the camera and the way name follow this navigation's progress.
     */
    public void addProgressChangeListener(GarvevelNav navigation) {
        // Stored so onDestroy can later remove the listeners registered here.
        this.navigation = navigation;
        mapRoute.addProgressChangeListener(navigation);
        mapCamera.addProgressChangeListener(navigation);
        navigation.addProgressChangeListener(wayNameListener);
    }

    public void updateLocationLayerRenderMode(int renderMode) {
        locationComponent.setRenderMode(renderMode);
    }

    public void drawRoute(DirectionsRoute route) {
        mapRoute.addRoute(route);
    }

    public void drawRoutes(List<DirectionsRoute> routes) {
        mapRoute.addRoutes(routes);
    }

    public void addUpcomingManeuverArrowByStep(List<Point> stepPoints, List<Point> nextStepPoints) {
        mapRoute.addUpcomingManeuverArrowByStep(stepPoints, nextStepPoints);
    }

    public void showAlternativeRoutes(boolean visible) {
        mapRoute.showAlternativeRoutes(visible);
    }

    public void setOnRouteSelectionChangeListener(@Nullable OnRouteSelectionChangeListener listener) {
        mapRoute.setOnRouteSelectionChangeListener(listener);
    }

    public void updateWayPoints(List<Point> wayPoints, List<Point> reachedWayPoints) {
        mapRoute.updateWayPointLayer(wayPoints, reachedWayPoints);
    }

    public void setRerouting(boolean rerouting) {
        mapRoute.setRerouting(rerouting);
    }

    /**
     * Whether the travelled part of the route is trimmed away as the puck moves.
     */
    public void setDissolvedRouteEnabled(boolean enabled) {
        mapRoute.setTrimEnabled(enabled);
    }

    public void updateDissolvedRouteState(NavProgress navProgress) {
        mapRoute.updateProgress(navProgress);
    }

    public void clearDissolvedRouteLine() {
        mapRoute.clearTrimRoute();
    }

    public void drawDashLine(List<Point> points) {
        mapRoute.addDashLine(points);
    }

    /**
     * Adds one dot where a fix was taken while off route.
     */
    public void drawOffRouteDot(LatLng latLng) {
        // Point.fromLngLat takes longitude first, so the LatLng parts are passed in swapped order;
        // the dot stays in the list even when the source is missing.
        offRouteDots.add(Feature.fromGeometry(Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude())));
        GeoJsonSource source = source(OFF_ROUTE_DOT_SOURCE_ID);
        if (source != null) {
            // A fresh copy of the list is handed over, so the source gets a list this class does
            // not change afterwards.
            source.setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>(offRouteDots)));
        }
    }

    public void clearOffRouteDots() {
        // The list is emptied as well as the source, so the next dot starts a new trail.
        offRouteDots.clear();
        GeoJsonSource source = source(OFF_ROUTE_DOT_SOURCE_ID);
        if (source != null) {
            source.setGeoJson(FeatureCollection.fromFeatures(new Feature[0]));
        }
    }

    /**
     * Shows the destination marker at this point.
     */
    public void addDestinationMarker(Point point) {
        GeoJsonSource source = source(MARKER_SOURCE_ID);
        if (source != null) {
            // A single feature is set, so only this point is given to the source.
            source.setGeoJson(Feature.fromGeometry(point));
        }
    }

    public void clearMarkers() {
        GeoJsonSource source = source(MARKER_SOURCE_ID);
        if (source != null) {
            source.setGeoJson(FeatureCollection.fromFeatures(new Feature[0]));
        }
    }

    public void startCamera(DirectionsRoute route) {
        mapCamera.start(route);
    }

    public void resumeCamera(Location location) {
        mapCamera.resume(location);
    }

    public void resetCameraPosition() {
        mapCamera.resetCameraPosition();
    }

    public void showRouteOverview(int[] padding) {
        mapCamera.showRouteOverview(padding);
    }

    /**
     * Moves the puck (the camera follows while tracking), the way name chip and the trim of the
     * travelled route.
     */
    public void updateLocation(Location location) {
        // The camera gets the fix first, then the chip source moves to it, then the route trim
        // follows the puck.
        mapCamera.onLocationUpdate(location);
        GeoJsonSource source = source(WAYNAME_SOURCE_ID);
        if (source != null) {
            source.setGeoJson(Feature.fromGeometry(Point.fromLngLat(location.getLongitude(), location.getLatitude())));
        }
        // LatLng takes latitude first, unlike Point.fromLngLat above.
        mapRoute.onPuckAnimUpdate(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    public void updateWaynameVisibility(boolean visible) {
        // The flag is stored before the layer check, so a saved state keeps the choice even when
        // the style has no chip layer.
        waynameVisible = visible;
        SymbolLayer layer = wayNameLayer();
        if (layer != null) {
            wayNameUpdater.applyVisibility(visible, layer);
        }
    }

    public boolean isWaynameVisible() {
        return waynameVisible;
    }

    /**
     * The chip shows the name of the road the current step is on.
     */
    private void updateWayName(NavProgress progress) {
        // Any missing link in the progress chain skips the update without changing the chip.
        if (progress == null || progress.currentLegProgress == null
                || progress.currentLegProgress.currentStepProgress == null) {
            return;
        }
        LegStep step = progress.currentLegProgress.currentStepProgress.currentStep;
        // A null step or name becomes an empty name, which is still compared and drawn like any
        // other.
        String name = step == null || step.name() == null ? "" : step.name();
        SymbolLayer layer = wayNameLayer();
        // The name last drawn is cached on the updater; two updates in a row on the same road, say
        // Main Street, redraw only once because the second returns here.
        if (layer == null || name.equals(wayNameUpdater.wayName)) {
            return;
        }
        wayNameUpdater.wayName = name;
        // Visibility is applied before the icon is redrawn for the new name.
        wayNameUpdater.applyVisibility(waynameVisible, layer);
        wayNameUpdater.updateWayNameIcon(name, layer);
    }

    public NavGarvevelMapInstanceState saveState() {
        return new NavGarvevelMapInstanceState(mapCamera.getCameraTrackingMode(), waynameVisible);
    }

    public void saveStateWith(String key, Bundle outState) {
        // The caller reads the parcelable back under the same key and passes it to restoreFrom.
        outState.putParcelable(key, saveState());
    }

    public void restoreFrom(NavGarvevelMapInstanceState state) {
        // Visibility goes through updateWaynameVisibility so both the flag and the layer are set.
        updateWaynameVisibility(state.isWaynameVisible());
        mapCamera.updateCameraTrackingMode(state.getCameraTrackingMode());
    }

    public void onStart() {
        mapRoute.onStart();
    }

    public void onStop() {
        mapRoute.onStop();
    }

    public void onDestroy() {
        // Null when addProgressChangeListener was never called, so there is nothing to unregister.
        if (navigation != null) {
            navigation.removeProgressChangeListener(wayNameListener);
            mapRoute.removeProgressChangeListener(navigation);
        }
        mapCamera.onDestroy();
        mapRoute.onNavigationViewDestroy();
    }

    @Nullable
    private SymbolLayer wayNameLayer() {
        Style style = map.getStyle();
        // The cast assumes the layer under this id is a symbol layer, as addLayers creates it.
        return style == null ? null : (SymbolLayer) style.getLayer(WAYNAME_LAYER_ID);
    }

    @Nullable
    private GeoJsonSource source(String id) {
        Style style = map.getStyle();
        // The cast assumes each id names a GeoJSON source, as addLayers creates them.
        return style == null ? null : (GeoJsonSource) style.getSource(id);
    }
}
