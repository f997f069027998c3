/*
 * Receives the reply to one online reroute request belonging to a RerouteAttempt. The completed
 * flag is shared with the timeout task so that only the first of response, failure or timeout
 * acts. The session's finished flag drops replies that arrive after the session has ended. A
 * usable reply is filtered to its non-null routes and delivered as Online. An unusable reply, an
 * error status or a transport failure starts the next attempt for the same requestIndex until
 * routingConfig.getOnlineRetryCount() is reached, and then the failure is recorded on the session.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.kits.directions.models.DirectionsResponse;
import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.navigation.core.offline.RouteSource;
import ai.garvevel.navigation.internal.core.RouteListExtractor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class RerouteCallback implements Callback {
    /**
     * Shared with the timeout task. Whichever side first switches it from false to true owns the
     * outcome of this attempt.
     */
    public final AtomicBoolean completed;
    public final Runnable timeoutTask;
    public final int attempt;
    public final int requestIndex;
    public final RerouteAttempt session;

    public RerouteCallback(
            RerouteAttempt session,
            AtomicBoolean completed,
            Runnable timeoutTask,
            int attempt,
            int requestIndex
    ) {
        this.session = session;
        this.completed = completed;
        this.timeoutTask = timeoutTask;
        this.attempt = attempt;
        this.requestIndex = requestIndex;
    }

    @Override
    public final void onResponse(Call call, Response response) {
        // compareAndSet runs before the finished check. So a reply that arrives after the session
        // ended still marks this attempt completed and then returns without acting.
        if (!completed.compareAndSet(false, true) || session.finished.get()) {
            return;
        }
        // Once this callback owns the attempt, the pending timeout is removed from the session's
        // handler so it does not also run for this attempt.
        session.handler.removeCallbacks(timeoutTask);

        if (response.code() >= 200 && response.code() < 300) {
            DirectionsResponse body = (DirectionsResponse) response.body();
            RouteRequestParams requestParams = session.requestParams;
            List onlineRoutes = null;
            // Routes are extracted only when the fetcher accepts the body and the session has
            // request params. Otherwise onlineRoutes stays null and the reply is treated as
            // unusable.
            if (session.fetcher.isValidRoute(body) && requestParams != null) {
                List<DirectionsRoute> routes = RouteListExtractor.INSTANCE.extractRoutes(body, requestParams, true);
                if (!routes.isEmpty()) {
                    // Null entries are dropped. If every extracted route was null, the result
                    // becomes null and the reply takes the retry path.
                    List<DirectionsRoute> nonNull = new ArrayList<>(routes.size());
                    for (DirectionsRoute route : routes) {
                        if (route != null) {
                            nonNull.add(route);
                        }
                    }
                    onlineRoutes = nonNull.isEmpty() ? null : nonNull;
                }
            }

            if (onlineRoutes != null && !onlineRoutes.isEmpty()) {
                session.deliverRoutes(onlineRoutes, RouteSource.Online);
                return;
            }

            IllegalStateException error = new IllegalStateException("Online reroute returned no valid route.");
            // Retry online until the configured attempt limit is reached.
            if (attempt < session.routingConfig.getOnlineRetryCount()) {
                // For example, with onlineRetryCount 2, attempt 1 starts attempt 2, while attempt 2
                // records the failure instead.
                session.startOnlineAttempt(requestIndex, attempt + 1);
            } else {
                session.recordFailure(requestIndex, error);
            }
            return;
        }
        // Non-2xx statuses follow the same retry rule, with the status code and message carried in
        // the recorded error.
        IllegalStateException error = new IllegalStateException("Online reroute failed with code:" + response.code() + " message:" + response.message());
        if (attempt < session.routingConfig.getOnlineRetryCount()) {
            session.startOnlineAttempt(requestIndex, attempt + 1);
        } else {
            session.recordFailure(requestIndex, error);
        }
    }

    @Override
    public final void onFailure(Call call, Throwable t) {
        if (!completed.compareAndSet(false, true) || session.finished.get()) {
            return;
        }
        session.handler.removeCallbacks(timeoutTask);
        // Transport failures also retry. On the last attempt the original Throwable is recorded
        // rather than a wrapping exception.
        if (attempt < session.routingConfig.getOnlineRetryCount()) {
            session.startOnlineAttempt(requestIndex, attempt + 1);
        } else {
            session.recordFailure(requestIndex, t);
        }
    }
}
