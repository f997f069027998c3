/*
 * Receives the result of an offline route request for a RouteRequestTask. Only the first outcome
 * that wins the shared resultGuard, while the owner is not yet finished, is acted on. That outcome
 * cancels the timeout and then either delivers the routes tagged as offline or reports the error
 * to the owner.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.offline.RouteSource;
import ai.garvevel.navigation.core.routefetcher.GarvevelRoutingCallback;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Offline routing callback for RouteRequestTask. On error, reports the failure.
 * Guarded by AtomicBoolean + timeout-future handoff to prevent double-delivery.
 */
public final class OfflineRoutingCallback implements GarvevelRoutingCallback {

  public final AtomicBoolean resultGuard;
  public final ScheduledFuture timeoutFuture;
  public final RouteRequestTask owner;

  public OfflineRoutingCallback(RouteRequestTask owner, AtomicBoolean resultGuard, ScheduledFuture timeoutFuture) {
    this.owner = owner;
    this.resultGuard = resultGuard;
    this.timeoutFuture = timeoutFuture;
  }

  @Override
  public final void onRoutingReady(List routes) {
    // compareAndSet lets exactly one holder of this AtomicBoolean move it from false to true, so a
    // second outcome is ignored, and a finished owner is left alone.
    if (resultGuard.compareAndSet(false, true) && !owner.finished.get()) {
      // Cancelling with interrupt stops the pending timeout from also reporting for this request.
      timeoutFuture.cancel(true);
      RouteRequestTask.deliverSuccess(owner, routes, RouteSource.Offline);
    }
  }

  @Override
  public final void onRoutingError(Throwable throwable) {
    if (resultGuard.compareAndSet(false, true) && !owner.finished.get()) {
      timeoutFuture.cancel(true);
      owner.onSourceFailed(throwable);
    }
  }
}
