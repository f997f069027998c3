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

/**
 * Draws the already traveled part of the route as a separate line on the map,
 * which grows as the user moves along the route.
 * <p>
 * The line layer style can be replaced with custom properties via
 * {@link #DissolvedRouteLine(Context, Style, PropertyValue[])}.
 * </p>
 */
public class DissolvedRouteLine {
  /**
   * Stored as the default dissolvedType; only an options object passed to the constructor replaces
   * it.
   */
  public static final int TYPE_DEFAULT = 0;
  static final String DISSOLVED_SOURCE_ID = "nbmap-navigation-dissovable-source";
  static final String DISSOLVED_LAYER_ID = "nbmap-navigation-dissovable-layer";
  private String currentRouteGeometry;
  private LineString currentRouteGeometryLineString;
  private double currentLineStringLength = 0;
  private LineString currentAnimatedLineString;
  private GeoJsonSource dissolvedRouteSource;
  private Layer dissolvedRouteLayer;
  private boolean isDissolvedRouteEnable = false;
  private List<Point> dissolvedPoints = new ArrayList<>();
  private final List<Feature> dissolvedRouteFeatures = new ArrayList<>();
  private float routeTotalDistance = 0;
  private float preTraveledDistanceOnRoute = 0;
  private final HashMap<String, Double> stepDistanceMap = new HashMap<>();
  private NavProgress navProgress;
  private int dissolvedType = TYPE_DEFAULT;

  public DissolvedRouteLine(Context context,
                            Style style,
                            PropertyValue<?>... routeLayerProperties) {
    // With null options the layer falls back to a default DissolvedRouteLineOptions, and drawing
    // stays off until setDissolvedRouteEnable(true) is called.
    this(context, style, null /* use default options */, routeLayerProperties);
  }

  /**
   * Creates the dissolved route line source and layer with the given options.
   *
   * @param context         the context
   * @param style           where the route will be displayed
   * @param options         definite the color and width of the route
   * @param layerProperties use this to customize styling of the route layer
   */
  public DissolvedRouteLine(Context context,
                            Style style,
                            DissolvedRouteLineOptions options,
                            PropertyValue<?>... layerProperties) {
    // Drawing is enabled from the start only when options ask for it; otherwise every update
    // returns early.
    if (options != null) {
      dissolvedType = options.getType();
      isDissolvedRouteEnable = options.isDissolvedAlways();
    }
    initDissolvedRouteLine(style);
    initializeDissolvedLayer(context, style, options, layerProperties);
  }

  private void initializeDissolvedLayer(Context context, Style style, DissolvedRouteLineOptions options, PropertyValue<?>[] layerProperties) {
    dissolvedRouteLayer = getDissolvedLayer(style, DISSOLVED_LAYER_ID, DISSOLVED_SOURCE_ID, options, layerProperties);
    // This runs after the layer is built, so it changes the caller's options object, not the
    // layer.
    if (options != null) {
      options.setLineType(DissolvedRouteLineOptions.TYPE_LINE_STRING_ANIMATION);
    }
  }

  /**
   * Creates the empty source of the dissolved line and adds it to the style.
   *
   * @param style style loaded via the map
   */
  private void initDissolvedRouteLine(Style style) {
    // The source starts empty and is filled by updateDissolvedLineStringAnim.
    GeoJsonOptions dissolvedRouteGeoJsonOptions = new GeoJsonOptions().withMaxZoom(16);
    FeatureCollection dissolvedRouteFeatures = FeatureCollection.fromFeatures(new ArrayList<Feature>());
    dissolvedRouteSource = new GeoJsonSource(DISSOLVED_SOURCE_ID, dissolvedRouteFeatures, dissolvedRouteGeoJsonOptions);
    style.addSource(dissolvedRouteSource);
  }

  public void setDissolvedRouteEnable(boolean dissolvedRouteEnable) {
    isDissolvedRouteEnable = dissolvedRouteEnable;
  }

  /**
   * Adds the dissolved route layer to the map and records it in the given list.
   *
   * @param style the Style object to which the layer should be added
   */
  public void addLayerToMap(Style style, List<Layer> layers, String abovePhoneLocationLayer) {
    if (dissolvedRouteLayer != null) {
      MapUtils.addLayerToMap(style, dissolvedRouteLayer, abovePhoneLocationLayer);
      layers.add(dissolvedRouteLayer);
    }
  }

  /**
   * Updates the traveled part of the route from the current navigation progress.
   * <p>
   * Rebuilds the step distances when the route geometry changes and cuts out the segment
   * traveled since the last update, which is then animated along.
   *
   * @param navProgress the current navigation progress
   */
  public void updateProgress(NavProgress navProgress) {
    if (!isDissolvedRouteEnable) {
      return;
    }
    if (navProgress == null || navProgress.route == null || navProgress.route.geometry() == null) {
      return;
    }
    this.navProgress = navProgress;
    // On the first call currentRouteGeometry is null, so equals is false and the distances and the
    // joined line are built.
    if (!navProgress.route.geometry().equals(currentRouteGeometry)) {
      currentRouteGeometry = navProgress.route.geometry();
      stepDistanceMap.clear();
      double sum = 0;
      List<Point> pts = new ArrayList<>();
      for (int i = 0; i < navProgress.route.legs().size(); i++) {
        RouteLeg leg = navProgress.route.legs().get(i);
        for (int j = 0; j < leg.steps().size(); j++) {
          LineString lineString = LineString.fromPolyline(leg.steps().get(j).geometry(), navProgress.route.precision());
          double length = TurfMeasurement.length(lineString, "meters");
          sum += length;
          // The leg index and step index are joined as decimal text with a separator, e.g. leg 1,
          // step 2 gives "1-2"; getTraveledDistance must build keys the same way.
          String key = String.valueOf(i) + "-" + j;
          stepDistanceMap.put(key, length);
          pts.addAll(lineString.coordinates());
        }
      }
      LogUtil.w("DISSOLVED", "stepDistanceMap  :" + stepDistanceMap);
      routeTotalDistance = (float) sum;
      // If no step has coordinates, the previous line string and length are kept.
      if (!pts.isEmpty()) {
        currentRouteGeometryLineString = LineString.fromLngLats(pts);
        currentLineStringLength = TurfMeasurement.length(currentRouteGeometryLineString, "meters");
      }
    }
    // Nothing can be sliced until at least one route has produced coordinates.
    if (currentRouteGeometryLineString == null) {
      return;
    }
    if (navProgress.getOffRouteStatus() != OffRouteStatus.ON_TRACK) {
      return;
    }
    // calculate currently user' distance of puck location moving on route
    float currentTraveledDistanceOnRoute = (float) getTraveledDistance(navProgress);
    // Only forward progress is drawn. On no move or a backward jump, preTraveledDistanceOnRoute
    // keeps the larger value, so drawing resumes once the user passes it again.
    if (currentTraveledDistanceOnRoute - preTraveledDistanceOnRoute <= 0) {
      return;
    }

    // stop once the previous position is beyond the end of the route
    if (preTraveledDistanceOnRoute > currentLineStringLength) {
      return;
    }
    // get user moving line between the point of distance puck moving
    // cut out the moving line string from current route line string
    currentAnimatedLineString = TurfMisc.lineSliceAlong(currentRouteGeometryLineString,
        preTraveledDistanceOnRoute, currentTraveledDistanceOnRoute,
        "meters");
    // The points are reset to the route from its start up to the previous distance; the animation
    // then appends projected points to this prefix.
    dissolvedPoints.clear();
    if (preTraveledDistanceOnRoute > 0) {
      LineString beginToStartLineString = TurfMisc.lineSliceAlong(currentRouteGeometryLineString,
          0, preTraveledDistanceOnRoute,
          "meters");
      dissolvedPoints.addAll(beginToStartLineString.coordinates());
    }

    // Updated only after a slice, so the next slice starts where this one ended.
    preTraveledDistanceOnRoute = currentTraveledDistanceOnRoute;
  }

  /**
   * Sums the steps already finished plus the distance along the current step. For example, on leg
   * 0 at step 2, with steps of 100 m and 250 m and the user 40 m into step 2, the result is 390 m.
   */
  public double getTraveledDistance(NavProgress navProgress) {
    double traveledDistance = 0;
    // On the first leg no earlier legs exist, so only the current leg's finished steps are added.
    if (navProgress.currentLegIndex == 0) {
      for (int i = 0; i < navProgress.currentStepIndex; i++) {
        String stepKey = String.valueOf(navProgress.currentLegIndex) + "-" + i;
        if (stepDistanceMap.containsKey(stepKey) && stepDistanceMap.get(stepKey) != null) {
          double curStepDistance = stepDistanceMap.get(stepKey);
          traveledDistance += curStepDistance;
        }
      }
    } else {
      // sum up completed legs, stopping at the first leg without steps
      for (int i = 0; i < navProgress.currentLegIndex && navProgress.route.legs() != null
          && i < navProgress.route.legs().size() && navProgress.route.legs().get(i).steps() != null; i++) {
        RouteLeg leg = navProgress.route.legs().get(i);
        for (int j = 0; j < leg.steps().size(); j++) {
          String stepKey = String.valueOf(i) + "-" + j;
          if (stepDistanceMap.containsKey(stepKey) && stepDistanceMap.get(stepKey) != null) {
            double curStepDistance = stepDistanceMap.get(stepKey);
            traveledDistance += curStepDistance;
          }
        }
      }
      for (int i = 0; i < navProgress.currentStepIndex; i++) {
        String stepKey = String.valueOf(navProgress.currentLegIndex) + "-" + i;
        if (stepDistanceMap.containsKey(stepKey) && stepDistanceMap.get(stepKey) != null) {
          double curStepDistance = stepDistanceMap.get(stepKey);
          traveledDistance += curStepDistance;
        }
      }
    }
    // currentLegProgress, its current step, and lastLocation are used without null checks, so the
    // progress must carry them.
    LineString currentStepLine = LineString.fromPolyline(navProgress.currentLegProgress.currentStepProgress.currentStep.geometry(), navProgress.route.precision());
    Point currentPoint = Point.fromLngLat(navProgress.lastLocation.getLongitude(), navProgress.lastLocation.getLatitude());
    // A line with fewer than two points cannot be projected onto, so only the finished steps
    // count.
    if (currentStepLine.coordinates().size() < 2) {
      return traveledDistance;
    }
    Point nearestPoint = (Point) TurfMisc.nearestPointOnLine(currentPoint, currentStepLine.coordinates()).geometry();
    Point startPoint = currentStepLine.coordinates().get(0);
    // A point projected onto the step start adds zero length, so the slice is skipped.
    if (nearestPoint == null || nearestPoint.equals(startPoint)) {
      return traveledDistance;
    }
    LineString lineSlice = TurfMisc.lineSlice(currentStepLine.coordinates().get(0), nearestPoint, currentStepLine);
    traveledDistance += TurfMeasurement.length(lineSlice, "meters");
    return traveledDistance;
  }

  /**
   * Updates the current line string animation according to the current location
   *
   * @param locationPoint      {@link LatLng}
   * @param animationStartPoint {@link LatLng}
   */
  public void updateDissolvedLineStringAnim(LatLng locationPoint, LatLng animationStartPoint) {
    // This is meant to run for each location animation frame, between progress updates.
    if (!isDissolvedRouteEnable) {
      return;
    }
    if (this.navProgress == null || this.navProgress.getOffRouteStatus() != OffRouteStatus.ON_TRACK) {
      return;
    }
    if (animationStartPoint == null || locationPoint == null) {
      return;
    }
    if (currentAnimatedLineString == null || currentAnimatedLineString.coordinates().size() < 2) {
      return;
    }
    // Exact equality of coordinates only; any difference, however small, goes through.
    if (animationStartPoint.getLongitude() == locationPoint.getLongitude() &&
        animationStartPoint.getLatitude() == locationPoint.getLatitude()) {
      return;
    }

    LatLng coordinateStart = locationPoint;
    Point currentPoint = Point.fromLngLat(coordinateStart.getLongitude(), coordinateStart.getLatitude());
    // The location is projected onto the segment traveled since the previous progress update, so
    // the line never runs ahead of that segment.
    Point nearestPoint = (Point) TurfMisc.nearestPointOnLine(currentPoint, currentAnimatedLineString.coordinates(), "meters").geometry();
    if (nearestPoint == null) {
      return;
    }
    // This skips a repeat of the last point, which adds nothing to the line and would only force a
    // redraw.
    if (!dissolvedPoints.isEmpty() && dissolvedPoints.get(dissolvedPoints.size() - 1).equals(nearestPoint)) {
      return;
    }
    dissolvedPoints.add(nearestPoint);
    // The source always holds one feature: the whole traveled line rebuilt from dissolvedPoints.
    dissolvedRouteFeatures.clear();
    Feature dissolvedFeature = Feature.fromGeometry(LineString.fromLngLats(dissolvedPoints));
    dissolvedRouteFeatures.add(dissolvedFeature);
    if (dissolvedRouteSource != null) {
      dissolvedRouteSource.setGeoJson(FeatureCollection.fromFeatures(dissolvedRouteFeatures));
    }
  }

  /**
   * This fills out the layer properties, most of which come from the
   * {@link DissolvedRouteLineOptions}.
   * <p>
   * The {@link DissolvedRouteLineOptions} has a few valuable defaults that are used as defaults
   * but can quickly be changed via the options builder.
   * </p><p>
   * A custom layer properties array can also be set.
   * </p>
   *
   * @param style                 style in which an existing layer with the same id is replaced
   * @param layerId               the layer id to be used for the route line
   * @param sourceId              the source id to be used for the route line
   * @param options               options for adjusting residual route line color and scale
   * @param layerProperties       for configuring properties later down the road for the installed route
   *                              layer
   * @return route layer for adding to the map
   */
  LineLayer getDissolvedLayer(Style style, String layerId, String sourceId, DissolvedRouteLineOptions options,
                                      PropertyValue<?>... layerProperties) {
    if (options == null) {
      options = new DissolvedRouteLineOptions();
    }
    float routeScale = options.getRouteScale();
    float lineOpacity = options.getOpacity();
    // Any layer with this id is removed first, so the new layer can be added under the same id.
    LineLayer routeLayer = style.getLayerAs(layerId);
    if (routeLayer != null) {
      // remove the existing layer before creating it again
      style.removeLayer(routeLayer);
    }
    // Custom properties replace all defaults, so the color, opacity and scale from options are
    // then unused.
    if (layerProperties != null && layerProperties.length > 0) {
      return new LineLayer(layerId, sourceId).withProperties(layerProperties);
    }
      LineLayer lineLayer = new LineLayer(layerId, sourceId);
      return lineLayer.withProperties(
              PropertyFactory.lineCap("round"),
              PropertyFactory.lineJoin("round"),
              PropertyFactory.lineOpacity(lineOpacity),
              PropertyFactory.lineColor(options.getTraveledColor()),
              PropertyFactory.lineWidth(Expression.interpolate(Expression.exponential(1.5f), Expression.zoom(),
                      Expression.stop(10f, 7f),
                      Expression.stop(14f, Expression.product(Expression.literal(10.5f), Expression.literal(routeScale))),
                      Expression.stop(16.5f, Expression.product(Expression.literal(15.5f), Expression.literal(routeScale))),
                      Expression.stop(19f, Expression.product(Expression.literal(24f), Expression.literal(routeScale))),
                      Expression.stop(22f, Expression.product(Expression.literal(29f), Expression.literal(routeScale)))
              ))
              );
  }

  public void clearDissolvedLine() {
    // Clearing currentRouteGeometry makes the next updateProgress rebuild the step distances, and
    // the distance starts again from 0.
    preTraveledDistanceOnRoute = 0;
    dissolvedRouteFeatures.clear();
    dissolvedRouteSource.setGeoJson(FeatureCollection.fromFeatures(dissolvedRouteFeatures));
    currentLineStringLength = 0;
    currentRouteGeometry = null;
    currentAnimatedLineString = null;
    // This is a new list instead of a clear, so any list handed out earlier keeps its points.
    dissolvedPoints = new ArrayList<>();
    stepDistanceMap.clear();
    LogUtil.w("Dissolved", " clearDissolvedLine");
  }
}
