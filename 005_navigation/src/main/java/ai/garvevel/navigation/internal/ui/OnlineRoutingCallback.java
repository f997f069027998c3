/*
 * Receives the result of one online route request attempt for a RouteRequestTask. The first
 * outcome to win resultGuard, while the task is unfinished, cancels the timeout. Success delivers
 * the routes tagged as online. An error either starts the next online attempt or, once retries are
 * used up, reports the failure to the task.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.offline.RouteSource;
import ai.garvevel.navigation.core.routefetcher.GarvevelRoutingCallback;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Online routing callback for RouteRequestTask. On error, triggers retry or failure.
 * Guarded by AtomicBoolean + timeout-future handoff to prevent double-delivery.
 */
public final class OnlineRoutingCallback implements GarvevelRoutingCallback {

  public final AtomicBoolean resultGuard;
  public final ScheduledFuture timeoutFuture;
  public final int attempt;
  public final RouteRequestTask router;

  public OnlineRoutingCallback(RouteRequestTask owner, AtomicBoolean resultGuard, ScheduledFuture timeoutFuture, int attempt) {
    this.router = owner;
    this.resultGuard = resultGuard;
    this.timeoutFuture = timeoutFuture;
    this.attempt = attempt;
  }

  @Override
  public final void onRoutingReady(List routes) {
    if (resultGuard.compareAndSet(false, true) && !router.finished.get()) {
      timeoutFuture.cancel(true);
      RouteRequestTask.deliverSuccess(router, routes, RouteSource.Online);
    }
  }

  @Override
  public final void onRoutingError(Throwable throwable) {
    // Same guard as on success: success and error share one flag, so only one of them runs per
    // attempt.
    if (resultGuard.compareAndSet(false, true) && !router.finished.get()) {
      timeoutFuture.cancel(true);
      int onlineRetryCount = router.config.getOnlineRetryCount();
      // Negative counts disable retries; at most 3 retries are made.
      int maxRetries;
      if (onlineRetryCount < 0) {
        maxRetries = 0;
      } else {
        maxRetries = Math.min(onlineRetryCount, 3);
      }
      // The attempt number is compared with the retry limit; with a retry count of 5 the limit is
      // 3, so attempts 0, 1 and 2 fetch again and attempt 3 reports failure, while a count of -1
      // makes the first error at attempt 0 fail at once.
      if (attempt < maxRetries) {
        router.fetchOnline(attempt + 1);
      } else {
        router.onSourceFailed(throwable);
      }
    }
  }
}
