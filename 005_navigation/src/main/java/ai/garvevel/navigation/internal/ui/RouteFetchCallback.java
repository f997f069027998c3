/*
 * Wraps a Retrofit directions callback. A successful response with an empty route list starts a
 * new fetch with the same origin, destination and parameters, and that fetch is handed the inner
 * callback. Any other response, including HTTP errors and null bodies, goes straight to the inner
 * callback, as does every failure.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.DirectionsResponse;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.ui.NBNavigation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback wrapper that fetches the route again when the response contains no routes.
 */
public final class RouteFetchCallback implements Callback<DirectionsResponse> {
    public final Callback<DirectionsResponse> callback;
    public final Point origin;
    public final Point destination;
    public final RouteRequestParams params;

    public RouteFetchCallback(final Point origin, final Point destination,
                               final RouteRequestParams params,
                               final Callback<DirectionsResponse> callback) {
        this.callback = callback;
        this.origin = origin;
        this.destination = destination;
        this.params = params;
    }

    @Override
    public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> response) {
        if (response.isSuccessful() && response.body() != null && response.body().routes().isEmpty()) {
            // The empty response is not delivered; the inner callback hears only from the new
            // fetch.
            NBNavigation.fetchRoute(origin, destination, params, callback);
        } else {
            callback.onResponse(call, response);
        }
    }

    @Override
    public void onFailure(Call<DirectionsResponse> call, Throwable t) {
        callback.onFailure(call,t);
    }
}
