/*
 * Handles the result of one offline reroute request for a RerouteAttempt. Success and error both
 * go through a shared "handled" flag, so only one of this callback and the paired timeout runnable
 * acts. A winning result cancels the pending timeout on the owner's handler. It then either hands
 * non-null routes to the owner or records a failure, which moves the owner on to the next source.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.offline.RouteSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class OfflineRerouteCallback implements GarvevelReroutingCallback {
    /**
     * The same flag instance is captured by the timeout runnable, so whichever of timeout, success
     * or error sets it first is the only one that proceeds.
     */
    public final AtomicBoolean handled;
    public final Runnable timeoutRunnable;
    /**
     * Position of this attempt in the owner's source list; a failure resumes from routeIndex + 1.
     */
    public final int routeIndex;
    public final RerouteAttempt owner;

    public OfflineRerouteCallback(
            RerouteAttempt owner,
            AtomicBoolean handled,
            Runnable timeoutRunnable,
            int routeIndex) {
        this.owner = owner;
        this.handled = handled;
        this.timeoutRunnable = timeoutRunnable;
        this.routeIndex = routeIndex;
    }

    @Override
    public final void onRerouteReady(List<DirectionsRoute> routes) {
        // Ignores late or repeated results, and results that arrive after another source already
        // ended the attempt.
        if (!handled.compareAndSet(false, true) || owner.finished.get()) {
            return;
        }
        owner.handler.removeCallbacks(timeoutRunnable);
        if (routes == null || routes.isEmpty()) {
            owner.recordFailure(routeIndex, new IllegalStateException("Offline reroute returned empty routes."));
            return;
        }
        // Keep only the non-null routes
        ArrayList<DirectionsRoute> copy = null;
        // Null entries are dropped, so [r1, null, r2] becomes [r1, r2]; a list holding only nulls
        // is treated like an empty one and counts as a failure.
        ArrayList<DirectionsRoute> nonNullRoutes = new ArrayList<>(routes.size());
        for (DirectionsRoute route : routes) {
            if (route != null) {
                nonNullRoutes.add(route);
            }
        }
        if (!nonNullRoutes.isEmpty()) {
            copy = nonNullRoutes;
        }
        if (copy == null || copy.isEmpty()) {
            owner.recordFailure(routeIndex, new IllegalStateException("Offline reroute returned empty routes."));
            return;
        }
        // The owner then makes the first remaining route the current one, so route order from the
        // offline engine is kept.
        owner.deliverRoutes(copy, RouteSource.Offline);
    }

    @Override
    public final void onReroutingError(Throwable throwable) {
        if (!handled.compareAndSet(false, true) || owner.finished.get()) {
            return;
        }
        owner.handler.removeCallbacks(timeoutRunnable);
        owner.recordFailure(routeIndex, throwable);
    }
}
