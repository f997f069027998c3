/*
 * Draws the part of a route already travelled as its own line layer, fed by one GeoJSON source.
 * When the route geometry changes, updateProgress caches the length of every step. It turns each
 * on-track progress update into metres along the route with distanceAlong. It keeps the slice
 * between the previous and the new distance, plus the points covered before that slice.
 * extendTrail snaps a location onto that slice, appends it to the trail and pushes the trail to
 * the source. Nothing is drawn until enabled is true, updateProgress has advanced, and addLayersTo
 * has put the layer in the style; clear resets the progress state.
 */
package ai.garvevel.navigation.ui.dissolvable;

import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.FeatureCollection;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.kits.turf.TurfMisc;
import ai.garvevel.maps.core.Style;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.maps.style.expressions.Expression;
import ai.garvevel.maps.style.layers.Layer;
import ai.garvevel.maps.style.layers.LineLayer;
import ai.garvevel.maps.style.layers.PropertyFactory;
import ai.garvevel.maps.style.layers.PropertyValue;
import ai.garvevel.maps.style.sources.GeoJsonOptions;
import ai.garvevel.maps.style.sources.GeoJsonSource;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.offroute.OffRouteStatus;
import ai.garvevel.navigation.core.utils.LogUtil;
import ai.garvevel.navigation.ui.utils.MapUtils;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DissolvedRouteLine {

    static final String SOURCE_ID = "nbmap-navigation-dissovable-source";
    static final String LAYER_ID = "nbmap-navigation-dissovable-layer";
    public static final int DEFAULT_VALUE = 0;

    /**
     * Built by the constructor, but only placed in the style by addLayersTo.
     */
    private Layer layer;
    /**
     * False by default, so unless options enable it, updateProgress and extendTrail do nothing
     * until setEnabled(true) is called.
     */
    private boolean enabled = false;

    /**
     * Metres along routeLine reached so far; it only grows, because updateProgress ignores any
     * update that does not move forward.
     */
    private float progressDistance = 0.0F;
    private double routeLength = 0.0;

    private GeoJsonSource source;
    private final List<Feature> features = new ArrayList<>();
    /**
     * Sum of the cached step lengths, kept apart from routeLength, which is measured on the joined
     * line and is the value that bounds progress.
     */
    private float totalDistance = 0.0F;
    /**
     * The encoded route geometry last cached; a different string triggers a rebuild of
     * stepDistances and routeLine.
     */
    private String lastGeometry;
    /**
     * Metres per step, keyed by the leg index and the step index joined by "_". Leg 1, step 3
     * gives "1_3".
     */
    private final HashMap<String, Double> stepDistances = new HashMap<>();
    /**
     * Kept for extendTrail, which checks the latest off-route status before drawing.
     */
    private NavProgress lastProgress;
    private LineString routeLine;
    /**
     * Section of routeLine between the previous and the latest progress distance; extendTrail
     * snaps onto it.
     */
    private LineString slicedLine;
    /**
     * Coordinates of routeLine from its start up to the previous progress distance, to which
     * extendTrail appends snapped points.
     */
    private List<Point> trailPoints = new ArrayList<>();

    private int initialIndex = DEFAULT_VALUE;

    /**
     * Construct an instance of {@link DissolvedRouteLine} with default options.
     *
     * @param context the context
     * @param style   used to add the route line source to
     * @param values  optional layer properties that replace the default line style
     */
    public DissolvedRouteLine(Context context, Style style, PropertyValue<?>... values) {
      this(context, style, null, values);
    }

    /**
     * Construct an instance of {@link DissolvedRouteLine}.
     *
     * @param context the context
     * @param style   used to add the route line source to
     * @param options optional options for the dissolved line
     * @param values  optional layer properties that replace the default line style
     */
    public DissolvedRouteLine(Context context, Style style, DissolvedRouteLineOptions options,
                              PropertyValue<?>... values) {
      // Without options the index stays DEFAULT_VALUE and updates stay disabled.
      if (options != null) {
        initialIndex = options.getIndex();
        enabled = options.isEnabled();
      }
      // Build the route source and layers
      addSource(style);
      addLayer(context, style, options, values);
    }

    private void addLayer(Context context, Style style,
                          DissolvedRouteLineOptions options, PropertyValue<?>[] values) {
      layer = createLayer(style, LAYER_ID, SOURCE_ID, options, values);
      if (options != null) {
        // Writes 1 into the caller's options object after the layer has been built.
        options.setSourceZoom(1);
      }
    }

    private void addSource(Style style) {
      GeoJsonOptions geoJsonOptions = new GeoJsonOptions()
        .withMaxZoom(16);
      // Add an empty source to start
      FeatureCollection emptyFeatureCollection = FeatureCollection.fromFeatures(new ArrayList<>());
      // The source is registered with the style once here; later updates only replace its GeoJSON.
      source = new GeoJsonSource(SOURCE_ID, emptyFeatureCollection, geoJsonOptions);
      style.addSource(source);
    }

    /**
     * Enables or disables updating of the dissolved route line.
     *
     * @param enabled true to enable updates, false to disable them
     */
    public void setEnabled(boolean enabled) {
      this.enabled = enabled;

    }

    /**
     * Adds the dissolved line layer to the map style below the given layer.
     *
     * @param style          Map style to add the route to
     * @param navigationMapLayerIds a list to add the navigation map layer to
     * @param layerBelowId   Id of layer to add the route below
     */

    public void addLayersTo(Style style, List<Layer> navigationMapLayerIds, String layerBelowId) {
      if (layer != null) {
        // Placement is left to MapUtils.addLayerIfMissing, while the layer is appended to
        // navigationMapLayerIds on every call.
        MapUtils.addLayerIfMissing(style, layer, layerBelowId);
        navigationMapLayerIds.add(layer);
      }

    }


    /**
     * Set all the route data for the route line.
     *
     * @param progress used to update the route with new info
     */
    public void updateProgress(NavProgress progress) {
      // A null route or geometry returns before lastProgress is set, so extendTrail keeps using
      // the previous progress.
      if (!enabled || progress == null || progress.route == null || progress.route.geometry() == null){
        return;
      }
      lastProgress = progress;
      // Step lengths and the joined line are rebuilt only when the encoded geometry differs from
      // the cached one, for example after a new route arrives.
      if (!progress.route.geometry().equals(lastGeometry)) {
        lastGeometry = progress.route.geometry();
        stepDistances.clear();
        double sumStepDistance = 0D;
        List<Point> points = new ArrayList<>();
        for (int legIndex = 0; legIndex < progress.route.legs().size(); legIndex++) {
          RouteLeg nbLeg = progress.route.legs().get(legIndex);
          for (int i = 0; i < nbLeg.steps().size(); i++) {
            // Each step polyline is decoded with the route's precision and measured in metres; a
            // first leg with steps of 120 m and 80 m stores "0_0" as 120 and "0_1" as 80 and adds
            // 200 to the sum.
            LineString lineString = LineString.fromPolyline(nbLeg.steps().get(i).geometry(), progress.route.precision());
            double stepDistance = TurfMeasurement.length(lineString, "meters");
            sumStepDistance += stepDistance;
            String key = legIndex + "_" + i;
            stepDistances.put(key, stepDistance);
            // Step coordinates are appended in order to form one line covering the whole route.
            points.addAll(lineString.coordinates());

          }
        }
        LogUtil.w("DISSOLVED", "stepDistanceMap  :"+stepDistances);
        totalDistance = (float) sumStepDistance;
        // With no step coordinates, routeLine keeps its earlier value, which is null before any
        // route, so the next check returns.
        if (!points.isEmpty()){
          routeLine = LineString.fromLngLats(points);
          routeLength  = TurfMeasurement.length(routeLine,"meters");
        }
      }
      if (routeLine == null){
        return;
      }

      // Only on-track updates move the trail; any other status leaves progressDistance and the
      // slice unchanged.
      OffRouteStatus offRouteStatus = progress.getOffRouteStatus();
      if (offRouteStatus != OffRouteStatus.ON_TRACK){
        return;
      }
      float newProgressDistance = (float) distanceAlong(progress);
      // Equal or backward distances return, which keeps progressDistance from decreasing.
      if (newProgressDistance - progressDistance <= 0){
        return;
      }
      // Only the old distance is checked, so an update that starts inside routeLength and ends
      // beyond it still slices.
      if (progressDistance > routeLength){
        return;
      }
      // Going from 300 m to 350 m, slicedLine covers that 50 m stretch, trailPoints is refilled
      // with the coordinates from 0 to 300 m, and progressDistance becomes 350.
      slicedLine = TurfMisc.lineSliceAlong(routeLine, progressDistance, newProgressDistance, "meters");
      trailPoints.clear();
      // At 0 m nothing has been travelled yet, so trailPoints stays empty.
      if (progressDistance > 0F) {
        LineString trailLine = TurfMisc.lineSliceAlong(routeLine, 0.0, progressDistance, "meters");
        trailPoints.addAll(trailLine.coordinates());
      }
      progressDistance = newProgressDistance;
    }

  /**
   * Sums the cached lengths of every step in earlier legs and of every earlier step in the current
   * leg. It then adds the distance along the current step from its first coordinate to the point
   * on it nearest the last location. Steps missing from stepDistances count as 0.
   */
  public double distanceAlong(NavProgress progress){
    double traveledDistance = 0D;
    // Leg 0 has no preceding legs, so only its earlier steps are summed; the else branch does the
    // same after first adding whole earlier legs.
    if (progress.currentLegIndex == 0) {
      for (int i = 0; i < progress.currentStepIndex; i++) {
        String key = progress.currentLegIndex + "_" + i;
        if (stepDistances.containsKey(key) && stepDistances.get(key) != null) {
          traveledDistance += stepDistances.get(key);

        }
      }
    }else {
      // On leg 1, step 2, with leg 0 steps of 100 m and 200 m and leg 1 steps of 50 m and 70 m,
      // this loop adds 300 and the next adds 120, giving 420 before the partial step.
      for (int precedingLegs = 0; precedingLegs < progress.currentLegIndex; precedingLegs++) {
        if (progress.route.legs() == null) {
          break;
        }
        if (precedingLegs >= progress.route.legs().size()) {
          break;
        }
        RouteLeg leg = progress.route.legs().get(precedingLegs);
        if (leg.steps() == null) {
          break;
        }
        for (int stepIndex = 0; stepIndex < leg.steps().size(); stepIndex++) {
          String key = precedingLegs + "_" + stepIndex;
          if (stepDistances.containsKey(key) && stepDistances.get(key) != null) {
            traveledDistance += stepDistances.get(key);
          }
        }
      }
      for (int i = 0; i < progress.currentStepIndex; i++) {
        String key = progress.currentLegIndex + "_" + i;
        if (stepDistances.containsKey(key) && stepDistances.get(key) != null) {
          traveledDistance += stepDistances.get(key);
        }
      }
    }
    LineString stepLineStr = LineString.fromPolyline(progress.currentLegProgress.currentStepProgress.currentStep.geometry(), progress.route.precision());
    Point lastLocation = Point.fromLngLat(progress.lastLocation.getLongitude(), progress.lastLocation.getLatitude());
    // A step with fewer than two points has no length to measure, so only whole steps count.
    if (stepLineStr.coordinates().size() < 2) {
      return traveledDistance;
    }
    Point nearestPoint = (Point) TurfMisc.nearestPointOnLine(lastLocation, stepLineStr.coordinates()).geometry();
    Point startPoint = stepLineStr.coordinates().get(0);
    // A location that snaps to the step's start adds nothing to the total.
    if ((nearestPoint == null) || nearestPoint.equals(startPoint)) {
      return traveledDistance;
    }
    LineString slicedString = TurfMisc.lineSlice(stepLineStr.coordinates().get(0), nearestPoint, stepLineStr);
    traveledDistance += TurfMeasurement.length(slicedString, "meters");
    return traveledDistance;
  }

  /**
   * Appends the point on slicedLine nearest to previousLocation to the trail, then replaces the
   * source data with the trail as a single LineString.
   */
  public void extendTrail(LatLng previousLocation, LatLng location) {
      if (!enabled){
        return;
      }
      if (lastProgress == null){
        return;
      }
      if (lastProgress.getOffRouteStatus() != OffRouteStatus.ON_TRACK){
        return;
      }

      if (location == null || previousLocation == null){
        return;
      }

      // slicedLine exists only after updateProgress has advanced at least once, and it needs two
      // points to snap onto.
      if (slicedLine == null || slicedLine.coordinates().size() < 2){
        return;
      }

      // Uses exact coordinate equality; an unchanged location returns without touching the trail.
      if (location.getLongitude() == previousLocation.getLongitude() && location.getLatitude() == previousLocation.getLatitude()){
        return;
      }
      // Snaps previousLocation, not location, onto the latest slice.
      Point nearestPointAfterOffRoute = (Point) TurfMisc.nearestPointOnLine(Point.fromLngLat(previousLocation.getLongitude(), previousLocation.getLatitude()),
              slicedLine.coordinates(), "meters").geometry();
      if (nearestPointAfterOffRoute == null){
        return;
      }
      // Skips a point equal to the trail's last one, so repeated snaps do not add duplicates.
      if (!trailPoints.isEmpty() && trailPoints.get(trailPoints.size() - 1).equals(nearestPointAfterOffRoute)){
        return;
      }
      trailPoints.add(nearestPointAfterOffRoute);
      // The source always holds one feature, the whole trail rebuilt from trailPoints.
      features.clear();
      Feature newFeature =  Feature.fromGeometry(LineString.fromLngLats(trailPoints));
      features.add(newFeature);
      if (source != null) {
        source.setGeoJson(FeatureCollection.fromFeatures(features));

      }
  }

  LineLayer createLayer(Style style, String layerId, String sourceId,
                        DissolvedRouteLineOptions options,
                        PropertyValue<?>... customProperties) {
    // Null options fall back to the defaults.
    if (options == null) {
      options = new DissolvedRouteLineOptions();
    }

//      Parse the width scale and opacity
    float widthScale = options.getWidthScale();
    float opacity = options.getOpacity();

//      Remove existing layer
    LineLayer existingLayer = style.getLayerAs(layerId);
    // A layer already registered under this id is removed from the style first; the returned layer
    // is not added here.
    if (existingLayer != null) {
      style.removeLayer(existingLayer);
    }

    // Any custom property replaces the whole default style, including cap, join, colour and width.
    if (customProperties != null && customProperties.length > 0) {
      return new LineLayer(layerId, sourceId).withProperties(customProperties);
    }

  LineLayer layer = new LineLayer(layerId, sourceId);


    // Width grows exponentially with zoom at base 1.5. Zoom 10 is always 7, while the higher stops
    // scale with widthScale, so a widthScale of 2 gives 21 at zoom 14 and 58 at zoom 22.
    layer = layer.withProperties(
            PropertyFactory.lineCap("round"),
            PropertyFactory.lineJoin("round"),
            PropertyFactory.lineOpacity(opacity),
            PropertyFactory.lineColor(options.getColor()),
            // Increase the base of the exponent to allow the route line to grow exponentially
            PropertyFactory.lineWidth(
              Expression.interpolate(Expression.exponential(1.5f), Expression.zoom(),
                          Expression.stop(10f, 7f),
                          Expression.stop(14f, Expression.product(Expression.literal(10.5f), Expression.literal(widthScale))),
                          Expression.stop(16.5f, Expression.product(Expression.literal(15.5f), Expression.literal(widthScale))),
                          Expression.stop(19f, Expression.product(Expression.literal(24f), Expression.literal(widthScale))),
                          Expression.stop(22f, Expression.product(Expression.literal(29f), Expression.literal(widthScale)))
                          )

            )
          );

    return layer;
    }


    /**
     * Resets progress and empties the drawn trail. Clearing lastGeometry makes the next
     * updateProgress rebuild the step lengths and routeLine, even for the same route. enabled and
     * lastProgress keep their values.
     */
    public void clear() {
      progressDistance = 0;
      features.clear();
      source.setGeoJson(FeatureCollection.fromFeatures(features));
        routeLength = 0;
        lastGeometry = null;
        slicedLine = null;
        trailPoints = new ArrayList<>();
        stepDistances.clear();
      LogUtil.w("Dissolved", " clearDissolvedLine");

    }
}
