/*
 * Draws navigation routes on a map Style: the constructor reads colours, scales and icons from a
 * style resource and shared preferences, adds GeoJSON sources for routes, waypoints and duration
 * labels, and stacks shield, route, waypoint and duration layers under an anchor layer it picks.
 * It also adds three trim sources and layers (behind, active, ahead) above the route layer, which
 * updateTrimSegment fills from the decoded route points and cumulativeDistance. setRoutes and
 * setPrimaryRouteIndex clear or update the shared fields and sources, then install a fresh
 * background task in an AtomicReference, flag the previous task cancelled and start the new one.
 * resetRouteState and snapshotRouteCache clear or copy the trim state that setRoutes keeps only
 * when the cached geometry, precision and progress all match.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.FeatureCollection;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.geojson.utils.PolylineUtils;
import ai.garvevel.maps.core.Style;
import ai.garvevel.maps.style.expressions.Expression;
import ai.garvevel.maps.style.layers.FillExtrusionLayer;
import ai.garvevel.maps.style.layers.Layer;
import ai.garvevel.maps.style.layers.LineLayer;
import ai.garvevel.maps.style.layers.PropertyFactory;
import ai.garvevel.maps.style.layers.RasterLayer;
import ai.garvevel.maps.style.layers.SymbolLayer;
import ai.garvevel.maps.style.sources.GeoJsonOptions;
import ai.garvevel.maps.style.sources.GeoJsonSource;
import ai.garvevel.navigation.core.offroute.PuckState;
import ai.garvevel.navigation.core.utils.LogUtil;
import ai.garvevel.navigation.ui.R;
import ai.garvevel.navigation.ui.route.DefaultWayPointStyle;
import ai.garvevel.navigation.ui.route.WayPointStyle;
import ai.garvevel.navigation.ui.view.DurationSymbol;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Handler;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static ai.garvevel.maps.style.expressions.Expression.color;
import static ai.garvevel.maps.style.expressions.Expression.eq;
import static ai.garvevel.maps.style.expressions.Expression.exponential;
import static ai.garvevel.maps.style.expressions.Expression.get;
import static ai.garvevel.maps.style.expressions.Expression.interpolate;
import static ai.garvevel.maps.style.expressions.Expression.literal;
import static ai.garvevel.maps.style.expressions.Expression.match;
import static ai.garvevel.maps.style.expressions.Expression.product;
import static ai.garvevel.maps.style.expressions.Expression.stop;
import static ai.garvevel.maps.style.expressions.Expression.switchCase;
import static ai.garvevel.maps.style.expressions.Expression.zoom;
import static ai.garvevel.maps.style.layers.PropertyFactory.iconAllowOverlap;
import static ai.garvevel.maps.style.layers.PropertyFactory.iconAnchor;
import static ai.garvevel.maps.style.layers.PropertyFactory.iconImage;
import static ai.garvevel.maps.style.layers.PropertyFactory.iconRotationAlignment;
import static ai.garvevel.maps.style.layers.PropertyFactory.iconTranslateAnchor;
import static ai.garvevel.maps.style.layers.PropertyFactory.lineCap;
import static ai.garvevel.maps.style.layers.PropertyFactory.lineColor;
import static ai.garvevel.maps.style.layers.PropertyFactory.lineJoin;
import static ai.garvevel.maps.style.layers.PropertyFactory.lineWidth;
import static ai.garvevel.maps.style.layers.PropertyFactory.symbolPlacement;
import static ai.garvevel.maps.style.layers.PropertyFactory.visibility;

/**
 * Contains all information to draw a route line, waypoint, and duration symbol on a Style.
 * <p>
 * This includes proper style handling, exposing several customizable attributes, and ensuring
 * proper Expressions are applied to the {@link Layer}.
 */
public final class MapRouteLine {

    /**
     * Passed to every RouteFeatureThread and PrimaryRouteSortThread created here.
     */
    public final Handler handler;

    /**
     * Current waypoint and route data set on waypointSource and routeSource; setRoutes swaps both
     * for empty collections.
     */
    public FeatureCollection waypointCollection;
    public FeatureCollection routeCollection;
    // Colors
    public final int routeColor;
    /**
     * Used by the route layer's match on the "congestion" property when a feature's
     * "primary-route" is true.
     */
    public final int moderateCongestionColor;
    public final int heavyCongestionColor;
    public final int severeCongestionColor;
    /**
     * The alternative colours come only from the styled attributes or resource defaults; unlike
     * the primary colours they skip NavigationColors.
     */
    public final int alternativeRouteColor;
    public final int alternativeModerateCongestionColor;
    public final int alternativeHeavyCongestionColor;
    public final int alternativeSevereCongestionColor;
    public final int alternativeShieldColor;
    public final int shieldColor;
    /**
     * Width multiplier for primary-route features and for every trim layer; a value stored in
     * shared preferences overrides the styled attribute.
     */
    public final float routeScale;
    public final float alternativeRouteScale;
    /**
     * Selects round caps and joins for the route layer when true, butt caps with bevel joins when
     * false.
     */
    public final boolean roundedLineCap;
    /**
     * Filled from the constructor argument and cleared, not refilled, by setRoutes.
     */
    public final HashMap<LineString, DirectionsRoute> routeProperties = new HashMap<>();
    /**
     * setPrimaryRouteIndex uses its size as the valid index range and hands it to
     * PrimaryRouteSortThread.
     */
    public final ArrayList<FeatureCollection> routeMetadata = new ArrayList<>();
    public final ArrayList<DirectionsRoute> routes = new ArrayList<>();
    /**
     * Holds the shield, route, waypoint and duration layers in build order; the three trim layers
     * are not in it, so setRoutesVisible does not touch them.
     */
    public final ArrayList<Layer> routeLayers = new ArrayList<>();
    public final GeoJsonSource waypointSource;
    public final GeoJsonSource routeSource;
    public final GeoJsonSource durationSource;
    /**
     * Holds the newest RouteFeatureThread; getAndSet returns the previous one so it can be flagged
     * cancelled before the new one starts.
     */
    public final AtomicReference routeDrawTask = new AtomicReference(null);
    /**
     * Same swap-and-cancel slot for PrimaryRouteSortThread.
     */
    public final AtomicReference alternativeDrawTask = new AtomicReference(null);
    public final Style mapStyle;
    public final Context context;

    /**
     * Stored even when out of range; consumers check the bounds themselves.
     */
    public int primaryRouteIndex;
    public boolean alternativesVisible = true;
    /**
     * 0 shows each route's own duration; any other value shows alternatives as the difference from
     * the primary route, and 1 also adds no image for the primary route.
     */
    public int durationMode = 0;
    public boolean durationSymbolsEnabled = true;
    /**
     * Incremented by each setRoutes and captured in the RouteIndexHolder of the task started then.
     */
    public int routeVersion = 0;
    public boolean routesVisible = true;

    /**
     * Wraps this instance and is handed to each PrimaryRouteSortThread.
     */
    public final NavigationStateHolder routeListener = new NavigationStateHolder(this);

    /**
     * Construct an instance of {@link MapRouteLine}.
     *
     * @param context    context used for various purposes
     * @param style      style the route sources and layers are added to
     * @param styleRes   style resource holding the route attributes
     * @param belowLayer below which layer the route layers should be added
     */
    public MapRouteLine(@NonNull Context context,
                 @NonNull final Style style,
                 @StyleRes int styleRes,
                 @Nullable String belowLayer,
                 RouteLineProvider provider,
                 RouteLineListener listener,
                 FeatureCollection routeCollection,
                 FeatureCollection waypointCollection,
                 ArrayList<DirectionsRoute> routes,
                 ArrayList<FeatureCollection> routeMetadata,
                 HashMap<LineString, DirectionsRoute> routeProperties,
                 int primaryRouteIndex,
                 boolean routesVisible, boolean alternativesVisible,
                 Handler handler) {
        this.handler = handler;
        this.mapStyle = style;
        this.context = context;
        // Every attribute, including the two waypoint icons, has to be read before recycle()
        // below; reading after it is not allowed.
        TypedArray arrayExternal = context.obtainStyledAttributes(styleRes, R.styleable.NavigationMapRoute);

        // set colors
        routeColor = NavigationColors.loadColorWithDefault(context, arrayExternal.getColor(R.styleable.NavigationMapRoute_routeColor,
                ContextCompat.getColor(context, R.color.nbmap_navigation_route_layer_purple)), "navigation_view_route_color");
        // The primary colours pass through NavigationColors.loadColorWithDefault with a key, using
        // the styled attribute, or else the resource colour, as the default.
        moderateCongestionColor = NavigationColors.loadColorWithDefault(context, arrayExternal.getColor(R.styleable.NavigationMapRoute_routeModerateCongestionColor,
                ContextCompat.getColor(context, R.color.nbmap_navigation_route_layer_congestion_yellow)), "navigation_route_moderate_congestion_color");
        heavyCongestionColor = NavigationColors.loadColorWithDefault(context, arrayExternal.getColor(R.styleable.NavigationMapRoute_routeHeavyCongestionColor,
                ContextCompat.getColor(context, R.color.nbmap_navigation_route_layer_congestion_red_heavy)), "navigation_route_heavy_congestion_color");
        severeCongestionColor = NavigationColors.loadColorWithDefault(context, arrayExternal.getColor(R.styleable.NavigationMapRoute_routeSevereCongestionColor,
                ContextCompat.getColor(context, R.color.nbmap_navigation_route_layer_congestion_red_severe)), "navigation_route_severe_congestion_color");
        shieldColor = NavigationColors.loadColorWithDefault(context, arrayExternal.getColor(R.styleable.NavigationMapRoute_routeShieldColor,
                ContextCompat.getColor(context, R.color.nbmap_navigation_route_shield_layer_color)), "navigation_view_route_shield_color");
        // Falls back to 0.6 when the style omits routeScale; the shared preference read next wins
        // over both.
        float defaultRouteScale = arrayExternal.getFloat(R.styleable.NavigationMapRoute_routeScale, 0.6f);
        routeScale = context.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE)
                .getFloat("navigation_view_route_scale", defaultRouteScale);
        // Same pattern: styled attribute defaulting to true, then the
        // "navigation_rounded_line_cap" preference.
        boolean defaultRoundedLineCap = arrayExternal.getBoolean(R.styleable.NavigationMapRoute_roundedLineCap, true);
        roundedLineCap = context.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE)
                .getBoolean("navigation_rounded_line_cap", defaultRoundedLineCap);

        // Alternative colours and scale have no preference override.
        alternativeRouteColor = arrayExternal.getColor(R.styleable.NavigationMapRoute_alternativeRouteColor,
                ContextCompat.getColor(context, R.color.nbmap_navigation_route_alternative_color));
        alternativeModerateCongestionColor = arrayExternal.getColor(R.styleable.NavigationMapRoute_alternativeRouteModerateCongestionColor,
                ContextCompat.getColor(context, R.color.nbmap_navigation_route_alternative_congestion_yellow));
        alternativeHeavyCongestionColor = arrayExternal.getColor(R.styleable.NavigationMapRoute_alternativeRouteHeavyCongestionColor,
                ContextCompat.getColor(context, R.color.nbmap_navigation_route_alternative_congestion_red_heavy));
        alternativeSevereCongestionColor = arrayExternal.getColor(R.styleable.NavigationMapRoute_alternativeRouteSevereCongestionColor,
                ContextCompat.getColor(context, R.color.nbmap_navigation_route_alternative_congestion_red_severe));
        alternativeShieldColor = arrayExternal.getColor(R.styleable.NavigationMapRoute_alternativeRouteShieldColor,
                ContextCompat.getColor(context, R.color.nbmap_navigation_route_alternative_shield_color));
        // Alternative width multiplier, 0.6 when unset; used by the shield and route width
        // expressions through the "primary-route" switch.
        alternativeRouteScale = arrayExternal.getFloat(R.styleable.NavigationMapRoute_alternativeRouteScale, 0.6f);

        // Each of the three sources gets its own options instance, all capped at max zoom 16.
        GeoJsonOptions geoJsonOptionsRoute = new GeoJsonOptions().withMaxZoom(16);
        this.waypointCollection = waypointCollection;
        waypointSource = new GeoJsonSource("nbmap-navigation-waypoint-source", waypointCollection, geoJsonOptionsRoute);
        style.addSource(waypointSource);

        GeoJsonOptions geoJsonOptions = new GeoJsonOptions().withMaxZoom(16);
        this.routeCollection = routeCollection;
        routeSource = new GeoJsonSource("nbmap-navigation-route-source", routeCollection, geoJsonOptions);
        style.addSource(routeSource);

        GeoJsonOptions geoJsonOptions2 = new GeoJsonOptions().withMaxZoom(16);
        // The duration source starts empty; updateDurationSymbols fills it with one point per
        // route.
        FeatureCollection distanceFeatureCollection = FeatureCollection.fromFeatures(new Feature[]{});
        durationSource = new GeoJsonSource("nbmap-navigation-route-duration-source", distanceFeatureCollection, geoJsonOptions2);
        style.addSource(durationSource);
        // Marker icon ids are read here, before recycle, and assigned to wayPointStyle after it is
        // chosen.
        int originWaypointIcon = arrayExternal.getResourceId(R.styleable.NavigationMapRoute_originWaypointIcon,
                R.drawable.ic_route_nav_origin);
        int destinationWaypointIcon = arrayExternal.getResourceId(R.styleable.NavigationMapRoute_destinationWaypointIcon,
                R.drawable.ic_route_nav_destination);

        arrayExternal.recycle();

        // An anchor layer is searched for only when the caller gave none.
        if (belowLayer == null || belowLayer.isEmpty()) {
            List<Layer> layers = style.getLayers();
            if (!layers.isEmpty()) {
                // With a raster base the route layers go below a fixed annotation layer id.
                if (layers.get(0) instanceof RasterLayer) {
                    // raster base style: place the route below the annotation points
                    belowLayer = "ai.garvevel.annotations.points";
                } else {
                    // The loop does not break, so the last qualifying layer decides: with a line
                    // layer, a fill layer and a symbol layer on top, the line sets the anchor to
                    // the fill, the fill sets it to the symbol, the symbol is skipped, and the
                    // route layers land just under the symbol layer. A qualifying layer at the top
                    // makes itself the anchor.
                    for (int i = 0; i < layers.size(); i++) {
                        if (!(layers.get(i) instanceof SymbolLayer) && !(layers.get(i) instanceof FillExtrusionLayer)
                                && !layers.get(i).getId().contains("nbmap-location") && !layers.get(i).getId().contains("highway-shield")) {
                            if (i == layers.size() - 1) {
                                belowLayer = layers.get(i).getId();
                            } else {
                                belowLayer = layers.get(i + 1).getId();
                            }
                        }
                    }
                }
            }
        }
        // A way-point style set on the shared navigation holder is used when present; otherwise a
        // default one is created.
        wayPointStyle = NavigationHolder.navigation.wayPointStyle;
        if (wayPointStyle == null) {
            wayPointStyle = new DefaultWayPointStyle();
        }

        // The styled marker icons overwrite the resource ids on whichever way-point style was
        // picked.
        wayPointStyle.originMakerResourceId = originWaypointIcon;
        wayPointStyle.destinationMarkerResourceId = destinationWaypointIcon;

        // All four layers are built with the same anchor; each addLayerBelow puts the new layer
        // directly under the anchor, so the route sits above its shield and the waypoints above
        // the route, while the duration layer places itself relative to the wayname layer instead.
        buildShieldLayer(style, routeScale, alternativeRouteScale, shieldColor, alternativeShieldColor, roundedLineCap, belowLayer);
        buildRouteLayer(style, routeScale, alternativeRouteScale, roundedLineCap,
                routeColor, moderateCongestionColor, heavyCongestionColor, severeCongestionColor,
                alternativeRouteColor, alternativeModerateCongestionColor, alternativeHeavyCongestionColor, alternativeSevereCongestionColor, belowLayer);
        buildTrafficLayer(style, wayPointStyle, context, belowLayer);
        buildRouteDurationLayer(style, belowLayer);

        // Only the first layer whose id contains "highway-shield" is switched to line-center
        // placement.
        List<Layer> symbolLayerIdList = style.getLayers();
        if (!symbolLayerIdList.isEmpty()) {
            Layer wayName = null;
            for (int j = 0; j < symbolLayerIdList.size(); j++) {
                if (symbolLayerIdList.get(j).getId().contains("highway-shield")) {
                    wayName = symbolLayerIdList.get(j);
                    break;
                }
            }
            if (wayName != null) {
                wayName.setProperties(PropertyFactory.symbolPlacement("line-center"));
            }
        }

        // trim layers
        try {
            // Existing trim layers are removed before their sources so that no source is removed
            // while a layer still uses it.
            String[] layerIds = {"nbmap-nav-ahead-layer", "nbmap-nav-active-layer", "nbmap-nav-behind-layer"};
            String[] sourceIds = {"nbmap-nav-ahead-source", "nbmap-nav-active-source", "nbmap-nav-behind-source"};
            for(String id : layerIds) {
                if(style.getLayer(id) != null) style.removeLayer(id);
            }
            for(String id : sourceIds) {
                if(style.getSource(id) != null) style.removeSource(id);
            }
            FeatureCollection emptyFc = FeatureCollection.fromFeatures(new Feature[]{});
            GeoJsonOptions opts = new GeoJsonOptions().withMaxZoom(16);
            // Line metrics are needed by the active layer's lineProgress gradient; the other two
            // trim sources go without them.
            GeoJsonOptions optsWithMetrics = new GeoJsonOptions().withMaxZoom(16).withLineMetrics(true);

            // The behind line is grey with round caps and starts hidden.
            behindSource = new GeoJsonSource("nbmap-nav-behind-source", emptyFc, opts);
            style.addSource(behindSource);
            LineLayer behindLine = new LineLayer("nbmap-nav-behind-layer", "nbmap-nav-behind-source");
            behindLayer = behindLine.withProperties(
                    PropertyFactory.lineColor(0xFF9E9E9E),
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.lineJoin("round"),
                    PropertyFactory.lineWidth(buildTrimLineWidth()),
                    PropertyFactory.visibility("none")
            );

            // The active line starts with a fully transparent gradient, a grey trim colour and a
            // zero trim offset, and is hidden.
            activeSource = new GeoJsonSource("nbmap-nav-active-source", emptyFc, optsWithMetrics);
            style.addSource(activeSource);
            LineLayer activeLine = new LineLayer("nbmap-nav-active-layer", "nbmap-nav-active-source");
            activeLayer = activeLine.withProperties(
                    PropertyFactory.lineGradient(
                            Expression.interpolate(Expression.linear(), Expression.lineProgress(),
                                    Expression.stop(0f, Expression.rgba(0, 0, 0, 0)),
                                    Expression.stop(1f, Expression.rgba(0, 0, 0, 0)))
                    ),
                    PropertyFactory.lineTrimColor(0xFF9E9E9E),
                    PropertyFactory.lineTrimOffset(new Float[]{0f, 0f}),
                    PropertyFactory.lineCap("butt"),
                    PropertyFactory.lineJoin("round"),
                    PropertyFactory.lineWidth(buildTrimLineWidth()),
                    PropertyFactory.visibility("none")
            );

            // The ahead line is transparent and hidden.
            aheadSource = new GeoJsonSource("nbmap-nav-ahead-source", emptyFc, opts);
            style.addSource(aheadSource);
            LineLayer aheadLine = new LineLayer("nbmap-nav-ahead-layer", "nbmap-nav-ahead-source");
            aheadLayer = aheadLine.withProperties(
                    PropertyFactory.lineColor(Expression.rgba(0, 0, 0, 0)),
                    PropertyFactory.lineCap("butt"),
                    PropertyFactory.lineJoin("round"),
                    PropertyFactory.lineWidth(buildTrimLineWidth()),
                    PropertyFactory.visibility("none")
            );

            // Stacking is behind above the route layer (or on top if the route layer is absent),
            // then active above behind and ahead above active, so the named anchors must exist in
            // that order.
            if(style.getLayer("nbmap-navigation-route-layer") != null) {
                style.addLayerAbove(behindLayer, "nbmap-navigation-route-layer");
            } else {
                style.addLayer(behindLayer);
            }
            style.addLayerAbove(activeLayer, "nbmap-nav-behind-layer");
            style.addLayerAbove(aheadLayer, "nbmap-nav-active-layer");
        } catch (Exception e) {
            LogUtil.e("MapRouteLine", "Error initializing trim layers: " + e.getMessage());
        }

        // Copies the caller's lists and map into the final collections before the setters read
        // them.
        this.routes.addAll(routes);
        this.routeMetadata.addAll(routeMetadata);
        this.routeProperties.putAll(routeProperties);
        // setPrimaryRouteIndex must follow the addAll calls, because its bound check and sort task
        // read routeMetadata.
        setAlternativesVisible(alternativesVisible);
        setPrimaryRouteIndex(primaryRouteIndex);
        setRoutesVisible(routesVisible);
    }

    /**
     * Same zoom stops as the route layer, but always multiplied by routeScale, so trim lines match
     * the primary route width; at zoom 16 with scale 0.6 the width is 10 × 0.6 = 6.
     */
    public final Expression buildTrimLineWidth() {
        return interpolate(exponential(1.5f), zoom(),
                stop(4f, product(literal(3f), literal(routeScale))),
                stop(10f, product(literal(4f), literal(routeScale))),
                stop(13f, product(literal(6f), literal(routeScale))),
                stop(16f, product(literal(10f), literal(routeScale))),
                stop(19f, product(literal(14f), literal(routeScale))),
                stop(22f, product(literal(18f), literal(routeScale))));
    }

    //trim layers
    public double[] cumulativeDistance;
    /**
     * Must be finite and above zero for snapshotRouteCache to return data.
     */
    public double totalRouteDistance;
    /**
     * Copied into RouteData by snapshotRouteCache; cleared by resetRouteState.
     */
    public boolean hasInitialSnap = false;
    /**
     * Set once the puck has been snapped onto a segment of the trimmed line.
     */
    public boolean hasSnappedSegment = false;
    /**
     * Whether the travelled part of the primary route is trimmed away as the puck moves.
     */
    public boolean trimEnabled = true;
    /**
     * Gate for keeping the trim state in setRoutes and for building a snapshot.
     */
    public boolean hasCachedRoute = false;
    /**
     * Compared with the focused route's geometry and precision in setRoutes to decide whether the
     * trim state survives.
     */
    public String cachedRouteGeometry = null;
    public int cachedPrecision = -1;

    /**
     * Both indices are copied into RouteData and reset to zero with the rest of the trim state.
     */
    public int closestVertexIndex = 0;
    public int nextSegmentIndex = 0;

    /**
     * Vertex window [trimStartIndex, trimEndIndex) currently drawn by the active layer; after a
     * reset it is [0, 0), which contains no index, so the next update always recomputes it.
     */
    public int trimStartIndex;
    public int trimEndIndex;
    /**
     * Window start and length measured in the units of cumulativeDistance.
     */
    public double trimStartDist;
    public double trimLengthDist;

    public boolean styleLoaded = false;

    public GeoJsonSource behindSource, activeSource, aheadSource;
    public LineLayer behindLayer, activeLayer, aheadLayer;

    /**
     * Returns at once while userIndex stays inside the current window. Otherwise it walks windows
     * from vertex 0, each ending at the next vertex findNextVertex reports, until the window end
     * passes userIndex or reaches the last vertex. Example: with steps 0→3→7→9 and userIndex 5,
     * the window moves to [3, 7), behind gets vertices 0..3 and active gets 3..7.
     */
    public final void updateTrimSegment(int userIndex) {
        if (userIndex >= trimStartIndex && userIndex < trimEndIndex) return;

        int start = 0;
        // Runs outside the try, so cumulativeDistance and numPoints must already describe the
        // current route.
        int end = findNextVertex(0);
        while (userIndex >= end && end < numPoints - 1) {
            start = end;
            end = findNextVertex(end);
        }

        try {
            FeatureCollection empty = FeatureCollection.fromFeatures(new Feature[]{});

            // The behind line holds vertices 0 through start inclusive and is empty while start is
            // 0.
            behindSource.setGeoJson(start > 0 && pointList != null
                    ? FeatureCollection.fromFeature(Feature.fromGeometry(
                    LineString.fromLngLats(pointList.subList(Math.max(0, 0), Math.min(numPoints - 1, start) + 1))))
                    : empty);

            // Both ends are inclusive, so behind and active share vertex start and draw without a
            // gap.
            activeSource.setGeoJson(pointList != null && start < end
                    ? FeatureCollection.fromFeature(Feature.fromGeometry(
                    LineString.fromLngLats(pointList.subList(Math.max(0, start), Math.min(numPoints - 1, end) + 1))))
                    : FeatureCollection.fromFeatures(new Feature[]{}));

            // With cumulative distances 10 at start and 25 at end, the start becomes 10 and the
            // length 15.
            trimStartDist = cumulativeDistance[start];
            trimLengthDist = cumulativeDistance[end] - trimStartDist;
            // A zero offset shows the whole new active segment untrimmed.
            activeLayer.setProperties(PropertyFactory.lineTrimOffset(new Float[]{0f, 0f}));

            aheadSource.setGeoJson(empty);

            // The window is saved only after the sources update; if any step throws, the old
            // window remains and the next call tries again.
            trimStartIndex = start;
            trimEndIndex = end;

        } catch (Exception e) {
            LogUtil.e("MapRouteLine", "Error selecting trim segment: " + e.getMessage());
        }
    }

    /**
     * Returns the first index after from whose cumulative distance is at least the fixed threshold
     * past the distance at from, or the last index when none is. Example with threshold T and
     * distances [0, 0.5T, 1.2T]: from 0, index 1 is too close and index 2 is returned. From the
     * last index the loop does not run and the last index is returned.
     */
    public final int findNextVertex(int from) {
        double startDist = cumulativeDistance[from];
        for (int i = from + 1; i < numPoints; i++) {
            if (cumulativeDistance[i] - startDist >= 0.0003992514036182158) {
                return i;
            }
        }
        return numPoints - 1;
    }

    /**
     * Count of decoded route vertices; snapshotRouteCache requires at least 2.
     */
    public int numPoints;
    public ArrayList<Point> pointList;

    /**
     * Must be true for snapshotRouteCache to return data; reset to false with the trim state.
     */
    public boolean routeReady = false;
    public long lastUpdateTime = 0L;

    /**
     * snapshotRouteCache requires seglen to hold at least numPoints - 1 entries and lon and lat at
     * least numPoints.
     */
    public double[] seglen;
    public double[] lon;
    public double[] lat;

    /**
     * A null list counts as empty, and an empty list returns before anything is cleared, leaving
     * the current routes drawn. Otherwise the lists and sources are emptied, the trim state is
     * reset unless the focused route matches the cache, and a new RouteFeatureThread is installed
     * and started for the copied list.
     */
    public final void setRoutes(List<DirectionsRoute> directionsRoutes, int focusedIndex) {
        ArrayList<DirectionsRoute> routes;
        if (directionsRoutes == null) {
            routes = new ArrayList<>();
        } else {
            routes = new ArrayList<>(directionsRoutes);
        }
        if (routes.isEmpty()) {
            return;
        }

        // the trim state is kept when the focused route is the cached one
        boolean geometryMatches = false;
        boolean precisionMatches = false;
        boolean progressionMatches = false;

        // The cache is compared only when focusedIndex points into the new list.
        if (hasCachedRoute && focusedIndex >= 0 && focusedIndex < routes.size()) {
            DirectionsRoute directionsRoute = routes.get(focusedIndex);
            if (directionsRoute != null && cachedRouteGeometry != null) {
                String geometry = directionsRoute.geometry();
                geometryMatches = cachedRouteGeometry.equals(geometry);
                precisionMatches = geometryMatches && cachedPrecision == directionsRoute.precision();
                // Each check requires the one before: geometry, then precision, then whether the
                // tracker reports progress for that geometry.
                progressionMatches = precisionMatches && routeCache.isProgressOn(geometry);
            }
        }

        // Incremented before the new task is built so the task carries this call's version.
        ++routeVersion;
        if (!this.routes.isEmpty()) this.routes.clear();
        if (!this.routeProperties.isEmpty()) this.routeProperties.clear();
        if (!this.routeMetadata.isEmpty()) this.routeMetadata.clear();
        this.routeCollection = FeatureCollection.fromFeatures(new Feature[]{});
        this.routeSource.setGeoJson(this.routeCollection);
        this.waypointCollection = FeatureCollection.fromFeatures(new Feature[]{});
        this.waypointSource.setGeoJson(this.waypointCollection);
        this.durationSource.setGeoJson(FeatureCollection.fromFeatures(new Feature[]{}));
        // The waypoint source is set to an empty collection a second time.
        waypointCollection = FeatureCollection.fromFeatures(new ArrayList<>());
        this.waypointSource.setGeoJson(waypointCollection);

        // Any mismatch, or no cached route, clears the trim state and hides the trim layers.
        if (!(geometryMatches && precisionMatches && progressionMatches)) {
            resetRouteState();
        }

        this.routes.addAll(routes);
        this.primaryRouteIndex = focusedIndex;
        // Alternatives are marked visible only with two or more routes; these fields change but no
        // layer filter or visibility is updated here.
        this.alternativesVisible = routes.size() > 1;
        this.routesVisible = true;
        // The new task is installed and the old one flagged cancelled; get() then reads back the
        // task just installed and starts it.
        RouteFeatureThread routeDrawTask = (RouteFeatureThread) this.routeDrawTask.getAndSet(new RouteFeatureThread(routes, new RouteIndexHolder(this, routeVersion), handler));
        if (null != routeDrawTask) {
            routeDrawTask.cancelled.set(true);
        }
        RouteFeatureThread updateTask;
        if (null != (updateTask = (RouteFeatureThread) this.routeDrawTask.get())) {
            updateTask.start();
        }
    }

    /**
     * Applies to every layer in routeLayers; the trim layers keep their own visibility.
     */
    public final void setRoutesVisible(boolean routesVisible) {
        this.routesVisible = routesVisible;
        for (Layer layer : routeLayers) {
            layer.setProperties(visibility(routesVisible ? "visible" : "none"));
        }
    }

    /**
     * Builds one point feature per route at the vertex with index size / 2 (7 vertices give index
     * 3) and, once the style is fully loaded, redraws each route's label bitmap under
     * "durationSymbolIconKey" plus the route index. Routes without geometry or points are skipped,
     * but keys still use the route's index. The source is replaced with all features at the end.
     */
    public final void updateDurationSymbols() {
        if (!durationSymbolsEnabled || routes.isEmpty()) {
            return;
        }
        ArrayList<Feature> features = new ArrayList<>();
        for (int i = 0; i < routes.size(); ++i) {
            DirectionsRoute directionsRoute = routes.get(i);
            if (directionsRoute.geometry() == null) continue;
            List<Point> pointList = PolylineUtils.decode(directionsRoute.geometry(), directionsRoute.precision());
            if (pointList.isEmpty()) {
                continue;
            }
            Point point = pointList.get(pointList.size() / 2);
            Feature feature = Feature.fromGeometry(point);
            feature.addBooleanProperty("primary-route", i == this.primaryRouteIndex);
            feature.addStringProperty("durationSymbolIconKey", "durationSymbolIconKey" + i);
            features.add(feature);
            // Features are still collected while the style is loading; only the image work is
            // skipped.
            if (!mapStyle.isFullyLoaded()) {
                continue;
            }
            // Any old image under the key is removed first, so a skipped primary route keeps no
            // stale label.
            if (mapStyle.getImage("durationSymbolIconKey" + i) != null) {
                mapStyle.removeImage("durationSymbolIconKey" + i);
            }
            // In mode 1 the primary route keeps its feature but gets no image under its key.
            if (i == this.primaryRouteIndex && this.durationMode == 1) {
                continue;
            }
            DurationSymbol durationSymbol = new DurationSymbol(context, null, 0);
            // For an alternative in a non-zero mode the text is its duration minus the primary's;
            // if the primary index is out of range no text is set.
            if (this.durationMode != 0 && i != this.primaryRouteIndex) {
                if (this.primaryRouteIndex >= 0 && this.primaryRouteIndex < routes.size()) {
                    DirectionsRoute primaryRoute = routes.get(this.primaryRouteIndex);
                    durationSymbol.setDurationText(directionsRoute.duration() - primaryRoute.duration(), true);
                }
            } else {
                durationSymbol.setDurationText(directionsRoute.duration(), false);
            }
            // The bitmap is taken after text and primary status are set, so it shows both.
            durationSymbol.setPrimaryStatus(i == this.primaryRouteIndex);
            Bitmap temp = durationSymbol.getShareContentShootByViewCache();
            mapStyle.addImage("durationSymbolIconKey" + i, temp);
        }
        FeatureCollection featureCollection = FeatureCollection.fromFeatures(features);
        this.durationSource.setGeoJson(featureCollection);
    }

    /**
     * The index is stored before the bounds check, which uses routeMetadata rather than routes;
     * with two metadata entries an index of 2 is stored but starts no task.
     */
    public final void setPrimaryRouteIndex(int primaryRouteIndex) {
        this.primaryRouteIndex = primaryRouteIndex;
        if (primaryRouteIndex < 0 || primaryRouteIndex > this.routeMetadata.size() - 1) {
            return;
        }
        // Same swap, cancel and start sequence as setRoutes uses for the route draw task.
        PrimaryRouteSortThread thread = (PrimaryRouteSortThread) this.alternativeDrawTask.getAndSet(new PrimaryRouteSortThread(primaryRouteIndex, this.routeMetadata, routeListener, handler));
        if (null != thread) {
            thread.cancelled.set(true);
        }
        PrimaryRouteSortThread updateTask;
        if (null != (updateTask = (PrimaryRouteSortThread) this.alternativeDrawTask.get())) {
            updateTask.start();
        }
    }

    /**
     * Only the route and shield layers are filtered; waypoint and duration layers are skipped.
     * Both ids belong to LineLayers built in this class, which the casts rely on.
     */
    public final void setAlternativesVisible(boolean alternativesVisible) {
        this.alternativesVisible = alternativesVisible;
        for (Layer layer : this.routeLayers) {
            String layerId = layer.getId();
            if (!layerId.equals("nbmap-navigation-route-layer") && !layerId.equals("nbmap-navigation-route-shield-layer")) {
                continue;
            }
            // A literal true filter shows every feature; otherwise only features whose
            // "primary-route" equals true are drawn.
            if (alternativesVisible) {
                ((LineLayer) layer).setFilter(literal(true));
                continue;
            }
            ((LineLayer) layer).setFilter(eq(get("primary-route"), true));
        }
    }

    /**
     * Builds a LocationSnapshot only when the tracker has a geometry and a finite, positive
     * maximum distance, then returns RouteData only if the cache flags are set and every array is
     * present and long enough. Example: numPoints 5 needs at least five entries in pointList, lon,
     * lat and cumulativeDistance and four in seglen. Any failed check returns null.
     */
    public final RouteData snapshotRouteCache() {
        PuckStateTracker tracker = this.routeCache;
        LocationSnapshot locationCache = tracker.geometry != null && Double.isFinite(tracker.maxDistance) && tracker.maxDistance > 0 ? new LocationSnapshot(tracker.puckState, tracker.geometry, tracker.precision, tracker.maxDistance, tracker.hasRoute) : null;
        return this.hasCachedRoute && locationCache != null && this.routeReady &&
                this.cachedRouteGeometry != null && this.pointList != null &&
                this.lon != null && this.lat != null &&
                this.cumulativeDistance != null && this.seglen != null &&
                this.numPoints >= 2 && this.pointList.size() >= this.numPoints &&
                this.lon.length >= this.numPoints && this.lat.length >= this.numPoints &&
                this.cumulativeDistance.length >= this.numPoints &&
                this.seglen.length >= this.numPoints - 1 &&
                Double.isFinite(this.totalRouteDistance) && this.totalRouteDistance > 0 ?
                new RouteData(locationCache, this.cachedRouteGeometry, this.cachedPrecision,
                        this.pointList, this.lon, this.lat,
                        this.cumulativeDistance, this.seglen, this.totalRouteDistance,
                        this.numPoints, this.closestVertexIndex, this.nextSegmentIndex, this.hasInitialSnap) : null;
    }

    /**
     * Clears the tracker and every trim field; the [0, 0) window makes the next updateTrimSegment
     * recompute.
     */
    public final void resetRouteState() {
        PuckStateTracker tracker = this.routeCache;
        tracker.puckState = PuckState.RAW;
        tracker.geometry = null;
        tracker.precision = -1;
        tracker.maxDistance = 0.0;
        tracker.hasRoute = false;
        this.cachedRouteGeometry = null;
        this.cachedPrecision = -1;
        this.cumulativeDistance = null;
        this.seglen = null;
        this.lon = null;
        this.lat = null;
        this.pointList = null;
        this.totalRouteDistance = 0;
        this.numPoints = 0;
        this.trimStartIndex = 0;
        this.trimEndIndex = 0;
        this.trimStartDist = 0;
        this.trimLengthDist = 0;
        this.closestVertexIndex = 0;
        this.nextSegmentIndex = 0;
        this.hasInitialSnap = false;
        this.hasSnappedSegment = false;
        this.routeReady = false;
        this.lastUpdateTime = 0;

        // Trim parts are null-checked because their setup in the constructor may have failed;
        // exceptions here are dropped.
        try {
            FeatureCollection empty = FeatureCollection.fromFeatures(new Feature[]{});
            if (behindSource != null) behindSource.setGeoJson(empty);
            if (activeSource != null) activeSource.setGeoJson(empty);
            if (aheadSource != null) aheadSource.setGeoJson(empty);
            if (behindLayer != null) behindLayer.setProperties(visibility("none"));
            if (activeLayer != null) activeLayer.setProperties(visibility("none"));
            if (aheadLayer != null) aheadLayer.setProperties(visibility("none"));
        } catch (Exception e) {
        }
    }

    /**
     * Adds the route shield layer, its width scaled by the primary and alternative route scales.
     *
     * @param defaultScale          width scale of the primary route
     * @param alternativeRouteScale width scale of the alternative routes
     */
    private void buildShieldLayer(@NonNull final Style style, final float defaultScale, final float alternativeRouteScale,
                                  @ColorInt final int shieldColor, @ColorInt final int alternativeShieldColor,
                                  final boolean roundedLineCap, @Nullable final String belowLayer) {
        // Any existing shield layer is removed so the new widths and colours replace it.
        LineLayer shieldLayer = style.getLayerAs("nbmap-navigation-route-shield-layer");
        if (shieldLayer != null) {
            style.removeLayer(shieldLayer);
        }
        // Cap and join are fixed to round. Width is a flat 7 at zoom 10, then scaled per feature;
        // at zoom 14 a primary feature with scale 0.6 gets 10.5 × 0.6 = 6.3.
        shieldLayer = new LineLayer("nbmap-navigation-route-shield-layer", "nbmap-navigation-route-source");
        shieldLayer.withProperties(
                lineCap("round"),
                lineJoin("round"),
                lineWidth(interpolate(exponential(1.5f), zoom(),
                        stop(10f, 7f),
                        stop(14f, product(literal(10.5f), switchCase(get("primary-route"), literal(defaultScale), literal(alternativeRouteScale)))),
                        stop(16.5f, product(literal(15.5f), switchCase(get("primary-route"), literal(defaultScale), literal(alternativeRouteScale)))),
                        stop(19f, product(literal(24f), switchCase(get("primary-route"), literal(defaultScale), literal(alternativeRouteScale)))),
                        stop(22f, product(literal(29f), switchCase(get("primary-route"), literal(defaultScale), literal(alternativeRouteScale)))))),
                lineColor(switchCase(get("primary-route"), color(shieldColor), color(alternativeShieldColor)))
        );
        // Added only if the id is still absent; it is always recorded in routeLayers.
        if(style.getLayer(shieldLayer.getId()) == null) {
            if (belowLayer == null) style.addLayer(shieldLayer);
            else style.addLayerBelow(shieldLayer, belowLayer);
        }
        routeLayers.add(shieldLayer);
    }

    /**
     * Adds the route layer, its width scaled by the primary and alternative route scales.
     *
     * @param defaultScale          width scale of the primary route
     * @param alternativeRouteScale width scale of the alternative routes
     */
    private void buildRouteLayer(@NonNull final Style style, final float defaultScale, final float alternativeRouteScale,
                                 final boolean roundedLineCap,
                                 @ColorInt final int routeColor, @ColorInt final int moderateCongestionColor,
                                 @ColorInt final int heavyCongestionColor, @ColorInt final int severeCongestionColor,
                                 @ColorInt final int alternativeRouteColor, @ColorInt final int alternativeModerateCongestionColor,
                                 @ColorInt final int alternativeHeavyCongestionColor, @ColorInt final int alternativeSevereCongestionColor,
                                 @Nullable final String belowLayer) {

        // Any existing route layer is removed before the rebuilt one is added.
        LineLayer routeLayer = style.getLayerAs("nbmap-navigation-route-layer");

        if (routeLayer != null) {
            style.removeLayer(routeLayer);
        }

        // Round caps and joins by default; with roundedLineCap false they become butt and bevel.
        String lineCap = "round";
        String lineJoin = "round";
        if (!roundedLineCap) {
            lineCap = "butt";
            lineJoin = "bevel";
        }

        // Colour picks the primary or alternative palette by "primary-route", then matches
        // "congestion" as a string: a primary feature with "heavy" gets heavyCongestionColor,
        // while any unlisted value falls back to routeColor. At zoom 10 an alternative feature
        // with scale 0.6 is 4 × 0.6 = 2.4 wide.
        routeLayer = new LineLayer("nbmap-navigation-route-layer", "nbmap-navigation-route-source");
        routeLayer.withProperties(
                lineCap(lineCap),
                lineJoin(lineJoin),
                lineWidth(interpolate(exponential(1.5f), zoom(),
                        stop(4f, product(literal(3f), switchCase(get("primary-route"), literal(defaultScale), literal(alternativeRouteScale)))),
                        stop(10f, product(literal(4f), switchCase(get("primary-route"), literal(defaultScale), literal(alternativeRouteScale)))),
                        stop(13f, product(literal(6f), switchCase(get("primary-route"), literal(defaultScale), literal(alternativeRouteScale)))),
                        stop(16f, product(literal(10f), switchCase(get("primary-route"), literal(defaultScale), literal(alternativeRouteScale)))),
                        stop(19f, product(literal(14f), switchCase(get("primary-route"), literal(defaultScale), literal(alternativeRouteScale)))),
                        stop(22f, product(literal(18f), switchCase(get("primary-route"), literal(defaultScale), literal(alternativeRouteScale)))))),
                lineColor(
                        switchCase(get("primary-route"),
                                match(Expression.toString(get("congestion")), color(routeColor),
                                        stop("moderate", color(moderateCongestionColor)),
                                        stop("heavy", color(heavyCongestionColor)),
                                        stop("severe", color(severeCongestionColor))),
                                match(Expression.toString(get("congestion")), color(alternativeRouteColor),
                                        stop("moderate", color(alternativeModerateCongestionColor)),
                                        stop("heavy", color(alternativeHeavyCongestionColor)),
                                        stop("severe", color(alternativeSevereCongestionColor))))));

        // Added only if absent; always appended to routeLayers.
        if(style.getLayer(routeLayer.getId()) == null) {
            if (belowLayer == null) style.addLayer(routeLayer);
            else style.addLayerBelow(routeLayer, belowLayer);
        }
        routeLayers.add(routeLayer);
    }

    /**
     * Labels overlap freely and stay upright in the viewport; the primary label anchors top-left,
     * so it hangs down and right of its point, alternatives top-right. iconImage reads the key
     * that updateDurationSymbols sets on each feature and uses for its image.
     */
    private void buildRouteDurationLayer(@NonNull final Style style, @Nullable final String belowLayer) {
        SymbolLayer routeDurationLayer = style.getLayerAs("nbmap-navigation-route-duration-layer");

        if (routeDurationLayer != null) {
            style.removeLayer(routeDurationLayer);
        }

        routeDurationLayer = new SymbolLayer("nbmap-navigation-route-duration-layer", "nbmap-navigation-route-duration-source");
        routeDurationLayer.withProperties(
                iconAllowOverlap(true),
                symbolPlacement("point"),
                iconRotationAlignment("viewport"),
                iconTranslateAnchor("viewport"),
                iconAnchor(
                        switchCase(get("primary-route"),
                                literal("top-left"),
                                literal("top-right"))),
                iconImage(get("durationSymbolIconKey"))
        );
        // Placement ignores belowLayer: above the wayname layer when it exists, otherwise on top
        // of the style.
        if(style.getLayer(routeDurationLayer.getId()) == null) {
            if (style.getLayer("nbmap-wayname-layer") == null) style.addLayer(routeDurationLayer);
            else style.addLayerAbove(routeDurationLayer, "nbmap-wayname-layer");
        }
        routeLayers.add(routeDurationLayer);
    }

    /**
     * Chosen in the constructor, from the navigation holder or a new default, and used to build
     * the waypoint layer.
     */
    public WayPointStyle wayPointStyle;
    /**
     * Tracker read by setRoutes and snapshotRouteCache and cleared by resetRouteState.
     */
    public final PuckStateTracker routeCache = new PuckStateTracker();
    /**
     * Adds the waypoint symbol layer built by the way-point style from the layer id and the two
     * marker image names, below belowLayer when one is given, and records it in routeLayers.
     */
    private void buildTrafficLayer(@NonNull final Style mapStyle, WayPointStyle wayPointStyle, Context context, String belowLayer) {
        SymbolLayer symbolLayer = wayPointStyle.createWayPointSymbolLayer(context, mapStyle, "nbmap-navigation-waypoint-layer", "originMarker", "destinationMarker");
        if(mapStyle.getLayer(symbolLayer.getId()) == null) {
            if (belowLayer == null) {
                mapStyle.addLayer(symbolLayer);
            } else {
                mapStyle.addLayerBelow(symbolLayer, belowLayer);
            }
        }
        routeLayers.add(symbolLayer);
    }

}
