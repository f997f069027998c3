package ai.garvevel.navigation.ui.route;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.FeatureCollection;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.kits.turf.TurfMisc;
import ai.garvevel.maps.core.MapView;
import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.maps.style.expressions.Expression;
import ai.garvevel.maps.style.layers.Layer;
import ai.garvevel.maps.style.layers.PropertyFactory;
import ai.garvevel.maps.style.layers.SymbolLayer;
import ai.garvevel.maps.utils.MathUtils;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.internal.ui.EmptyHolder;
import ai.garvevel.navigation.internal.ui.MapRouteLine;
import ai.garvevel.navigation.internal.ui.NavigationArrowLayers;
import ai.garvevel.navigation.internal.ui.Placeholder;
import ai.garvevel.navigation.internal.ui.RouteLineProgressListener;
import ai.garvevel.navigation.internal.ui.RouteSelectionMapClickListener;
import ai.garvevel.navigation.internal.ui.StyleLoadListener;
import ai.garvevel.navigation.ui.R;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.annotation.StyleRes;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The NavigationMapRoute is a LifeCycle observer that draws route line(s) of a
 * {@link ai.garvevel.kits.directions.models.DirectionsRoute} on a map.
 */
public class NavigationMapRoute implements LifecycleObserver {

  public final MapView mapView;
  public final GarvevelMap map;
  public final StyleLoadListener styleLoadedListener;
  public final int styleResId;
  public final String idPrefix;

  public NavigationArrowLayers arrowManager;
  public MapRouteLine routeRenderer;
  public RouteLineProgressListener progressListener;

  @Nullable
  public GarvevelNav navigation;

  public RouteSelectionMapClickListener clickListener;
  /**
   * These flags make registration idempotent across the constructor and onStart. onStop and
   * removeListenerBeforeResetStyle clear them so the listeners can be added again.
   */
  public boolean mapClickRegistered = false;
  public boolean styleListenerRegistered = false;

  /**
   * Creates a map route without a GarvevelNav object.
   *
   * @param mapView    the MapView where the route will be drawn on
   * @param map        the GarvevelMap object used to apply styling to the route line
   */
  public NavigationMapRoute(@NonNull MapView mapView, @NonNull GarvevelMap map) {
    this(null, mapView, map, R.style.NavigationMapRoute, null);
  }

  /**
   * Creates a map route without a GarvevelNav object.
   *
   * @param mapView    the MapView where the route will be drawn on
   * @param map        the GarvevelMap object used to apply styling to the route line
   * @param belowLayer optionally place the route line below a provided layer id.
   */
  public NavigationMapRoute(@NonNull MapView mapView, @NonNull GarvevelMap map, @Nullable String belowLayer) {
    this(null, mapView, map, R.style.NavigationMapRoute, belowLayer);
  }

  /**
   * This method creates a Map route by taking in a GarvevelNav object.
   *
   * @param navigation Used to register the wrapped ProgressChangeListener so
   *                   the route drawing can be updates as navigation occurs
   * @param mapView    the MapView where the route will be drawn on
   * @param map        the GarvevelMap object used to apply styling to the route line
   */
  public NavigationMapRoute(
          @Nullable GarvevelNav navigation,
          @NonNull MapView mapView,
          @NonNull GarvevelMap map) {
    this(navigation, mapView, map, R.style.NavigationMapRoute, null);
  }

  /**
   * This method creates a Map route by taking in a GarvevelNav object.
   *
   * @param navigation Used to register the wrapped ProgressChangeListener so
   *                   the route drawing can be updates as navigation occurs
   * @param mapView    the MapView where the route will be drawn on
   * @param map        the GarvevelMap object used to apply styling to the route line
   * @param belowLayer optionally place the route line below a provided layer id.
   */
  public NavigationMapRoute(
          @Nullable GarvevelNav navigation,
          @NonNull MapView mapView,
          @NonNull GarvevelMap map,
          @Nullable String belowLayer) {
    this(navigation, mapView, map, R.style.NavigationMapRoute, belowLayer);
  }

  /**
   * This method creates a Map route by taking in a GarvevelNav object.
   * <p>
   * This constructor additionally accepts a @StyleRes integer reference which is applied to the
   * route lines.
   *
   * @param navigation Used to register the wrapped ProgressChangeListener so
   *                   the route drawing can be updates as navigation occurs
   * @param mapView    the MapView where the route will be drawn on
   * @param map        the GarvevelMap object used to apply styling to the route line
   * @param styleRes   the integer ID used to create a unique style for the route line
   */
  public NavigationMapRoute(
          @Nullable GarvevelNav navigation,
          @NonNull MapView mapView,
          @NonNull GarvevelMap map,
          @StyleRes int styleRes) {
    this(navigation, mapView, map, styleRes, null);
  }

  /**
   * This method creates a Map route by taking in a GarvevelNav object.
   * <p>
   * This constructor additionally accepts a @StyleRes integer reference which is applied to the
   * route lines, and a layer ID below which the route lines are placed.
   *
   * @param navigation Used to register the wrapped ProgressChangeListener so
   *                   the route drawing can be updates as navigation occurs
   * @param mapView    the MapView where the route will be drawn on
   * @param map        the GarvevelMap object used to apply styling to the route line
   * @param styleRes   the integer ID used to create a unique style for the route line
   * @param belowLayer optionally place the route line below a provided layer id.
   */
  public NavigationMapRoute(
          @Nullable GarvevelNav navigation,
          @NonNull MapView mapView,
          @NonNull GarvevelMap map,
          @StyleRes int styleRes,
          @Nullable String belowLayer) {
    styleResId = styleRes;
    // idPrefix holds the belowLayer argument, which may be null.
    idPrefix = belowLayer;
    this.mapView = mapView;
    this.map = map;
    this.navigation = navigation;
    Context context = mapView.getContext();
    // The renderer starts with empty sources and lists. Its handler posts to the main looper of
    // the map view's context.
    routeRenderer = new MapRouteLine(
            context,
            map.getStyle(),
            styleRes,
            belowLayer,
            new Placeholder(),
            new EmptyHolder(),
            FeatureCollection.fromFeatures(new Feature[0]),
            FeatureCollection.fromFeatures(new Feature[0]),
            new ArrayList<>(),
            new ArrayList<>(),
            new HashMap<>(),
            0,
            true,
            true,
            new Handler(context.getMainLooper()));
    arrowManager = new NavigationArrowLayers(mapView, map, styleRes);
    clickListener = new RouteSelectionMapClickListener(routeRenderer, map);
    progressListener = new RouteLineProgressListener(routeRenderer, arrowManager);
    styleLoadedListener = new StyleLoadListener(this);

    // Registration happens here so the route works even before any lifecycle event. The flag keeps
    // a later onStart from adding the click listener a second time.
    if (!mapClickRegistered) {
      map.addOnMapClickListener(clickListener);
      mapClickRegistered = true;
    }

    if (navigation != null) {
      navigation.addProgressChangeListener(progressListener);
    }

    // Register the style loading listener.
    if (!styleListenerRegistered) {
      mapView.addOnDidFinishLoadingStyleListener(styleLoadedListener);
      styleListenerRegistered = true;
    }
  }

  /**
   * Add a {@link DirectionsRoute} to the view, causing it to get drawn as the primary route.
   *
   * @param directionsRoute DirectionsRoute object to get drawn on the map
   */
  public final void addRoute(DirectionsRoute directionsRoute) {
    // A single route becomes the primary route at index 0.
    List<DirectionsRoute> routes = new ArrayList<>();
    routes.add(directionsRoute);
    routeRenderer.setRoutes(routes, 0);
  }

  /**
   * Add multiple {@link DirectionsRoute} to the view
   *
   * @param directionsRoutes A list of DirectionsRoute with the primary route as the first index
   */
  public final void addRoutes(@NonNull @Size(min = 1) List<DirectionsRoute> directionsRoutes) {
    // The first route in the list is drawn as the primary route.
    routeRenderer.setRoutes(directionsRoutes, 0);
  }

  /**
   * Add multiple {@link DirectionsRoute} to the view
   * set a routeIndex to inform map View to process which to display.
   *
   * @param directionsRoutes A list of DirectionsRoute with the primary route as the first index
   * @param routeIndex       An index to determine which route is to get displayed.
   */
  public final void addRoutes(@NonNull @Size(min = 1) List<DirectionsRoute> directionsRoutes, int routeIndex) {
    routeRenderer.setRoutes(directionsRoutes, routeIndex);
  }

  /**
   * Dashed route lines are not drawn; the points are ignored.
   */
  public final void addDashLine(@NonNull @Size(min = 2) List<Point> points) {
  }

  /**
   * Trims the travelled part of the route line up to the puck's animated position.
   */
  public final void onPuckAnimUpdate(LatLng latLng) {
    // Runs only when all of these hold: trimming is enabled, the trim state is active for the
    // cached geometry, the trim layer exists, and at least 2 projected points are cached. The
    // position must also be non-null, and at least 32 ms must have passed since the last accepted
    // update.
    MapRouteLine renderer = routeRenderer;
    long currentTimeMillis;
    // Updates are throttled to at most one every 32 ms.
    if (renderer.trimEnabled && renderer.routeCache.isSnappedOn(renderer.cachedRouteGeometry)
            && renderer.activeLayer != null && renderer.lon != null && renderer.numPoints >= 2
            && latLng != null
            && (currentTimeMillis = System.currentTimeMillis()) - renderer.lastUpdateTime >= 32L) {
      // The timestamp is recorded before the snap checks, so a position that fails to snap still
      // uses up its 32 ms slot.
      renderer.lastUpdateTime = currentTimeMillis;
      double longitude = latLng.getLongitude();
      double latitude = latLng.getLatitude();
      // hasProgressIndex is set only by updateProgress, so nothing is trimmed until the first
      // progress update after the geometry changes.
      if (!(renderer.totalRouteDistance <= 0.0) && renderer.lon != null && renderer.hasInitialSnap) {
        // Project the position to normalized Web Mercator coordinates.
        double x = longitude / 360.0 + 0.5;
        double sin = Math.sin(latitude * Math.PI / 180.0);
        double y = Math.max(0.0, Math.min(1.0, 0.5 - Math.log((sin + 1.0) / (1.0 - sin)) * 0.25 / Math.PI));

        // Only search the segments around the last known progress index.
        int startIndex = Math.max(0, renderer.closestVertexIndex - 50);
        if (renderer.hasSnappedSegment) {
          // After a snap, the search never starts more than one segment before the last snapped
          // segment.
          startIndex = Math.max(startIndex, renderer.nextSegmentIndex - 1);
        }
        // endIndex is at most pointCount - 2, so index + 1 stays in range. It never passes
        // progressIndex, so the puck cannot snap ahead of navigation progress.
        int endIndex = Math.min(renderer.numPoints - 2, renderer.closestVertexIndex);
        if (startIndex <= endIndex) {
          double bestFraction = 0.0;
          int bestIndex = startIndex;
          double bestDistanceSquared = Double.MAX_VALUE;
          boolean found = false;
          for (int index = startIndex; index <= endIndex; index++) {
            double x0 = renderer.lon[index];
            double y0 = renderer.lat[index];
            double dx = renderer.lon[index + 1] - x0;
            double dy = renderer.lat[index + 1] - y0;
            double lengthSquared = dy * dy + dx * dx;
            double fraction;
            // A zero-length segment is measured from its start point.
            if (lengthSquared > 1e-30) {
              fraction = ((y - y0) * dy + (x - x0) * dx) / lengthSquared;
            } else {
              fraction = 0.0;
            }
            // Only a projection that falls inside the segment counts. A position beyond the ends
            // of every searched segment finds no match, and nothing is trimmed.
            if (!(fraction < 0.0) && !(fraction > 1.0)) {
              double clampedFraction = Math.max(0.0, Math.min(1.0, fraction));
              double offsetX = x - (clampedFraction * dx + x0);
              double offsetY = y - (clampedFraction * dy + y0);
              double distanceSquared = offsetY * offsetY + offsetX * offsetX;
              if (distanceSquared < bestDistanceSquared) {
                bestFraction = clampedFraction;
                bestIndex = index;
                bestDistanceSquared = distanceSquared;
                found = true;
              }
            }
          }

          // 30 meters in normalized Mercator units at this latitude (earth circumference in meters).
          double tolerance = 30.0 / (Math.max(0.01, Math.cos(Math.toRadians(latitude))) * 4.0075016686E07);
          // Squared distances are compared, so no square root is needed. At the equator the
          // tolerance is about 30 / 40,075,017 = 7.5e-7 units; at 60 degrees it doubles. The
          // cosine floor of 0.01 keeps the divisor non-zero near the poles.
          if (found && !(bestDistanceSquared > tolerance * tolerance)) {
            // The result is in normalized Mercator units, like cumulativeDistances. For example, a
            // segment of length 0.002 at fraction 0.25, with 0.010 before it, gives 0.0105.
            double distanceAlongRoute = renderer.seglen[bestIndex] * bestFraction
                    + renderer.cumulativeDistance[bestIndex];
            if (renderer.routeCache.advanceDistance(renderer.cachedRouteGeometry, distanceAlongRoute)) {
              renderer.nextSegmentIndex = bestIndex;
              renderer.hasSnappedSegment = true;
              // This may move the window, so windowStartDistance and windowLength must be read
              // after it.
              renderer.updateTrimSegment(bestIndex);
              double distanceInWindow = distanceAlongRoute - renderer.trimStartDist;
              double windowLength = renderer.trimLengthDist;
              float trimOffset;
              // The offset is a fraction of the windowed line, not of the whole route. For
              // example, 0.003 into a window of length 0.012 gives 0.25. A zero-length window
              // gives 0.
              if (windowLength > 0.0) {
                trimOffset = (float) Math.max(0.0, Math.min(1.0, distanceInWindow / windowLength));
              } else {
                trimOffset = 0.0F;
              }
              // A zero offset is never written here, so the layer keeps its last trim.
              if (trimOffset > 0.0F) {
                renderer.activeLayer.setProperties(PropertyFactory.lineTrimOffset(new Float[]{0.0F, trimOffset}));
              }
            }
          }
        }
      }
    }
  }

  /**
   * Hides the route lines and the maneuver arrow.
   */
  @Deprecated
  public final void removeRoute() {
    // This only hides the layers; the route data stays in the renderer.
    updateRouteVisibilityTo(false);
    arrowManager.setLayersVisible(false);
  }

  /**
   * Updates container visibility.
   *
   * @param visible true for visible, false for not visible
   */
  public final void updateRouteVisibilityTo(boolean visible) {
    routeRenderer.setRoutesVisible(visible);
    // The progress listener also keeps the visibility, so it knows whether the route is shown.
    progressListener.enabled = visible;
  }

  /**
   * Updates the arrow body line visibility
   *
   * @param visible true for visible, false for not visible
   */
  public final void updateRouteArrowVisibilityTo(boolean visible) {
    arrowManager.setLayersVisible(visible);
  }

  /**
   * Sets the listener fired when a route is selected.
   *
   * @param onRouteSelectionChangeListener route selection change listener
   */
  public final void setOnRouteSelectionChangeListener(@Nullable OnRouteSelectionChangeListener onRouteSelectionChangeListener) {
    clickListener.selectionListener = onRouteSelectionChangeListener;
  }

  /**
   * Show or hide alternative route lines on the map and update the route selection listener
   * accordingly.
   *
   * @param alternativesVisible true for alternative visible, false for not visible
   */
  public final void showAlternativeRoutes(boolean alternativesVisible) {
    clickListener.enabled = alternativesVisible;
    routeRenderer.alternativesVisible = alternativesVisible;
    routeRenderer.setAlternativesVisible(alternativesVisible);
  }

  /**
   * Show route duration symbol
   * <p>
   * Takes effect immediately.
   *
   * @param visible true for symbol visible, false for symbol not visible
   */
  public final void updateRouteDurationVisibilityTo(boolean visible) {
    routeRenderer.durationSymbolsEnabled = visible;
    // The filter shows or hides every symbol in the duration layer without removing its data. A
    // layer with this id is cast to SymbolLayer.
    for (Layer layer : routeRenderer.routeLayers) {
      if (layer.getId().equals("nbmap-navigation-route-duration-layer")) {
        ((SymbolLayer) layer).setFilter(
                visible ? Expression.literal(true) : Expression.literal(false));
      }
    }
  }

  /**
   * Set the route duration symbol's type
   *
   * @param symbolType The way to show route duration symbol.
   */
  public final void updateDurationSymbolType(int symbolType) {
    routeRenderer.durationMode = symbolType;
  }

  /**
   * Add an arrow to a recommended maneuver. Use the route geometry to build the arrow out if the
   * last and stepBeforeManeuver has more than one point.
   *
   * @param lastStepPoints     is the list of geometry points on the last step, leading up to the
   *                           maneuver
   * @param stepAfterManeuver the step with instructions of what the maneuver is
   */
  public final void addUpcomingManeuverArrowByStep(List<Point> lastStepPoints, List<Point> stepAfterManeuver) {
    // Each list needs at least two points to form a line; otherwise the arrow is hidden.
    if (stepAfterManeuver == null || stepAfterManeuver.size() < 2
            || lastStepPoints == null || lastStepPoints.size() < 2) {
      arrowManager.setLayersVisible(false);
      return;
    }
    arrowManager.setLayersVisible(true);

    // The copy is reversed so the caller's list is not changed.
    List<Point> reversedLastStepPoints = new ArrayList<>(lastStepPoints);
    Collections.reverse(reversedLastStepPoints);

    List<Point> coordinates = new ArrayList<>();
    int arrowShaftLength = 35;
    LineString beforeManeuverLineString = LineString.fromLngLats(reversedLastStepPoints);
    LineString maneuverLineString = LineString.fromLngLats(stepAfterManeuver);
    // Slicing the reversed last step keeps the final 35 m before the maneuver. The step after the
    // maneuver is cut to its first 35 m.
    beforeManeuverLineString = TurfMisc.lineSliceAlong(beforeManeuverLineString, 0, arrowShaftLength, "meters");
    maneuverLineString = TurfMisc.lineSliceAlong(maneuverLineString, 0, arrowShaftLength, "meters");
    // Reverses the sliced coordinates in place to restore travel order, so the shaft runs toward
    // the maneuver and then away from it.
    Collections.reverse(beforeManeuverLineString.coordinates());

    coordinates.addAll(beforeManeuverLineString.coordinates());
    coordinates.addAll(maneuverLineString.coordinates());

    // A non-null result means the points were rejected, so the arrow is hidden and no sources are
    // updated.
    if (NavigationArrowLayers.validateRoutePoints(coordinates) != null) {
      arrowManager.setLayersVisible(false);
      return;
    }

    Feature arrowShaft = Feature.fromGeometry(LineString.fromLngLats(coordinates));
    arrowManager.shaftSource.setGeoJson(arrowShaft);

    // The arrowhead points along the last shaft segment. Its bearing is wrapped into 0 to 360, so
    // -90 becomes 270.
    double bearingBetweenManeuverAndStepAfter = TurfMeasurement.bearing(
            coordinates.get(coordinates.size() - 2),
            coordinates.get(coordinates.size() - 1));

    Feature arrowHead = Feature.fromGeometry(coordinates.get(coordinates.size() - 1));
    arrowHead.addNumberProperty("nbmap-navigation-arrow-bearing", (float) MathUtils.wrap(bearingBetweenManeuverAndStepAfter, 0, 360));
    arrowManager.headSource.setGeoJson(arrowHead);
  }

  /**
   * Sets the progress change listener to be used with the route line.
   *
   * @param navigation used when creating the route line.
   */
  public final void addProgressChangeListener(GarvevelNav navigation) {
    // The navigation is stored, so onStart adds this listener again and onStop removes it.
    this.navigation = navigation;
    navigation.addProgressChangeListener(progressListener);
  }

  /**
   * Clears the progress change listener being used with the route line.
   *
   * @param navigation being used for progress updates
   */
  public final void removeProgressChangeListener(GarvevelNav navigation) {
    // Only removes the listener; the stored navigation is kept, so a later onStart adds the
    // listener again.
    if (navigation != null) {
      navigation.removeProgressChangeListener(progressListener);
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onStart() {
    // Mirrors the constructor's registration. onStop undoes it.
    if (!mapClickRegistered) {
      map.addOnMapClickListener(clickListener);
      mapClickRegistered = true;
    }

    if (navigation != null) {
      navigation.addProgressChangeListener(progressListener);
    }

    // Register the style loading listener.
    if (!styleListenerRegistered) {
      mapView.addOnDidFinishLoadingStyleListener(styleLoadedListener);
      styleListenerRegistered = true;
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  public void onStop() {
    if (mapClickRegistered) {
      map.removeOnMapClickListener(clickListener);
      mapClickRegistered = false;
    }

    if (navigation != null) {
      navigation.removeProgressChangeListener(progressListener);
    }

    // Unregister the style loading listener.
    if (styleListenerRegistered) {
      mapView.removeOnDidFinishLoadingStyleListener(styleLoadedListener);
      styleListenerRegistered = false;
    }
  }

  /**
   * Detaches the same listeners as onStop and clears the same flags, so a later onStart can add
   * them again.
   */
  public final void removeListenerBeforeResetStyle() {
    if (mapClickRegistered) {
      map.removeOnMapClickListener(clickListener);
      mapClickRegistered = false;
    }

    if (navigation != null) {
      navigation.removeProgressChangeListener(progressListener);
    }

    // Unregister the style loading listener.
    if (styleListenerRegistered) {
      mapView.removeOnDidFinishLoadingStyleListener(styleLoadedListener);
      styleListenerRegistered = false;
    }
  }

  /**
   * 导航的实时进度每次都更新routeRender中的动态裁剪路线，覆盖上一段已经走完的路线.
   */
  public final void updateProgress(@Nullable NavProgress navProgress) {
    MapRouteLine renderer = routeRenderer;
    // The trim state is updated on every call, even when trimming is off or the progress is null.
    renderer.routeCache.update(navProgress);
    DirectionsRoute route;
    if (renderer.trimEnabled && renderer.activeLayer != null && navProgress != null
            && (route = navProgress.route) != null && route.geometry() != null) {
      String geometry = navProgress.route.geometry();
      int precision = navProgress.route.precision();
      // The caches are rebuilt only when the geometry string or its precision changes.
      if (!geometry.equals(renderer.cachedRouteGeometry) || renderer.cachedPrecision != precision) {
        renderer.cachedRouteGeometry = geometry;
        renderer.cachedPrecision = precision;
        List<Point> routePoints = navProgress.routePoints;
        // Falls back to decoding the polyline when the progress has no usable point list.
        if (routePoints == null || routePoints.size() < 2) {
          routePoints = LineString.fromPolyline(geometry, precision).coordinates();
        }
        int size = routePoints.size();
        // With fewer than 2 points the caches are cleared and pointCount is 0, so onPuckAnimUpdate
        // does nothing.
        if (size < 2) {
          renderer.lon = null;
          renderer.lat = null;
          renderer.pointList = null;
          renderer.cumulativeDistance = null;
          renderer.seglen = null;
          renderer.totalRouteDistance = 0.0;
          renderer.numPoints = 0;
        } else {
          renderer.numPoints = size;
          renderer.pointList = new ArrayList<>(routePoints);
          renderer.lon = new double[size];
          renderer.lat = new double[size];
          renderer.cumulativeDistance = new double[size];
          // segmentLengths[i] is the segment from point i to point i + 1; cumulativeDistances[i]
          // is the distance up to point i. For example, segments of 0.001 and 0.003 give 0, 0.001
          // and 0.004, so totalLength is 0.004. All lengths are in Mercator units, not meters.
          renderer.seglen = new double[size - 1];
          renderer.cumulativeDistance[0] = 0.0;
          // Project the route points to normalized Web Mercator coordinates.
          for (int index = 0; index < size; index++) {
            Point point = routePoints.get(index);
            renderer.lon[index] = point.longitude() / 360.0 + 0.5;
            double sin = Math.sin(point.latitude() * Math.PI / 180.0);
            renderer.lat[index] = Math.max(0.0,
                    Math.min(1.0, 0.5 - Math.log((sin + 1.0) / (1.0 - sin)) * 0.25 / Math.PI));
          }
          for (int index = 1; index < size; index++) {
            double dx = renderer.lon[index] - renderer.lon[index - 1];
            double dy = renderer.lat[index] - renderer.lat[index - 1];
            double segmentLength = Math.sqrt(dy * dy + dx * dx);
            renderer.seglen[index - 1] = segmentLength;
            renderer.cumulativeDistance[index] = renderer.cumulativeDistance[index - 1] + segmentLength;
          }
          renderer.totalRouteDistance = renderer.cumulativeDistance[size - 1];
        }
        if (renderer.numPoints < 2) {
          return;
        }
        // The caches now hold this geometry, so a style reload can restore the trim from them.
        renderer.hasCachedRoute = true;
        renderer.routeReady = true;
        // The trim window restarts at the first point of the new geometry.
        renderer.trimStartIndex = 0;
        renderer.trimStartDist = 0.0;
        int windowEnd = renderer.findNextVertex(0);
        renderer.trimEndIndex = windowEnd;
        int windowStart = renderer.trimStartIndex;
        FeatureCollection collection;
        // The trim source holds only the window's points, end inclusive, so trim offsets are
        // fractions of windowLength. An empty window gives an empty source.
        if (renderer.pointList != null && windowStart < windowEnd) {
          int from = Math.max(0, windowStart);
          int to = Math.min(renderer.numPoints - 1, windowEnd);
          collection = FeatureCollection.fromFeature(
                  Feature.fromGeometry(LineString.fromLngLats(renderer.pointList.subList(from, to + 1))));
        } else {
          collection = FeatureCollection.fromFeatures(new Feature[0]);
        }
        renderer.activeSource.setGeoJson(collection);
        double startDistance = renderer.cumulativeDistance[windowStart];
        renderer.trimStartDist = startDistance;
        renderer.trimLengthDist = renderer.cumulativeDistance[windowEnd] - startDistance;
        // Resets the trim offset, clears the background and overlay sources, and drops all snap
        // and progress state. It then shows the trim layers for the new geometry.
        renderer.activeLayer.setProperties(PropertyFactory.lineTrimOffset(new Float[]{0.0F, 0.0F}));
        renderer.behindSource.setGeoJson(FeatureCollection.fromFeatures(new Feature[0]));
        renderer.aheadSource.setGeoJson(FeatureCollection.fromFeatures(new Feature[0]));
        renderer.nextSegmentIndex = 0;
        renderer.closestVertexIndex = 0;
        renderer.hasInitialSnap = false;
        renderer.hasSnappedSegment = false;
        renderer.behindLayer.setProperties(PropertyFactory.visibility("visible"));
        renderer.activeLayer.setProperties(PropertyFactory.visibility("visible"));
        renderer.aheadLayer.setProperties(PropertyFactory.visibility("visible"));
      }
      int pointCount;
      // The reported point index is clamped to a valid segment index, 0 to pointCount - 2.
      if (renderer.routeCache.isSnappedOn(renderer.cachedRouteGeometry) && (pointCount = renderer.numPoints) >= 2) {
        int index = Math.max(0, Math.min(pointCount - 2, navProgress.currentRoutePointIndex));
        // The first index after a reset is taken as is. After that, progressIndex only grows, so
        // trimming never moves back: a current 120 and a reported 118 stay at 120.
        if (!renderer.hasInitialSnap) {
          renderer.closestVertexIndex = index;
          renderer.hasInitialSnap = true;
          return;
        }
        renderer.closestVertexIndex = Math.max(renderer.closestVertexIndex, index);
      }
    }
  }

  /**
   * 用导航的实时进度更新动态裁剪路线的状态.
   */
  public final void updateTrimState(@Nullable NavProgress navProgress) {
    // Updates only the trim state. The cached geometry and the trim layers are left as they are.
    routeRenderer.routeCache.update(navProgress);
  }

  /**
   * Enable the route region trim. When enabled, the route line layers will
   * begin trimming out route regions based on the progress update.
   */
  public final void setTrimEnabled(boolean isOn) {
    if (routeRenderer != null) {
      routeRenderer.trimEnabled = isOn;
    }
  }

  /**
   * Remove the route region trim and reset the trimmed route line.
   */
  public final void clearTrimRoute() {
    if (routeRenderer != null) {
      routeRenderer.resetRouteState();
    }
  }

  /**
   * 清掉上次的航点，在添加一条新路线或者结束导航的时候，请调用这个接口
   */
  public final void cleanWayPoints() {
    if (routeRenderer == null) {
      return;
    }
    FeatureCollection emptyCollection = FeatureCollection.fromFeatures(new Feature[0]);
    // The cached collection is cleared as well, so the next updateWayPointLayer has no first or
    // last feature to carry over.
    routeRenderer.waypointCollection = emptyCollection;
    routeRenderer.waypointSource.setGeoJson(emptyCollection);
  }

  /**
   * Marks the renderer and resets the route.
   * 结束导航
   */
  public final void onNavigationViewDestroy() {
    MapRouteLine renderer = routeRenderer;
    renderer.styleLoaded = true;
    if (renderer != null) {
      renderer.resetRouteState();
    }
  }

  /**
   * 更新展示中间经过点
   *
   * @param wayPoints            航点
   * @param reachedWayPointIndex 已经经过的航点
   */
  public final void updateWayPointLayer(List<Point> wayPoints, List<Point> reachedWayPointIndex) {
    MapRouteLine renderer = routeRenderer;
    List<Feature> features = new ArrayList<>();
    // With null or empty way points, only the carried-over features are kept.
    if (wayPoints != null && wayPoints.size() != 0) {
      features = renderer.wayPointStyle.createWayPointFeatures(renderer.mapStyle, wayPoints, reachedWayPointIndex);
    }
    // Keep the first and last features of the previous collection.
    FeatureCollection previous = renderer.waypointCollection;
    // The previous first and last features wrap the new ones. For example, a previous [A, w1, B]
    // with new [w2] gives [A, w2, B]. With fewer than 2 previous features, nothing is carried
    // over.
    if (previous != null && previous.features() != null && renderer.waypointCollection.features().size() >= 2) {
      features.add(0, renderer.waypointCollection.features().get(0));
      features.add(renderer.waypointCollection.features().get(renderer.waypointCollection.features().size() - 1));
    }
    FeatureCollection collection = FeatureCollection.fromFeatures(features);
    renderer.waypointCollection = collection;
    renderer.waypointSource.setGeoJson(collection);
  }

  /**
   * 标记是否正在重新规划路线
   */
  public final void setRerouting(boolean rerouting) {
    if (progressListener != null) {
      // The flag is kept on the progress listener.
      progressListener.paused = rerouting;
    }
  }
}
