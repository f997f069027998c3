/*
 * Wraps a Retrofit directions callback. A successful response with no routes starts a new fetch,
 * using retryParams, between the first and last points of the given encoded polyline. Other
 * responses, and all failures, go to the inner callback unchanged.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.DirectionsResponse;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.geojson.utils.PolylineUtils;
import ai.garvevel.navigation.ui.NBNavigation;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the route again between the decoded polyline's endpoints when the request returns no routes.
 */
public final class RouteRetryCallback implements Callback<DirectionsResponse> {
    public final Callback<DirectionsResponse> callback;
    public final RouteRequestParams retryParams;
    public final String polyline;
    public final RouteRequestParams request;

    public RouteRetryCallback(RouteRequestParams request,
                              String polyline, RouteRequestParams retryParams,
                              Callback<DirectionsResponse> callback) {
        this.request = request;
        this.polyline = polyline;
        this.retryParams = retryParams;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> response) {
        if (!response.isSuccessful() || response.body() == null || !response.body().routes().isEmpty()) {
            callback.onResponse(call, response);
            return;
        }
        // Precision follows the original request's geometry. "polyline" decodes with 5 decimal
        // places; any other value, null included, decodes with 6.
        int precision = 6;
        if ("polyline".equals(request.geometry())) {
            precision = 5;
        }
        List<Point> points = PolylineUtils.decode(polyline, precision);
        // One decoded point, or none, cannot give both an origin and a destination, so the call
        // fails instead of retrying. A three-point polyline retries from the first point to the
        // third.
        if (points.size() >= 2) {
            NBNavigation.fetchRoute(points.get(0), points.get(points.size() - 1), retryParams, callback);
        } else {
            callback.onFailure(call, new Exception("Polyline too short"));
        }
    }

    @Override
    public void onFailure(Call<DirectionsResponse> call, Throwable t) {
        callback.onFailure(call, t);
    }
}
