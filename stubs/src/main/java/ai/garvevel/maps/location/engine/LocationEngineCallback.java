// Stand-in for the map SDK's location engine callback (outside SDK, not available here).
package ai.garvevel.maps.location.engine;

public interface LocationEngineCallback<T> {
    void onSuccess(T result);

    void onFailure(Exception exception);
}
