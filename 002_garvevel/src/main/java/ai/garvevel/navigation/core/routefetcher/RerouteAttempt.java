/*
 * Runs one reroute by trying route sources in list order until one yields routes. Each source is
 * started by attemptFrom, which dispatches to an online or offline attempt and arms a timeout on
 * the shared handler. Any failure appends to errors and calls attemptFrom with the next index. The
 * first success goes through deliverRoutes. Once every source has failed, a combined error is
 * reported to the fetcher. The finished flag allows exactly one terminal outcome, and the
 * cancelled flag stops any further step from starting.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.kits.core.NBService;
import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.offline.OfflineNavigationEngine;
import ai.garvevel.navigation.core.offline.OfflineNavigationSdk;
import ai.garvevel.navigation.core.offline.OfflineRerouteCallOptions;
import ai.garvevel.navigation.core.offline.RouteSource;
import ai.garvevel.navigation.core.offline.RoutingConfig;
import ai.garvevel.navigation.internal.core.RerouteLocations;

import android.location.Location;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RerouteAttempt {
    public final SimpleRouteFetcher fetcher;
    /**
     * Also stored on the fetcher as rerouteCancelFlag; it is compared by identity, so a finishing
     * attempt clears only its own flag, not one set by a newer reroute.
     */
    public final AtomicBoolean cancelled;
    public final AtomicBoolean finished;
    /**
     * Holds RouteSource values; their order is the fallback order, and an index into this list
     * identifies each attempt.
     */
    public final ArrayList sources;
    /**
     * Collects the Throwable of each failed source in order, so that the final error can combine
     * them.
     */
    public final ArrayList errors;
    public final RoutingConfig routingConfig;
    public final Handler handler;
    public final RouteRequestParams requestParams;
    public final Location origin;
    public final NavProgress progress;
    /**
     * Wall-clock start in milliseconds; durations are truncated to whole seconds, so 2,900 ms is
     * saved as 2.
     */
    public final long startTimeMs;

    public RerouteAttempt(
            SimpleRouteFetcher fetcher,
            AtomicBoolean cancelled,
            AtomicBoolean finished,
            ArrayList sources,
            ArrayList errors,
            RoutingConfig routingConfig,
            Handler handler,
            RouteRequestParams requestParams,
            Location origin,
            NavProgress progress,
            long startTimeMs) {
        this.fetcher = fetcher;
        this.cancelled = cancelled;
        this.finished = finished;
        this.sources = sources;
        this.errors = errors;
        this.routingConfig = routingConfig;
        this.handler = handler;
        this.requestParams = requestParams;
        this.origin = origin;
        this.progress = progress;
        this.startTimeMs = startTimeMs;
    }

    public final void attemptFrom(int index) {
        if (finished.get() || cancelled.get()) {
            return;
        }
        // Past the last source means every source failed, or the list was empty, which reports a
        // combined error at once.
        if (index >= sources.size()) {
            Throwable throwable = SimpleRouteFetcher.combineErrors(errors);
            if (cancelled.get()) {
                return;
            }
            // Only the first path to set finished reports; a concurrent success or exhaustion call
            // returns here.
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            SimpleRouteFetcher.saveRouteRetrievalDuration(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTimeMs));
            // Resets the fetcher's reroute state under its monitor, the same lock deliverRoutes
            // uses, so the two never interleave.
            synchronized (this.fetcher) {
                this.fetcher.rerouting = false;
                this.fetcher.rerouteStartedAt = 0L;
                this.fetcher.lastRerouteLocation = null;
                if (this.fetcher.rerouteCancelFlag == cancelled) {
                    this.fetcher.rerouteCancelFlag = null;
                }
            }
            this.fetcher.onReroutingError(throwable);
            return;
        }
        RouteSource source = (RouteSource) sources.get(index);
        if (source == RouteSource.Online) {
            startOnlineAttempt(index, 0);
        } else {
            startOfflineAttempt(index);
        }
    }

    /**
     * retryIndex counts tries of the same online source; each try gets its own timedOut flag and
     * timeout runnable, so an old try's timeout cannot act on a new one.
     */
    public final void startOnlineAttempt(int routeIndex, int retryIndex) {
        if (finished.get() || cancelled.get()) {
            return;
        }
        long timeoutMs = routingConfig.getOnlineTimeoutMs();
        AtomicBoolean timedOut = new AtomicBoolean(false);
        final Runnable timeoutRunnable = () -> onOnlineTimeout(timedOut, finished, timeoutMs, retryIndex, routingConfig, routeIndex);
        handler.postDelayed(timeoutRunnable, timeoutMs);
        NBNavigationService.Builder builder = NBNavigationService.builder(requestParams);
        String requestId = UUID.randomUUID().toString();
        // The fetcher keeps the id of the newest online request, so each retry replaces it.
        fetcher.rerouteRequestId = requestId;
        ((NavigationServiceBuilder) builder).requestId = requestId;
        NBService service = builder.build();
        RerouteCallback callback = new RerouteCallback(this, timedOut, timeoutRunnable, retryIndex, routeIndex);
        service.getCall().enqueue(callback);
    }

    public final void startOfflineAttempt(int routeIndex) {
        if (finished.get() || cancelled.get()) {
            return;
        }
        final OfflineNavigationSdk sdk = RoutingStrategyRegistry.offlineNavigationSdk;
        // An OfflineNavigationEngine must have reached DATA_LOADED; any other OfflineNavigationSdk
        // implementation is used as it is.
        if (sdk == null || (sdk instanceof OfflineNavigationEngine && ((OfflineNavigationEngine) sdk).getState() != OfflineNavigationEngine.EngineState.DATA_LOADED)) {
            recordFailure(routeIndex, new IllegalStateException("Offline reroute source unavailable."));
            return;
        }
        // Offline rerouting works from the current route, so without one this source fails and the
        // next is tried.
        if (fetcher.route == null) {
            recordFailure(routeIndex, new IllegalStateException("Offline reroute requires currentNavigationRoute; start navigation with a route first."));
            return;
        }
        long timeoutMs = routingConfig.getOfflineTimeoutMs();
        AtomicBoolean timedOut = new AtomicBoolean(false);
        // If it fires first, it cancels the offline request and fails over; an error thrown while
        // cancelling is attached as suppressed instead of replacing the timeout.
        final Runnable timeoutRunnable = () -> {
            if (!timedOut.compareAndSet(false, true) || finished.get()) {
                return;
            }
            Throwable throwable = new TimeoutException("Offline reroute timed out after " + timeoutMs + " ms");
            try {
                sdk.cancelReroute();
            } catch (Throwable cancelError) {
                throwable.addSuppressed(cancelError);
            }
            recordFailure(routeIndex, throwable);
        };
        handler.postDelayed(timeoutRunnable, timeoutMs);
        // Start from the current route point when the progress provides one
        Location startLocation;
        List<Point> routePoints;
        int currentRoutePointIndex;
        Point point;
        // The route point is used only when the progress has a non-empty point list, an in-range
        // index and a non-null point there; otherwise the raw origin is used.
        if (progress != null && (routePoints = progress.routePoints) != null && !routePoints.isEmpty()
                && (currentRoutePointIndex = progress.currentRoutePointIndex) >= 0
                && currentRoutePointIndex < progress.routePoints.size()
                && (point = progress.routePoints.get(currentRoutePointIndex)) != null) {
            // Copying origin keeps its other Location fields and swaps only latitude and
            // longitude.
            startLocation = new Location(origin);
            startLocation.setLatitude(point.latitude());
            startLocation.setLongitude(point.longitude());
        } else {
            startLocation = origin;
        }
        Location effectiveStart = RerouteLocations.chooseRerouteLocation(origin, startLocation, progress == null ? null : progress.lastLocation);
        sdk.reroute(
                fetcher.route,
                requestParams,
                effectiveStart,
                progress,
                new OfflineRerouteCallback(this, timedOut, timeoutRunnable, routeIndex),
                OfflineRerouteCallOptions.DEFAULT);
    }

    /**
     * A null throwable adds nothing to errors but still advances to the next source.
     */
    public final void recordFailure(int routeIndex, Throwable throwable) {
        if (throwable != null) {
            errors.add(throwable);
        }
        attemptFrom(routeIndex + 1);
    }

    /**
     * Cancellation or an earlier terminal outcome drops these routes silently.
     */
    public final void deliverRoutes(List<DirectionsRoute> routes, RouteSource source) {
        if (cancelled.get() || !finished.compareAndSet(false, true)) {
            return;
        }
        SimpleRouteFetcher.saveRouteRetrievalDuration(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTimeMs));
        synchronized (fetcher) {
            fetcher.requestParams = requestParams;
            // The first route becomes the fetcher's active route; the full list still goes to
            // receiveReroutingResponse.
            fetcher.route = routes.get(0);
            fetcher.rerouting = false;
            if (fetcher.rerouteCancelFlag == cancelled) {
                fetcher.rerouteCancelFlag = null;
            }
        }
        RoutingStrategyRegistry.recordSuccessSource(source);
        fetcher.receiveReroutingResponse(routes);
    }

    /**
     * With onlineRetryCount 2, tries 0, 1 and 2 may each time out before this source is recorded
     * as failed; the TimeoutException is kept only for that last try.
     */
    public final void onOnlineTimeout(
            AtomicBoolean timedOut,
            AtomicBoolean finished,
            long timeoutMs,
            int retryIndex,
            RoutingConfig routingConfig,
            int routeIndex) {
        if (!timedOut.compareAndSet(false, true) || finished.get()) {
            return;
        }
        Throwable throwable = new TimeoutException("Online reroute timed out after " + timeoutMs + " ms");
        if (retryIndex < routingConfig.getOnlineRetryCount()) {
            startOnlineAttempt(routeIndex, retryIndex + 1);
            return;
        }
        recordFailure(routeIndex, throwable);
    }
}
