/*
 * Wraps a Retrofit callback to time an online route request and post-process successful replies
 * before passing them on. The elapsed time is saved through RouteFetcher on every outcome. A 2xx
 * reply with at least one route is rewritten by RequestParamsWrapper with offline set to false,
 * recorded as an Online success, and delivered as a new success response with the original status
 * code. Every other reply or failure reaches the delegate unchanged.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.kits.directions.models.DirectionsResponse;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.navigation.core.offline.RouteSource;

import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class TimedRouteCallback implements Callback {
    public final long startTimeMillis;
    public final Callback delegate;
    public final RouteRequestParams params;

    public TimedRouteCallback(long startTimeMillis, Callback delegate, RouteRequestParams params) {
        this.startTimeMillis = startTimeMillis;
        this.delegate = delegate;
        this.params = params;
    }

    @Override
    public final void onResponse(Call call, Response response) {
        // toMillis on a millisecond value returns it unchanged, so the duration is saved in
        // milliseconds. For example, a start of 1000 and a current time of 1450 saves 450.
        RouteFetcher.saveRouteRetrievalDuration(
                TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - this.startTimeMillis)
        );
        if (response.code() >= 200 && response.code() < 300) {
            Callback callback = this.delegate;
            RouteRequestParams params = this.params;
            DirectionsResponse response1 = (DirectionsResponse) response.body();
            // A missing body or an empty route list skips the wrapping and the Online record, and
            // the original response is passed on as is.
            if (response1 != null && !response1.routes().isEmpty()) {
                RequestParamsWrapper requestParamsWrapper = new RequestParamsWrapper();
                requestParamsWrapper.offline = false;
                DirectionsResponse directionsResponse = requestParamsWrapper.wrapRequestParams(response1, params);
                RoutingStrategyRegistry.recordSuccessSource(RouteSource.Online);
                callback.onResponse(call, Response.success(response.code(), directionsResponse));
                return;
            }
            callback.onResponse(call, response);
        } else {
            this.delegate.onResponse(call, response);
        }
    }

    @Override
    public final void onFailure(Call call, Throwable throwable) {
        RouteFetcher.saveRouteRetrievalDuration(
                TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - this.startTimeMillis)
        );
        // The duration is recorded before the failure is forwarded, matching onResponse.
        delegate.onFailure(call, throwable);
    }
}
