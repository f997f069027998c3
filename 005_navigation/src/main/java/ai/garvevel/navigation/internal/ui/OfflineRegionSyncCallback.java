/*
 * Chains a region list sync after offline initialization. On success it reads the current offline
 * SDK from NBNavigation and starts an asynchronous sync in the given mode, which reports to the
 * wrapped callback. Initialization errors, and a missing SDK after success, reach the callback
 * through NBNavigation's main-thread error dispatch.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.offline.NBNavigationTaskCallback;
import ai.garvevel.navigation.core.offline.OfflineNavigationAsync;
import ai.garvevel.navigation.core.offline.OfflineNavigationSdk;
import ai.garvevel.navigation.core.offline.region.RegionListSyncMode;
import ai.garvevel.navigation.ui.NBNavigation;

public final class OfflineRegionSyncCallback implements NBNavigationTaskCallback {
    public final NBNavigationTaskCallback callback;
    public final RegionListSyncMode syncMode;

    public OfflineRegionSyncCallback(RegionListSyncMode syncMode, NBNavigationTaskCallback callback) {
        this.callback = callback;
        this.syncMode = syncMode;
    }

    @Override
    public void onSuccess(Object result) {
        OfflineNavigationSdk sdk = NBNavigation.getOfflineNavigationSdk();
        // The SDK is read when this callback runs, not captured earlier, so a null here is
        // reported as an IllegalStateException and no sync starts.
        if (sdk == null) {
            NBNavigation.dispatchOfflineApiErrorOnMain(callback,
                new IllegalStateException("Offline engine unavailable after successful initialization."));
            return;
        }
        OfflineNavigationAsync.syncRegionList(sdk, syncMode, callback);
    }

    @Override
    public void onError(Throwable throwable) {
        NBNavigation.dispatchOfflineApiErrorOnMain(callback, throwable);
    }
}
