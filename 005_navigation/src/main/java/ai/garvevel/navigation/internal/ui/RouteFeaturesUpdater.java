/*
 * Runnable that applies the feature collections produced by a RouteFeatureThread to the route
 * controller. It merges them into the controller's metadata and properties, rebuilds the route
 * source and rebuilds the primary route's waypoint markers. It then reapplies duration symbols,
 * alternative visibility, the primary index and route visibility. It returns early when the holder
 * is cancelled, the style flag is set, there are no routes, or the callback's index differs from
 * the controller's route version.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.FeatureCollection;
import ai.garvevel.kits.geojson.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class RouteFeaturesUpdater implements Runnable {

  public final RouteFeatureThread holder;

  public RouteFeaturesUpdater(RouteFeatureThread holder) {
    this.holder = holder;
  }

  @Override
  public void run() {
    if (holder.cancelled.get()) return;
    RouteIndexHolder callback = holder.callback;
    ArrayList<FeatureCollection> features = holder.featureCollections;
    HashMap properties = holder.routeByLine;
    if (callback.controller.styleLoaded
      || callback.controller.routes.isEmpty()
      || callback.index != callback.controller.routeVersion) return;
    // Metadata is appended rather than replaced, and putAll overwrites any existing properties
    // that share a key.
    callback.controller.routeMetadata.addAll(features);
    callback.controller.routeProperties.putAll(properties);
    // Rebuild the route source with the collections in reverse order.
    ArrayList<Feature> routeFeatures = new ArrayList<>();
    for (int i = features.size() - 1; i >= 0; i--) {
      List<Feature> collectionFeatures = features.get(i).features();
      if (collectionFeatures != null) routeFeatures.addAll(collectionFeatures);
    }
    callback.controller.routeCollection = FeatureCollection.fromFeatures(routeFeatures);
    callback.controller.routeSource.setGeoJson(callback.controller.routeCollection);
    //update symbol
    if (!callback.controller.routes.isEmpty()
      && callback.controller.primaryRouteIndex < callback.controller.routes.size()) {
      DirectionsRoute route =
        callback.controller.routes.get(callback.controller.primaryRouteIndex);
      ArrayList<Feature> wpFeatures = new ArrayList<>();
      if (route != null && route.legs() != null && route.legs().size() != 0) {
        // The origin marker comes from the first maneuver of the first leg and is tagged
        // originMarker.
        RouteLeg firstStep = route.legs().get(0);
        if (firstStep.steps() != null && firstStep.steps().size() > 0) {
          Feature feature =
            Feature.fromGeometry(Point.fromLngLat(
              firstStep.steps().get(0).maneuver().location().longitude(),
              firstStep.steps().get(0).maneuver().location().latitude()
            ));
          feature.addStringProperty(
            "wayPoint-num", "originMarker"
          );
          wpFeatures.add(feature);
        }
        ArrayList<Point> wpLL = new ArrayList<>();
        // Intermediate waypoints are the first maneuver of each leg after the first, skipping null
        // or empty legs, so N legs give at most N-1 points.
        for (int i = 1; i < route.legs().size(); i++) {
          if (
            route.legs().get(i) == null
              || route.legs().get(i).steps() == null
              || route.legs().get(i).steps().size() == 0
          ) continue;
          wpLL.add(route.legs().get(i).steps().get(0).maneuver().location());
        }
        ArrayList<Point> wpBuffer = new ArrayList<>();
        ArrayList<Feature> wps = new ArrayList<>();
        // The style helper runs only when there is at least one intermediate point; otherwise wps
        // stays empty.
        if (wpLL.size() != 0)
          wps = (ArrayList<Feature>) callback.controller.wayPointStyle.createWayPointFeatures(callback.controller.mapStyle, wpLL, wpBuffer);
        wpFeatures.addAll(wps);

        // The destination marker is the last maneuver of the last leg. Example: a route with three
        // full legs yields an origin, two intermediate features and a destination.
        RouteLeg last = route.legs().get(route.legs().size() - 1);
        if (last != null && last.steps() != null && last.steps().size() > 0) {
          Feature wpDes =
            Feature.fromGeometry(Point.fromLngLat(
              last.steps().get(last.steps().size() - 1).maneuver().location().longitude(),
              last.steps().get(last.steps().size() - 1).maneuver().location().latitude()
            ));
          wpDes.addStringProperty(
            "wayPoint-num", "destinationMarker"
          );
          wpFeatures.add(wpDes);
        }
        callback.controller.waypointCollection = FeatureCollection.fromFeatures(wpFeatures);
      } else {
        // A route without legs publishes an empty waypoint collection, which clears the markers.
        callback.controller.waypointCollection = FeatureCollection.fromFeatures(wpFeatures);
      }
      callback.controller.waypointSource.setGeoJson(callback.controller.waypointCollection);
    }
    callback.controller.updateDurationSymbols();
    // Calls each setter with the controller's current value so their effects run again against the
    // rebuilt sources.
    callback.controller.setAlternativesVisible(
      callback.controller.alternativesVisible
    );
    callback.controller.setPrimaryRouteIndex(callback.controller.primaryRouteIndex);
    callback.controller.setRoutesVisible(callback.controller.routesVisible);
  }
}
