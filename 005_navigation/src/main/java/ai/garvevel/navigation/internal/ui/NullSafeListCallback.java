/*
 * Forwards task results to the wrapped callback and turns a null success result into an empty
 * list; errors pass through unchanged.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.offline.NBNavigationTaskCallback;

import java.util.Collections;
import java.util.List;

public final class NullSafeListCallback implements NBNavigationTaskCallback {
    public final NBNavigationTaskCallback callback;

    public NullSafeListCallback(NBNavigationTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object result) {
        List list = (List) result;
        // Collections.EMPTY_LIST is immutable, so a receiver must not add to the list it gets for
        // a null result.
        List safe = list == null ? Collections.EMPTY_LIST : list;
        callback.onSuccess(safe);
    }

    @Override
    public void onError(Throwable throwable) {
        callback.onError(throwable);
    }
}
