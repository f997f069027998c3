/*
 * Bridges a region-listing task to the boundary lookup. On success the result is treated as a List
 * of regions and handed, with includeAll and the outer callback, to
 * NBNavigation.getInstalledMapTileRegionBoundary. On error the throwable goes straight to the
 * outer callback.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.offline.NBNavigationTaskCallback;
import ai.garvevel.navigation.ui.NBNavigation;

import java.util.List;

/**
 * boundary callback
 */
public final class BoundaryCallback implements NBNavigationTaskCallback {

  public final boolean includeAll;
  public final NBNavigationTaskCallback callback;

  public BoundaryCallback(boolean includeAll, NBNavigationTaskCallback callback) {
    this.includeAll = includeAll;
    this.callback = callback;
  }

  @Override
  public void onSuccess(Object result) {
    final List regions = (List) result;
    NBNavigation.getInstalledMapTileRegionBoundary(regions, includeAll, callback);
  }

  @Override
  public void onError(Throwable t) {
    callback.onError(t);
  }

}
