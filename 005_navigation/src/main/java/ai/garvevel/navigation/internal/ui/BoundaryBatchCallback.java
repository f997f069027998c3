/*
 * Handles one step of a sequential boundary fetch. Each success appends the returned
 * OfflineRegionBoundary to the shared boundaries list. It then asks NBNavigation to continue at
 * index + 1, passing the same region ids, flag, list and final callback. An error is handed to the
 * final callback, and this callback requests no further index.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.offline.NBNavigationTaskCallback;
import ai.garvevel.navigation.core.offline.OfflineNavigationSdk;
import ai.garvevel.navigation.core.offline.region.OfflineRegionBoundary;
import ai.garvevel.navigation.ui.NBNavigation;

import java.util.List;

/**
 * boundary batch callback
 */
public final class BoundaryBatchCallback implements NBNavigationTaskCallback {

  public final OfflineNavigationSdk sdk;
  public final long[] regionIds;
  public final int index;
  public final boolean includeAll;
  /**
   * The same list instance is passed along the whole chain, so every step appends to it.
   */
  public final List boundaries;
  public final NBNavigationTaskCallback callback;

  public BoundaryBatchCallback(OfflineNavigationSdk sdk, long[] regionIds, int index,
      boolean includeAll, List boundaries, NBNavigationTaskCallback callback) {
    this.sdk = sdk;
    this.regionIds = regionIds;
    this.index = index;
    this.includeAll = includeAll;
    this.boundaries = boundaries;
    this.callback = callback;
  }

  @Override
  public void onSuccess(Object result) {
    OfflineRegionBoundary boundary = (OfflineRegionBoundary) result;
    boundaries.add(boundary);
    NBNavigation.getOfflineRegionBoundaryBatchInternal(sdk, regionIds, index + 1, includeAll,
        boundaries, callback);
  }


  @Override
  public void onError(Throwable t) {
    callback.onError(t);
  }

}
