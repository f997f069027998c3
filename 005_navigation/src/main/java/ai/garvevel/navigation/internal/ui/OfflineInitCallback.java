/*
 * Sends the outcome of offline engine initialization to NBNavigation's success or failure
 * completion method. Each call carries the SDK and the maximum tile pack size given at
 * construction. The success result object is ignored, and on failure only the throwable is added.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.offline.NBNavigationTaskCallback;
import ai.garvevel.navigation.core.offline.OfflineNavigationSdk;
import ai.garvevel.navigation.ui.NBNavigation;

public final class OfflineInitCallback implements NBNavigationTaskCallback {
    public final OfflineNavigationSdk offlineNavigationSdk;
    /**
     * Passed unchanged to both completion paths.
     */
    public final long maxTilePackSizeBytes;

    public OfflineInitCallback(OfflineNavigationSdk offlineNavigationSdk, long maxTilePackSizeBytes) {
        this.offlineNavigationSdk = offlineNavigationSdk;
        this.maxTilePackSizeBytes = maxTilePackSizeBytes;
    }

    @Override
    public void onSuccess(Object result) {
        NBNavigation.completeOfflineInitializationSuccess(offlineNavigationSdk, maxTilePackSizeBytes);
    }

    @Override
    public void onError(Throwable throwable) {
        NBNavigation.completeOfflineInitializationFailure(offlineNavigationSdk, maxTilePackSizeBytes, throwable);
    }
}
