/*
 * Forwards task results to the wrapped callback. A null success payload is replaced with an empty
 * GeoJSON FeatureCollection string, so receivers still get parseable JSON.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.offline.NBNavigationTaskCallback;

public final class JsonFallbackCallback implements NBNavigationTaskCallback {
    public final NBNavigationTaskCallback callback;

    public JsonFallbackCallback(NBNavigationTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object json) {
        // A result that is not a String throws ClassCastException here.
        String payload = (String) json;
        if (payload == null) {
            payload = "{\"type\":\"FeatureCollection\",\"features\":[]}";
        }
        callback.onSuccess(payload);
    }

    @Override
    public void onError(Throwable throwable) {
        callback.onError(throwable);
    }
}
