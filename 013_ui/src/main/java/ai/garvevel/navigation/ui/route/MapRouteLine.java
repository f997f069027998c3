/*
 * Draws one or more driving routes on a map style, with waypoint markers, per-route duration
 * badges, a dashed line, off-route dots and a trail that shows progress. The constructor reads
 * colours and sizes from a styled attribute set, registers five GeoJSON sources and adds the route
 * layers. showRoutesWithPrimary clears all state and starts a FeatureProcessingTask. Its callback
 * merges the resulting feature collections into the route source, builds waypoints from the
 * primary route, renders duration images and re-applies the alternative filter, primary index and
 * visibility. Changing the primary route starts a PrimaryRouteUpdateTask whose callback re-merges
 * the collections and redraws the durations. Each task kind is held in an atomic reference so a
 * newer task cancels the older one, and callbacks do nothing after destroy().
 */
package ai.garvevel.navigation.ui.route;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.FeatureCollection;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.geojson.utils.PolylineUtils;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.maps.core.Style;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.maps.style.expressions.Expression;
import ai.garvevel.maps.style.layers.CircleLayer;
import ai.garvevel.maps.style.layers.FillExtrusionLayer;
import ai.garvevel.maps.style.layers.Layer;
import ai.garvevel.maps.style.layers.LineLayer;
import ai.garvevel.maps.style.layers.PropertyFactory;
import ai.garvevel.maps.style.layers.RasterLayer;
import ai.garvevel.maps.style.layers.SymbolLayer;
import ai.garvevel.maps.style.sources.GeoJsonOptions;
import ai.garvevel.maps.style.sources.GeoJsonSource;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.utils.LogUtil;
import ai.garvevel.navigation.ui.R;
import ai.garvevel.navigation.ui.dissolvable.DissolvedRouteLine;
import ai.garvevel.navigation.ui.dissolvable.DissolvedRouteLineOptions;
import ai.garvevel.navigation.ui.event.GarveVelNavigation;
import ai.garvevel.navigation.ui.gnss.GNSSLocationRouteLine;
import ai.garvevel.navigation.ui.utils.MapUtils;
import ai.garvevel.navigation.ui.utils.ViewUtils;
import ai.garvevel.navigation.ui.view.DurationSymbol;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared state: routes, routeFeatureCollections and routesByGeometry are emptied by clearAll and
 * refilled by the feature task callback, while each FeatureCollection field mirrors whatever was
 * last pushed into its matching GeoJSON source.
 */
class MapRouteLine {
  @ColorInt
  private int primaryRouteColor;
  @ColorInt
  private int primaryRouteModerateCongestionColor;
  @ColorInt
  private int primaryRouteSevereCongestionColor;

  @ColorInt
  private int alternativeRouteColor;
  @ColorInt
  private int alternativeRouteModerateCongestionColor;
  @ColorInt
  private int alternativeRouteSevereCongestionColor;
  @ColorInt
  private int alternativeRouteShieldColor;

  @ColorInt
  private int primaryRouteCasingColor;//routeShieldColor
  @ColorInt
  private int dashLineColor;
  /**
   * Read through ViewUtils.getRouteScale; used as the width scale for the shield, route and
   * dissolved-trail lines.
   */
  private float routeWidth;
  private float dashLineWidth;

  /**
   * Read from the alternativeRouteScale attribute with a default of 0.6; passed to the shield and
   * route layers and used as the dissolved trail's offset width.
   */
  private float alternativeRouteScale;
  private boolean routeShieldEnabled;

  /**
   * Passed as the size argument of the off-route dot circle layer in addLayers.
   */
  private int waypointRadius;
  /**
   * Filled only by routeFeaturesCallback, which adds entries without removing any, so old entries
   * stay until clearRouteData empties the map.
   */
  private final HashMap<LineString, DirectionsRoute> routesByGeometry = new HashMap<>();
  /**
   * Its size limits setPrimaryRouteIndex, which starts a primary-route task only when the index
   * falls inside this list.
   */
  private final List<FeatureCollection> routeFeatureCollections = new ArrayList<>();
  private final List<DirectionsRoute> routes = new ArrayList<>();
  /**
   * Collects every layer created in addLayers, including those the dissolved trail and GNSS line
   * append, so that the visibility and filter toggles can reach all of them.
   */
  private final List<Layer> layers;

  private final GeoJsonSource waypointSource;
  private final GeoJsonSource routeSource;
  private GeoJsonSource durationSource;
  private final GeoJsonSource dashLineSource;
  private GeoJsonSource offRouteDotSource;

  /**
   * Index into routes; setPrimaryRouteIndex stores any value, even one that is out of range,
   * before it checks bounds.
   */
  private int primaryRouteIndex;

  private boolean routeVisible = true;
  private boolean showAllRoutes = true;
  private boolean durationSymbolsVisible = true;
  private FeatureCollection routeFeatures;
  private FeatureCollection waypointFeatures;
  private FeatureCollection dashLineFeatures;
  private FeatureCollection durationFeatures;
  private FeatureCollection offRouteDotFeatures;

  /**
   * getAndSet hands back the task being replaced so that processRoutes can cancel it before
   * starting the new one.
   */
  private final AtomicReference<FeatureProcessingTask> featureProcessingTaskRef = new AtomicReference<>(null);
  /**
   * Once a custom task is set, hasCustomFeatureTask stays true and createFeatureTask returns this
   * same instance on every later call.
   */
  private FeatureProcessingTask customFeatureTask;
  private boolean hasCustomFeatureTask = false;

  private final AtomicReference<PrimaryRouteUpdateTask> primaryRouteUpdateTaskRef = new AtomicReference<>(null);
  private PrimaryRouteUpdateTask customPrimaryRouteTask;
  private boolean hasCustomPrimaryRouteTask = false;
  private Handler handler;
  private Context context;
  private Style style;
  /**
   * 0 renders absolute durations; any other value renders differences to the primary route, and 1
   * also removes the primary route's image without redrawing it.
   */
  private int durationMode = 0;
  private DissolvedRouteLine dissolvedRouteLine;

  private boolean destroyed = false;

  private GNSSLocationRouteLine gnssRouteLine;

  private boolean useSensorLocation = false;

  private WayPointStyle wayPointStyle;

  /**
   * The collections are stored before the rest of the steps because setPrimaryRouteIndex below
   * only starts its task when the index is within routeFeatureCollections, and processPrimaryRoute
   * reads routes at primaryRouteIndex. The callback appends rather than replaces, so it depends on
   * clearAll having emptied the lists in showRoutesWithPrimary.
   */
  private final OnRouteFeaturesProcessedCallback routeFeaturesCallback =
          (List<FeatureCollection> routeFeatureCollections, HashMap<LineString, DirectionsRoute> routesByGeometry) -> {
            // Results that arrive after destroy() are dropped so that the style is not touched
            // again.
            if (destroyed) {
              return;
            }
            this.routeFeatureCollections.addAll(routeFeatureCollections);
            this.routesByGeometry.putAll(routesByGeometry);
            mergeRouteFeatures(routeFeatureCollections);
            processPrimaryRoute();
            updateDurationFeatures();
            setShowAllRoutes(showAllRoutes);
            setPrimaryRouteIndex(primaryRouteIndex);
            applyRouteVisible(routeVisible);
          };

  /**
   * Receives the collections reordered for the new primary route; it redraws the route source and
   * duration badges but leaves the waypoints alone.
   */
  private final OnPrimaryRouteUpdatedCallback primaryRouteCallback =

          routeFeatureCollections -> {
            if (destroyed) {
              return;
            }
            mergeRouteFeatures(routeFeatureCollections);
            updateDurationFeatures();
          };

  /**
   * Starts with empty route and waypoint collections, primary index 0, and both the routes and the
   * alternatives visible.
   */
  MapRouteLine(Context context,
               Style style,
               int styleRes,
               String belowLayer,
               MapRouteDrawableProvider routeDrawableProvider,
               MapRouteSourceProvider routeSourceProvider,
               MapRouteLayerProvider routeLayerProvider, Handler handler) {
    this(context, style, styleRes, belowLayer, routeDrawableProvider, routeSourceProvider, routeLayerProvider,
            FeatureCollection.fromFeatures(new Feature[]{}),
            FeatureCollection.fromFeatures(new Feature[]{}),
            new ArrayList<>(),
            new ArrayList<>(),
            new HashMap<>(),
            0,
            true,
            true, handler);
  }

  /**
   * Reads the attributes, registers the sources, builds the dissolved trail, resolves the anchor
   * layer, adds the layers, and only then restores the given routes, feature collections, primary
   * index and visibility, because those last calls act on the layers list.
   */
  MapRouteLine(Context context,
               Style style,
               int styleRes,
               String belowLayer,
               MapRouteDrawableProvider routeDrawableProvider,
               MapRouteSourceProvider routeSourceProvider,
               MapRouteLayerProvider routeLayerProvider,
               FeatureCollection routesFeatureCollection,
               FeatureCollection waypointFeatureCollection,
               List<DirectionsRoute> routes,
               List<FeatureCollection> routeFeatureCollections,
               HashMap<LineString, DirectionsRoute> routesByGeometry,
               int primaryIndex,
               boolean routesVisible,
               boolean alternativesVisible, Handler handler) {
    this.layers = new ArrayList<>();
    this.handler = handler;
    this.style = style;
    this.context = context;
    // Every read from typedArray must happen before the recycle call further down.
    TypedArray typedArray = context.obtainStyledAttributes(styleRes, R.styleable.NavigationMapRoute);

    primaryRouteColor = ViewUtils.getRouteColor(context, typedArray);
    primaryRouteModerateCongestionColor = ViewUtils.getModerateCongestionColor(context, typedArray);
    primaryRouteSevereCongestionColor = ViewUtils.getSevereCongestionColor(context, typedArray);
    primaryRouteCasingColor = ViewUtils.getRouteShieldColor(context, typedArray);
    dashLineColor = ViewUtils.getDashLineColor(context, typedArray);

    waypointRadius = ViewUtils.getOffRouteDotColor(context, typedArray);

    routeWidth = ViewUtils.getRouteScale(context, typedArray);
    dashLineWidth = ViewUtils.getDashLineScale(context, typedArray);

    routeShieldEnabled = ViewUtils.isRoundedLineCapEnabled(context, typedArray);
    alternativeRouteColor = typedArray.getColor(R.styleable.NavigationMapRoute_alternativeRouteColor,
            ContextCompat.getColor(context, R.color.nbmap_navigation_route_alternative_color));
    alternativeRouteModerateCongestionColor = typedArray.getColor(R.styleable.NavigationMapRoute_alternativeRouteModerateCongestionColor,
            ContextCompat.getColor(context, R.color.nbmap_navigation_route_alternative_congestion_yellow));

    alternativeRouteSevereCongestionColor = typedArray.getColor(R.styleable.NavigationMapRoute_alternativeRouteSevereCongestionColor,
            ContextCompat.getColor(context, R.color.nbmap_navigation_route_alternative_congestion_red));
    alternativeRouteShieldColor = typedArray.getColor(R.styleable.NavigationMapRoute_alternativeRouteShieldColor,
            ContextCompat.getColor(context, R.color.nbmap_navigation_route_alternative_shield_color));

    alternativeRouteScale = typedArray.getFloat(R.styleable.NavigationMapRoute_alternativeRouteScale, 0.6f);
    // Each source is built with its own options object, and every one caps the max zoom at 16.
    GeoJsonOptions options = new GeoJsonOptions().withMaxZoom(16);

    // The off-route dot collection starts empty; addOffRouteDot later adds to it one point at a
    // time.
    offRouteDotFeatures = FeatureCollection.fromFeatures(new ArrayList<>());

    offRouteDotSource = routeSourceProvider.build
            ("nbmap-navigation-off-route-dot-source", offRouteDotFeatures, options);
    style.addSource(offRouteDotSource);

    GeoJsonOptions waypointOptions = new GeoJsonOptions().withMaxZoom(16);
    this.waypointFeatures = waypointFeatureCollection;
    this.waypointSource = routeSourceProvider.build
            ("nbmap-navigation-waypoint-source", waypointFeatureCollection, waypointOptions);
    style.addSource(waypointSource);

    GeoJsonOptions routeOptions = new GeoJsonOptions().withMaxZoom(16);
    this.routeFeatures = routesFeatureCollection;
    this.routeSource = routeSourceProvider.build("nbmap-navigation-route-source", routesFeatureCollection, routeOptions);
    style.addSource(routeSource);

    GeoJsonOptions durationOptions = new GeoJsonOptions().withMaxZoom(16);
    this.durationFeatures = FeatureCollection.fromFeatures(new Feature[]{});
    this.durationSource = routeSourceProvider.build("nbmap-navigation-route-duration-source", durationFeatures, durationOptions);
    style.addSource(durationSource);

    GeoJsonOptions dashLineOptions = new GeoJsonOptions().withMaxZoom(16);
    this.dashLineSource = routeSourceProvider.build("nbmap-navigation-dash-line-source", dashLineFeatures, dashLineOptions);
    style.addSource(dashLineSource);

    int dissolvedRouteColor = typedArray.getColor(R.styleable.NavigationMapRoute_navigationDissolvedRouteColor,
            ContextCompat.getColor(context, R.color.nav_dissolved_route_color));
    DissolvedRouteLineOptions dissolvedRouteLineOptions = new DissolvedRouteLineOptions();
    dissolvedRouteLineOptions.setWidthScale(routeWidth);//routeWidth
    dissolvedRouteLineOptions.setIndex(1);
    // Masks off the alpha byte and formats six hex digits, e.g. 0xFF3A7BD5 becomes "#3A7BD5".
    dissolvedRouteLineOptions.setColor(String.format("#%06X", (0xFFFFFF & dissolvedRouteColor)));
    dissolvedRouteLineOptions.setOffsetWidth(alternativeRouteScale);
    // Whether the trail starts enabled comes from ViewUtils.isDissolvedRouteShown rather than from
    // the styled attributes.
    dissolvedRouteLineOptions.setEnabled(ViewUtils.isDissolvedRouteShown(context));
    dissolvedRouteLine = new DissolvedRouteLine(context, this.style, dissolvedRouteLineOptions);

    int originIcon = typedArray.getResourceId(R.styleable.NavigationMapRoute_originWaypointIcon,
            R.drawable.ic_route_origin);
    int destinationIcon = typedArray.getResourceId(R.styleable.NavigationMapRoute_destinationWaypointIcon,
            R.drawable.ic_route_destination);

    typedArray.recycle();

    // Must run before addLayers, which adds GNSS layers only when gnssRouteLine has been created.
    initSensorLocation(context);

    belowLayer = findBelowLayerId(belowLayer, this.style);
    // Falls back to DefaultWayPointStyle when no global waypoint style is registered. The icon ids
    // are set before addLayers asks this style to build the waypoint symbol layer.
    wayPointStyle = GarveVelNavigation.getInstance().getWayPointStyle();
    if (wayPointStyle == null) {
      wayPointStyle = new DefaultWayPointStyle();
    }
    wayPointStyle.setOriginMakerResourceId(originIcon);
    wayPointStyle.setDestinationMarkerResourceId(destinationIcon);
    addLayers(this.style, routeLayerProvider, belowLayer);
    // These lists are copied in only after the layers exist, so setShowAllRoutes and
    // applyRouteVisible find the layers they need to change.
    this.routes.addAll(routes);
    this.routeFeatureCollections.addAll(routeFeatureCollections);
    this.routesByGeometry.putAll(routesByGeometry);
    setShowAllRoutes(alternativesVisible);
    setPrimaryRouteIndex(primaryIndex);
    applyRouteVisible(routesVisible);
  }

  /**
   * Reads the "navigation_use_sensor_location" preference, default false, and creates the GNSS
   * route line only when it is true.
   */
  private void initSensorLocation(Context context) {
    useSensorLocation = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("navigation_use_sensor_location", false);
    if (useSensorLocation) {
      gnssRouteLine = new GNSSLocationRouteLine(context, style);
    }
  }

  /**
   * Takes ready-made sources and layers; style, context, handler, durationSource and
   * offRouteDotSource stay null, so only the methods that avoid them can be used on an instance
   * built this way.
   */
  MapRouteLine(
          GeoJsonSource routeSource,
          GeoJsonSource waypointSource,
          GeoJsonSource dashLineSource,
          List<Layer> layers
  ) {
    this.routeSource = routeSource;
    this.waypointSource = waypointSource;
    this.layers = layers;
    this.dashLineSource = dashLineSource;
  }


  /**
   * Walks the collections from last to first, so [A, B, C] is merged as C's features, then B's,
   * then A's, and pushes the result into the route source.
   */
  private void mergeRouteFeatures(List<FeatureCollection> featureCollections) {
    List<Feature> features = new ArrayList<>();
    for (int i = featureCollections.size() - 1; i >= 0; i--) {
      features.addAll(featureCollections.get(i).features());
    }
    updateRouteSource(FeatureCollection.fromFeatures(features));
  }

  /**
   * Marks the line as primary-route so that it still passes the primary-only filter
   * setShowAllRoutes puts on the dash line layer.
   */
  private void updateDashLineFromPoints(@NonNull List<Point> points) {
    Feature polyline = Feature.fromGeometry(LineString.fromLngLats(points));
    polyline.addBooleanProperty("primary-route", true);
    updateDashLineSource(FeatureCollection.fromFeature(polyline));
  }

  /**
   * When a collection exists, the new point is appended to its feature list and the whole list is
   * pushed again, so dots build up until clearAll resets the source.
   */
  private void addOffRouteDot(LatLng position) {
    Feature feature = Feature.fromGeometry(Point.fromLngLat(position.getLongitude(), position.getLatitude()));
    feature.addStringProperty("nbmap-navigation-off-route-dot-source", "nbmap-navigation-off-route-dot-layer");
    List<Feature> features;
    if (offRouteDotFeatures == null || offRouteDotFeatures.features() == null) {
      features = new ArrayList<>();
      features.add(feature);
    } else {
      offRouteDotFeatures.features().add(feature);
      features = offRouteDotFeatures.features();
    }
    updateOffRouteDotSource(FeatureCollection.fromFeatures(features));
  }

  /**
   * Empties the route data lists and then pushes empty collections into every source and clears
   * the dissolved trail.
   */
  private void clearAll() {
    clearRouteData();
    updateRouteSource(FeatureCollection.fromFeatures(new Feature[0]));
    updateWaypointSource(FeatureCollection.fromFeatures(new Feature[0]));
    updateDashLineSource(FeatureCollection.fromFeatures(new Feature[0]));
    updateDurationSource(FeatureCollection.fromFeatures(new Feature[0]));
    updateOffRouteDotSource(FeatureCollection.fromFeatures(new ArrayList<>()));
    updateWaypointSource(FeatureCollection.fromFeatures(new ArrayList<>()));
    clearDissolvedRoute();
  }

  /**
   * Also clears the dissolved trail, so clearAll clears it twice; clearing an empty trail again is
   * the only effect.
   */
  private void clearRouteData() {
    if (!routes.isEmpty()) {
      routes.clear();
    }

    if (!routesByGeometry.isEmpty()) {
      routesByGeometry.clear();
    }

    if (!routeFeatureCollections.isEmpty()) {
      routeFeatureCollections.clear();
    }
    if (this.dissolvedRouteLine != null) {
      dissolvedRouteLine.clear();
    }
  }

  /**
   * Swaps in the new task, cancels the one it replaced, then reads the reference again and starts
   * whatever task it now holds.
   */
  private void processRoutes(List<DirectionsRoute> routes) {
    FeatureProcessingTask previousTask = featureProcessingTaskRef.getAndSet(
            createFeatureTask(routes)
    );
    if (previousTask != null) {
      previousTask.cancel();
    }
    FeatureProcessingTask currentTask = featureProcessingTaskRef.get();
    if (currentTask != null) {
      currentTask.start();
    }
  }

  /**
   * A custom task is returned as it is, so the routes argument is ignored in that case.
   */
  private FeatureProcessingTask createFeatureTask(List<DirectionsRoute> routes) {
    if (hasCustomFeatureTask) {
      return customFeatureTask;
    }
    return new FeatureProcessingTask(routes, routeFeaturesCallback, handler);
  }

  /**
   * Requires primaryRouteIndex to be a valid index into routes; it is reached only from
   * routeFeaturesCallback.
   */
  private void processPrimaryRoute() {
    updateWaypointSource(buildWaypointCollection(this.routes.get(this.primaryRouteIndex)));
  }

  /**
   * Builds the markers in order: origin, vias, destination. The origin is the first maneuver of
   * leg 0, each via is the first maneuver of legs 1 onward, and the destination is the last
   * maneuver of the last leg. For example, three legs give an origin, two vias and a destination,
   * four features in all; updateWayPoints relies on the origin being first and the destination
   * last.
   */
  private FeatureCollection buildWaypointCollection(DirectionsRoute directionsRoute) {
    List<Feature> wayPointFeatures = new ArrayList<>();
    if (directionsRoute == null || directionsRoute.legs() == null || directionsRoute.legs().size() == 0) {
      return FeatureCollection.fromFeatures(wayPointFeatures);
    }
    RouteLeg firstLeg = directionsRoute.legs().get(0);
    if (firstLeg.steps() != null && firstLeg.steps().size() > 0) {
      Point origin = Point.fromLngLat(firstLeg.steps().get(0).maneuver().location().longitude(), firstLeg.steps().get(0).maneuver().location().latitude());
      Feature originFeature = createOriginFeature(origin);
      wayPointFeatures.add(originFeature);
    }

    List<Point> points = new ArrayList<>();
    // Legs that are null, or that have no steps, add no via point.
    for (int i = 1; i < directionsRoute.legs().size(); i++) {
      if (directionsRoute.legs().get(i) == null) {
        continue;
      }
      List<LegStep> steps = directionsRoute.legs().get(i).steps();
      if (steps == null || steps.size() == 0) {
        continue;
      }
      points.add(steps.get(0).maneuver().location());
    }
    wayPointFeatures.addAll(createWayPointFeatures(points, new ArrayList<>()));
    RouteLeg lastLeg = directionsRoute.legs().get(directionsRoute.legs().size() - 1);
    if (lastLeg != null && lastLeg.steps() != null && lastLeg.steps().size() > 0) {
      Point destination = Point.fromLngLat(lastLeg.steps().get(lastLeg.steps().size() - 1).maneuver().location().longitude(), lastLeg.steps().get(lastLeg.steps().size() - 1).maneuver().location().latitude());
      Feature destinationFeature = createDestinationFeature(destination);
      wayPointFeatures.add(destinationFeature);
    }
    return FeatureCollection.fromFeatures(wayPointFeatures);
  }

  /**
   * Returns an empty list for null or empty input and otherwise lets wayPointStyle build the
   * features, passing the skip list through.
   */
  private List<Feature> createWayPointFeatures(List<Point> wayPoints, List<Point> skipNum) {
    List<Feature> wayPointFeatures = new ArrayList<>();
    if (wayPoints == null || wayPoints.size() == 0) {
      return wayPointFeatures;
    }
    return wayPointStyle.createWayPointFeatures(style, wayPoints, skipNum);
  }

  /**
   * The "originMarker" value matches the name passed to createWayPointSymbolLayer in addLayers,
   * and the two must stay in sync.
   */
  private Feature createOriginFeature(Point origin) {
    Feature originFeature = Feature.fromGeometry(origin);
    originFeature.addStringProperty("wayPoint-num", "originMarker");
    return originFeature;
  }

  /**
   * The "destinationMarker" value is matched in the same way by the waypoint symbol layer.
   */
  private Feature createDestinationFeature(Point destination) {
    Feature destinationFeature = Feature.fromGeometry(destination);
    destinationFeature.addStringProperty("wayPoint-num", "destinationMarker");
    return destinationFeature;
  }

  /**
   * Places one point per route at the middle coordinate of its decoded geometry, e.g. 9 points
   * give index 4 and 10 points give index 5. Each point carries the icon key of its route index,
   * which is the key updateDurationSymbol registers the image under. When symbols are hidden it
   * returns without touching the source.
   */
  private void updateDurationFeatures() {

    if (!durationSymbolsVisible) {
      return;
    }
    List<Feature> features = new ArrayList<>();
    for (int i = 0; i < routes.size(); i++) {
      DirectionsRoute route = routes.get(i);
      List<Point> coordinates = PolylineUtils.decode(route.geometry(), route.precision());
      int index = coordinates.size() / 2;
      Feature feature = Feature.fromGeometry(coordinates.get(index));
      feature.addBooleanProperty("primary-route", i == primaryRouteIndex);
      feature.addStringProperty("durationSymbolIconKey", "durationSymbolIconKey" + i);
      features.add(feature);
      updateDurationSymbol(i, route);
    }
    updateDurationSource(FeatureCollection.fromFeatures(features));
  }

  private void updateDurationSymbol(int routeIndex, DirectionsRoute route) {
    // Images can only be added to a fully loaded style; if it is not loaded, the old image is also
    // kept.
    if (!style.isFullyLoaded()) {
      //style must loaded
      return;
    }
    // The old image is removed first so that the addImage below replaces it under the same key.
    if (style.getImage("durationSymbolIconKey" + routeIndex) != null) {
      style.removeImage("durationSymbolIconKey" + routeIndex);
    }
    if (isPrimaryDurationSymbol(routeIndex)) {
      return;
    }
    DurationSymbol symbol = new DurationSymbol(context);
    // Mode 0 shows absolute durations; other modes show the difference to the primary route
    if (durationMode == 0 || routeIndex == primaryRouteIndex) {
      symbol.setDurationText(route.duration(), false);
    } else {
      DirectionsRoute primaryRoute = routes.get(primaryRouteIndex);
      // For example, a 1500 duration against a primary of 1200 gives 300, rendered as a
      // difference.
      double diff = route.duration() - primaryRoute.duration();
      symbol.setDurationText(diff, true);
    }
    symbol.setPrimaryStatus(routeIndex == primaryRouteIndex);
    // The badge view is drawn to a bitmap and registered as a style image for the duration layer's
    // icon key.
    Bitmap bitmap = symbol.getShareContentShootByViewCache();
    style.addImage("durationSymbolIconKey" + routeIndex, bitmap);
  }

  /**
   * True only in mode 1 for the primary route, whose image has then already been removed.
   */
  private boolean isPrimaryDurationSymbol(int routeIndex) {
    return routeIndex == primaryRouteIndex &&
            durationMode == 1;
  }

  /**
   * Stores the index first, then starts a task only for 0 ≤ index < collection count; with three
   * collections, for example, only 0, 1 and 2 start one.
   */
  private void setPrimaryRouteIndex(int index) {
    primaryRouteIndex = index;
    if (!(index >= 0 && index <= routeFeatureCollections.size() - 1)) {
      return;
    }
    // Same replace-cancel-start order as processRoutes, so only the newest primary-route task
    // runs.
    PrimaryRouteUpdateTask previousTask = primaryRouteUpdateTaskRef.getAndSet(createPrimaryRouteTask(index));
    if (previousTask != null) {
      previousTask.cancel();
    }
    PrimaryRouteUpdateTask currentTask = primaryRouteUpdateTaskRef.get();
    if (currentTask != null) {
      currentTask.start();
    }
  }

  private PrimaryRouteUpdateTask createPrimaryRouteTask(int index) {
    if (hasCustomPrimaryRouteTask) {
      return customPrimaryRouteTask;
    }
    return new PrimaryRouteUpdateTask(index, routeFeatureCollections, primaryRouteCallback, handler);
  }

  // Without an explicit layer id, picks the layer the route layers are placed below
  private String findBelowLayerId(String belowLayerId, Style style) {
    // With a raster first layer it uses a fixed annotations id. Otherwise, for every layer that is
    // not a symbol or fill-extrusion layer and not a location or highway-shield layer, it records
    // the next layer's id, or the layer's own id when it is last, and the last match wins. For
    // example, with [background, water, roads, labels], where labels is a symbol layer, the last
    // match is roads, so the result is labels.
    if (belowLayerId == null || belowLayerId.isEmpty()) {
      List<Layer> layers = style.getLayers();
      if (!layers.isEmpty()) {
        if (layers.get(0) instanceof RasterLayer) {
          belowLayerId = "ai.garvevel.annotations.points";
        } else {
          for (int i = 0; i < layers.size(); i++) {
            if (!(layers.get(i) instanceof SymbolLayer) && !(layers.get(i) instanceof FillExtrusionLayer)
                    && !layers.get(i).getId().contains("nbmap-location") && !layers.get(i).getId().contains("highway-shield")) {
              if (i == layers.size() - 1) {
                belowLayerId = layers.get(i).getId();
              } else {
                belowLayerId = layers.get(i + 1).getId();
              }
            }
          }
        }
      }
    }
    return belowLayerId;
  }

  /**
   * Each created layer is added to the style and recorded in layers. The duration layer is placed
   * relative to the wayname layer instead of belowLayer.
   */
  private void addLayers(Style style, MapRouteLayerProvider routeLayerProvider, String belowLayer) {
    LineLayer routeShieldLayer = routeLayerProvider.initializeRouteShieldLayer(style, routeWidth, alternativeRouteScale, primaryRouteCasingColor, alternativeRouteShieldColor);
    MapUtils.addLayerIfMissing(style, routeShieldLayer, belowLayer);
    layers.add(routeShieldLayer);
    LineLayer routeLayer = routeLayerProvider.initializeRouteLayer(style, routeShieldEnabled, routeWidth, alternativeRouteScale, primaryRouteColor
            , primaryRouteModerateCongestionColor, primaryRouteSevereCongestionColor, alternativeRouteColor, alternativeRouteModerateCongestionColor, alternativeRouteSevereCongestionColor);
    MapUtils.addLayerIfMissing(style, routeLayer, belowLayer);
    layers.add(routeLayer);
    CircleLayer offRouteDotLayer = routeLayerProvider.initializeOffRouteDotLayer(style, waypointRadius);
    MapUtils.addLayerIfMissing(style, offRouteDotLayer, belowLayer);
    layers.add(offRouteDotLayer);
    SymbolLayer waypointLayer = wayPointStyle.createWayPointSymbolLayer(context, style, "nbmap-navigation-waypoint-layer", "originMarker", "destinationMarker");
    MapUtils.addLayerIfMissing(style, waypointLayer, belowLayer);
    layers.add(waypointLayer);

    SymbolLayer durationLayer = routeLayerProvider.initializeDurationSymbolLayer(style);
    MapUtils.addLayerAboveIfPresent(style, durationLayer, "nbmap-wayname-layer");
    layers.add(durationLayer);
    LineLayer dashLineLayer = routeLayerProvider.initializeDashLineLayer(style, routeShieldEnabled, dashLineWidth, dashLineColor);
    MapUtils.addLayerIfMissing(style, dashLineLayer, belowLayer);
    layers.add(dashLineLayer);

    // Extra layers from the provider are not recorded in layers, so visibility and filter changes
    // do not reach them.
    routeLayerProvider.addExtraLayers(style);

    // The dissolved trail adds its layers relative to the waypoint layer and appends them to the
    // same list.
    dissolvedRouteLine.addLayersTo(style, layers, "nbmap-navigation-waypoint-layer");

    if (gnssRouteLine != null) {
      gnssRouteLine.addLayerToList(style, layers, "nbmap-wayname-layer");
    }
  }

  /**
   * Only the route, shield and dash line layers are filtered: literal true shows every feature,
   * otherwise only features with primary-route true; the casts assume these ids belong to line
   * layers.
   */
  private void setShowAllRoutes(boolean isVisible) {
    showAllRoutes = isVisible;
    for (Layer layer : layers) {
      if (layer.getId().equals("nbmap-navigation-route-layer")
              || layer.getId().equals("nbmap-navigation-route-shield-layer")
              || layer.getId().equals("nbmap-navigation-dash-line-layer")
      ) {
        if (isVisible) {
          ((LineLayer) layer).setFilter(Expression.literal(true));
        } else {
          ((LineLayer) layer).setFilter(Expression.eq(Expression.get("primary-route"), true));
        }
      }
    }
  }

  /**
   * Changes the visibility of every layer in the list, including the dissolved trail and GNSS
   * layers appended to it.
   */
  private void applyRouteVisible(boolean isVisible) {
    routeVisible = isVisible;
    for (Layer layer : layers) {
      layer.setProperties(PropertyFactory.visibility(isVisible ? "visible" : "none"));
    }
  }

  /**
   * This and the other update methods keep the mirror field equal to what the source shows, and
   * the getters return those fields.
   */
  private void updateRouteSource(FeatureCollection source) {
    this.routeFeatures = source;
    routeSource.setGeoJson(source);
  }

  private void updateDurationSource(FeatureCollection source) {
    this.durationFeatures = source;
    durationSource.setGeoJson(source);
  }

  private void updateWaypointSource(FeatureCollection source) {
    this.waypointFeatures = source;
    waypointSource.setGeoJson(source);
  }

  private void updateDashLineSource(FeatureCollection source) {
    this.dashLineFeatures = source;
    dashLineSource.setGeoJson(source);
    LogUtil.w("LAG", "setDashLineSource MapLine");
  }

  private void updateOffRouteDotSource(FeatureCollection source) {
    this.offRouteDotFeatures = source;
    offRouteDotSource.setGeoJson(source);
  }

  void showRoute(DirectionsRoute route) {
    List<DirectionsRoute> routes = new ArrayList<>();
    routes.add(route);
    showRoutes(routes);
  }

  void showRoutes(List<DirectionsRoute> routes) {
    showRoutesWithPrimary(routes, 0);
  }

  /**
   * An empty list is ignored and leaves the current routes on the map. Alternatives are shown only
   * with more than one route. The primary index is stored directly, and its filter and task run
   * later from routeFeaturesCallback.
   */
  void showRoutesWithPrimary(List<DirectionsRoute> routes, int primaryIndex) {
    if (routes.isEmpty()) {
      return;
    }
    clearAll();
    this.routes.addAll(routes);
    primaryRouteIndex = primaryIndex;
    showAllRoutes = routes.size() > 1;
    routeVisible = true;
    processRoutes(routes);
  }

  void drawDashLine(List<Point> routePoints) {
    updateDashLineFromPoints(routePoints);
  }

  void showOffRouteDot(LatLng position) {
    addOffRouteDot(position);
  }

  void updateShowAllRoutes(boolean showAllRoutes) {
    this.showAllRoutes = showAllRoutes;
    setShowAllRoutes(showAllRoutes);
  }

  boolean getShowAllRoutes() {
    return showAllRoutes;
  }

  void setRouteVisible(boolean isVisible) {
    applyRouteVisible(isVisible);
  }

  boolean getRouteVisible() {
    return routeVisible;
  }

  /**
   * Returns the live map, so changes made by the caller change this object's state.
   */
  HashMap<LineString, DirectionsRoute> getRoutesByGeometry() {
    return routesByGeometry;
  }

  /**
   * Returns the live list, which routeFeaturesCallback appends to.
   */
  List<FeatureCollection> getRouteFeatureCollections() {
    return routeFeatureCollections;
  }

  FeatureCollection getRouteFeatures() {
    return routeFeatures;
  }

  FeatureCollection getWaypointFeatures() {
    return waypointFeatures;
  }

  FeatureCollection getOffRouteDotFeatures() {
    return offRouteDotFeatures;
  }

  /**
   * Returns the live list, which clearAll empties on the next showRoutesWithPrimary.
   */
  List<DirectionsRoute> getRoutes() {
    return routes;
  }

  /**
   * Returns false for the current index or an out-of-range one; with three routes and primary 0,
   * for example, select(2) gives true and select(3) gives false. It checks against routes, while
   * setPrimaryRouteIndex checks against routeFeatureCollections.
   */
  boolean selectPrimaryRoute(int selectedIndex) {
    boolean selected = primaryRouteIndex != selectedIndex && selectedIndex < routes.size() && selectedIndex >= 0;
    if (selected) {
      primaryRouteIndex = selectedIndex;
      setPrimaryRouteIndex(selectedIndex);
    }
    return selected;
  }

  int getPrimaryRouteIndex() {
    return primaryRouteIndex;
  }

  /**
   * Empties the waypoint source, but routes and the other sources stay as they are.
   */
  public void clearWaypoints() {
    updateWaypointSource(FeatureCollection.fromFeatures(new Feature[0]));
  }

  /**
   * After this call every processRoutes starts the given task instead of building a new one.
   */
  void setCustomFeatureTask(FeatureProcessingTask customFeatureTask) {
    this.hasCustomFeatureTask = true;
    this.customFeatureTask = customFeatureTask;
  }

  OnRouteFeaturesProcessedCallback getRouteFeaturesCallback() {
    return routeFeaturesCallback;
  }

  /**
   * After this call every primary change starts the given task instead of building a new one.
   */
  void setCustomPrimaryRouteTask(PrimaryRouteUpdateTask customPrimaryRouteTask) {
    this.hasCustomPrimaryRouteTask = true;
    this.customPrimaryRouteTask = customPrimaryRouteTask;
  }

  OnPrimaryRouteUpdatedCallback getPrimaryRouteCallback() {
    return primaryRouteCallback;
  }

  /**
   * Hides or shows badges through a constant filter; the flag also stops updateDurationFeatures
   * from rebuilding them while they are hidden.
   */
  public void setDurationSymbolsVisible(boolean visible) {
    this.durationSymbolsVisible = visible;

    for (Layer layer : layers) {
      if (layer.getId().equals("nbmap-navigation-route-duration-layer")) {
        ((SymbolLayer) layer).setFilter(visible ? Expression.literal(true) : Expression.literal(false));
      }
    }
  }

  /**
   * Takes effect the next time updateDurationFeatures runs.
   */
  public void setDurationMode(int mode) {
    durationMode = mode;
  }

  /**
   * Replaces the whole route source with one primary feature made from the route's coordinates
   * starting at the current point index; e.g. 100 coordinates and index 40 give coordinates 40
   * through 98.
   */
  public void drawRemainingRoute(NavProgress navProgress) {
    int index = navProgress.currentRoutePointIndex;
    DirectionsRoute primaryRoute = navProgress.route;
    LineString lineString = LineString.fromPolyline(
            primaryRoute.geometry(),
            primaryRoute.precision());
    List<Point> remainingPoints = lineString.coordinates().subList(index, lineString.coordinates().size() - 1);

    LogUtil.e("MapRouteLine", "index:" + index);
    LogUtil.e("MapRouteLine", "remainingPoints:" + remainingPoints.size());
    Feature polyline = Feature.fromGeometry(LineString.fromLngLats(remainingPoints));
    polyline.addBooleanProperty("primary-route", true);
    updateRouteSource(FeatureCollection.fromFeature(polyline));
  }

  /**
   * Forwards progress to the dissolved trail when there is one.
   */
  public void updateProgress(NavProgress navProgress) {
    if (dissolvedRouteLine != null) {
      dissolvedRouteLine.updateProgress(navProgress);
    }
  }

  public void setDissolvedRouteVisible(boolean isVisible) {
    if (dissolvedRouteLine != null) {
      dissolvedRouteLine.setEnabled(isVisible);
    }
  }

  /**
   * Adds a trail segment between the two positions.
   */
  public void updateDissolvedRoute(LatLng from, LatLng to) {
    dissolvedRouteLine.extendTrail(from, to);
  }


  /**
   * Counts the coordinates of every step in the legs before the current one, then of the earlier
   * steps in the current leg. It then walks the current step's segments, adding one per segment
   * until the summed distance reaches distanceTraveled. For example, earlier steps of 5 and 4
   * points give 9; with segments of 1.0 and a traveled distance of 1.5, the first segment sums to
   * 1.0 and moves the index to 10, and the second sums to 2.0 and returns 10.
   */
  public int getRoutePointIndex(NavProgress navProgress) {
    DirectionsRoute directionsRoute = navProgress.route;
    int index = 0;
    int currentLegIndex = navProgress.currentLegIndex;
    for (int i = 0; i < currentLegIndex; i++) {
      for (LegStep step : directionsRoute.legs().get(i).steps()) {
        index = index + LineString.fromPolyline(
                step.geometry(), directionsRoute.precision()).coordinates().size();
      }
    }
    RouteLeg leg = directionsRoute.legs().get(currentLegIndex);
    int currentStepIndex = navProgress.currentLegProgress.currentStepIndex;
    for (int i = 0; i < currentStepIndex; i++) {
      index = index + LineString.fromPolyline(leg.steps().get(i).geometry(), directionsRoute.precision()).coordinates().size();
    }
    LegStep step = leg.steps().get(currentStepIndex);
    double temp = 0.0D;
    double travelDistance = navProgress.currentLegProgress.currentStepProgress.distanceTraveled;

    LineString lineString = LineString.fromPolyline(step.geometry(), directionsRoute.precision());
    Point lastPoint = lineString.coordinates().get(0);
    for (int j = 1, len = lineString.coordinates().size(); j < len; j++) {
      // The assignment inside the call measures from the previous point to the new one and moves
      // lastPoint forward in the same expression.
      temp = temp + TurfMeasurement.distance(lastPoint, (lastPoint = lineString.coordinates().get(j)));
      if (temp >= travelDistance) {
        return index;
      }
      index++;
    }
    // Reached when the traveled distance is past the whole step, giving the index of the step's
    // last coordinate.
    return index;
  }

  public void clearDissolvedRoute() {
    if (dissolvedRouteLine == null) {
      return;
    }
    dissolvedRouteLine.clear();
  }

  /**
   * Only marks the object as destroyed and shuts down the GNSS line; the sources and layers stay
   * in the style.
   */
  public void destroy() {
    destroyed = true;
    if (gnssRouteLine != null) {
      gnssRouteLine.onDestroy();
    }
  }

  /**
   * Builds fresh via features. When the current collection has at least two features, its first
   * and last (origin and destination, as buildWaypointCollection orders them) are put back around
   * the vias; otherwise only the vias are pushed.
   */
  public void updateWayPoints(List<Point> wayPoints, List<Point> skipMarker) {
    List<Feature> wayPointsFeatures = createWayPointFeatures(wayPoints, skipMarker);
    if (waypointFeatures != null && waypointFeatures.features() != null && waypointFeatures.features().size() >= 2) {
      wayPointsFeatures.add(0, waypointFeatures.features().get(0));
      wayPointsFeatures.add(waypointFeatures.features().get(waypointFeatures.features().size() - 1));
    }
    updateWaypointSource(FeatureCollection.fromFeatures(wayPointsFeatures));
  }
}
