/*
 * Handles the reply to a route request made by SimpleRouteFetcher. It saves how long the request
 * took, hands a 2xx body to the fetcher's processRoute along with the routing callback, and turns
 * every other outcome into an onRoutingError call. The fetcher and callback are fixed at
 * construction and shared by both paths.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.kits.directions.models.DirectionsResponse;

import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class RouteRetrievalCallback implements Callback {

    public final long startTimeMillis;
    public final GarvevelRoutingCallback callback;
    public final SimpleRouteFetcher fetcher;

    public RouteRetrievalCallback(SimpleRouteFetcher fetcher, long startTimeMillis, GarvevelRoutingCallback callback) {
        this.fetcher = fetcher;
        this.startTimeMillis = startTimeMillis;
        this.callback = callback;
    }

    @Override
    public final void onResponse(Call call, Response response) {
        // Elapsed milliseconds are converted to whole seconds, truncating, and cast to int. For
        // example, 2500 ms saves 2.
        SimpleRouteFetcher.saveRouteRetrievalDuration(
                (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTimeMillis));
        if (response.code() >= 200 && response.code() < 300) {
            if (response.body() != null) {
                fetcher.processRoute((DirectionsResponse) response.body(), callback);
            } else {
                // A 2xx reply without a body still counts as an error, and the message then ends
                // with body:null.
                callback.onRoutingError(new Exception("Request failed with code:"+response.code()+" message:"+response.message()+" body:"+response.body()));
            }
        } else {
            try {
                // The error body is read and discarded.
                ResponseBody errorResponse = response.errorBody();
                if (errorResponse != null) {
                    errorResponse.string();
                }
            } catch (Exception e) {
            }

            // The message is built from the status code and message. The error body's text is not
            // included.
            callback.onRoutingError(new Exception("Request failed with code:"+response.code()+" message:"+response.message()+" body:"+response.body()));
        }
    }

    @Override
    public final void onFailure(Call call, Throwable throwable) {
        SimpleRouteFetcher.saveRouteRetrievalDuration(
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTimeMillis));
        // Failures reach the routing callback only when one was supplied.
        if (callback != null) {
            callback.onRoutingError(throwable);
        }
    }
}
