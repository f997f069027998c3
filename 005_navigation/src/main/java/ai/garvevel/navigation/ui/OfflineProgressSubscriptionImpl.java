package ai.garvevel.navigation.ui;

import ai.garvevel.navigation.core.offline.OfflineProgressListener;

import androidx.annotation.NonNull;

/**
 * Handle returned by NBNavigation.observeOfflineProgress. Cancelling removes the listener; the
 * observer itself keeps running for any other listeners.
 */
final class OfflineProgressSubscriptionImpl implements NBNavigation.OfflineProgressSubscription {
    private final OfflineProgressListener listener;

    OfflineProgressSubscriptionImpl(@NonNull OfflineProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void cancel() {
        NBNavigation.removeOfflineProgressListener(listener);
    }
}
