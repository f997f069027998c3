/*
 * Runnable that republishes a list of feature collections as the route source on a holder's state.
 * It returns early if its owner was cancelled or the state's styleLoaded flag is set. The
 * collections are flattened in reverse list order, so the last collection's features come first in
 * the combined collection. Duration symbols are refreshed after the source is updated.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.FeatureCollection;

import java.util.ArrayList;

public final class RouteFeaturesRefresher implements Runnable {

  public final PrimaryRouteSortThread owner;
  public final NavigationStateHolder target;
  public final ArrayList<FeatureCollection> features;

  public RouteFeaturesRefresher(PrimaryRouteSortThread owner, NavigationStateHolder target, ArrayList<FeatureCollection> features) {
    this.owner = owner;
    this.target = target;
    this.features = features;
  }

  @Override
  public void run() {
    if (owner.cancelled.get()) return;
    NavigationStateHolder callback = target;
    ArrayList<FeatureCollection> features = this.features;
    if (callback.state.styleLoaded) return;
    ArrayList<Feature> reverseFeature = new ArrayList<>();
    for (int i = features.size() - 1; i >= 0; i--) {
      FeatureCollection fc = features.get(i);
      if (fc.features() != null) reverseFeature.addAll(fc.features());
    }
    callback.state.routeCollection = FeatureCollection.fromFeatures(reverseFeature);
    callback.state.routeSource.setGeoJson(callback.state.routeCollection);

    callback.state.updateDurationSymbols();
  }
}
