/*
 * Runs one route request over an ordered list of at most two sources, moving on whenever a source
 * fails and posting an error once the list is exhausted. Online fetches retry on timeout up to a
 * capped count; offline fetches cancel the engine on timeout. Failures gather into one Throwable,
 * and the finished flag, set by compareAndSet, lets only one success or one error be posted,
 * whichever comes first.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.navigation.core.offline.OfflineNavigationEngine;
import ai.garvevel.navigation.core.offline.OfflineNavigationSdk;
import ai.garvevel.navigation.core.offline.RouteSource;
import ai.garvevel.navigation.core.offline.RoutingConfig;
import ai.garvevel.navigation.core.routefetcher.GarvevelRoutingCallback;
import ai.garvevel.navigation.core.routefetcher.RoutingStrategyRegistry;
import ai.garvevel.navigation.core.routefetcher.SimpleRouteFetcher;
import ai.garvevel.navigation.ui.RoutingHolder;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One route request — primary source, optional fallback (same roles as {@link RouteSources}).
 */
public final class RouteRequestTask {

  public final RouteRequestParams params;
  public final RoutingConfig config;
  public final GarvevelRoutingCallback callback;
  public final ArrayList<RouteSource> sources;
  /**
   * Once true, every entry point returns at once, so callbacks or timeouts arriving after a result
   * are ignored.
   */
  public final AtomicBoolean finished = new AtomicBoolean(false);

  /**
   * Index of the source being tried; it only moves forward.
   */
  public int sourceIndex = 0;
  /**
   * First failure seen; later failures are attached to it as suppressed exceptions.
   */
  @Nullable public Throwable error;

  public RouteRequestTask(
      RouteRequestParams params,
      RoutingConfig config,
      GarvevelRoutingCallback callback,
      RouteSources resolved) {
    this.params = params;
    this.config = config;
    this.callback = callback;
    this.sources = new ArrayList<>(2);
    if (resolved.primarySource != null) {
      sources.add(resolved.primarySource);
    }
    // A secondary equal to the primary is skipped, so no source is tried twice; if both are null
    // the list is empty and the first tryNextSource posts an error.
    if (resolved.secondarySource != null && resolved.secondarySource != resolved.primarySource) {
      sources.add(resolved.secondarySource);
    }
  }

  public void tryNextSource() {
    if (finished.get()) {
      return;
    }
    if (sourceIndex >= sources.size()) {
      // With no recorded error, as when sources is empty, a generic IllegalStateException is
      // reported.
      final Throwable failure =
          error != null ? error : new IllegalStateException("Route request failed.");
      if (finished.compareAndSet(false, true)) {
        RoutingHolder.postRoutingError(callback, failure);
      }
      return;
    }
    final RouteSource source = sources.get(sourceIndex);
    // Online starts at attempt 0; every other source value goes to the offline engine.
    if (source == RouteSource.Online) {
      fetchOnline(0);
      return;
    }
    fetchOffline();
  }

  public void fetchOnline(int attempt) {
    if (finished.get()) {
      return;
    }
    // No network fails the whole online source at once, without using retries.
    if (!RoutingHolder.isNetworkAvailable()) {
      onSourceFailed(new IllegalStateException("The network is unavailable."));
      return;
    }

    // 20_000 ms is the default passed to clampTimeout for online requests. Each attempt
    // schedules its own timeout and its own timedOut flag.
    final long timeoutMs = RoutingHolder.clampTimeout(config.getOnlineTimeoutMs(), 20_000L);
    final AtomicBoolean timedOut = new AtomicBoolean(false);
    final ScheduledFuture<?> timeoutFuture =
        RoutingHolder.timeoutExecutor.schedule(
            () -> onOnlineTimeout(timedOut, timeoutMs, attempt),
            timeoutMs,
            TimeUnit.MILLISECONDS);

    final SimpleRouteFetcher fetcher = new SimpleRouteFetcher();
    fetcher.getRoute(
        params,
        new OnlineRoutingCallback(this, timedOut, timeoutFuture, attempt));
  }

  public void onOnlineTimeout(AtomicBoolean timedOut, long timeoutMs, int attempt) {
    // The compareAndSet lets each attempt's timeout be handled at most once.
    if (!timedOut.compareAndSet(false, true) || finished.get()) {
      return;
    }
    final TimeoutException timeout =
            new TimeoutException("Rroute request timed out after " + timeoutMs + " ms");

    int cfgRetry = config.getOnlineRetryCount();
    // Negative counts become 0 and larger ones are capped at 3; with 5 configured, attempts 0 to 3
    // run, so up to four online tries before the source fails.
    final int maxRetries = cfgRetry < 0 ? 0 : Math.min(cfgRetry, 3);
    if (attempt < maxRetries) {
      fetchOnline(attempt + 1);
    } else {
      onSourceFailed(timeout);
    }
  }

  public void fetchOffline() {
    if (finished.get()) {
      return;
    }
    final OfflineNavigationSdk engine = RoutingHolder.offlineSdk;
    if (engine == null) {
      onSourceFailed(new IllegalStateException("Offline data is unavailable."));
      return;
    }
    // The loaded-data check applies only to OfflineNavigationEngine; other OfflineNavigationSdk
    // implementations are called directly.
    if (engine instanceof OfflineNavigationEngine) {
      OfflineNavigationEngine ne = (OfflineNavigationEngine) engine;
      if (ne.getState() != OfflineNavigationEngine.EngineState.DATA_LOADED) {
        onSourceFailed(new IllegalStateException("Offline data is not loaded."));
        return;
      }
    }

    final long timeoutMs = RoutingHolder.clampTimeout(config.getOfflineTimeoutMs(), 30_000L);
    final AtomicBoolean timedOut = new AtomicBoolean(false);
    final ScheduledFuture<?> timeoutFuture =
        RoutingHolder.timeoutExecutor.schedule(
            () -> {
              if (!timedOut.compareAndSet(false, true) || finished.get()) {
                return;
              }
              final TimeoutException timeout =
                  new TimeoutException("Route request timed out after " + timeoutMs + " ms");
              try {
                engine.cancelRoute();
              } catch (Throwable t) {
                // A failure while cancelling is kept as suppressed so the timeout stays the
                // reported error.
                timeout.addSuppressed(t);
              }
              // Offline timeouts do not retry; they move straight to the next source.
              onSourceFailed(timeout);
            },
            timeoutMs,
            TimeUnit.MILLISECONDS);

    engine.getRoute(params, new OfflineRoutingCallback(this, timedOut, timeoutFuture));
  }

  public void onSourceFailed(@Nullable Throwable sourceError) {
    if (sourceError != null) {
      if (error == null) {
        error = sourceError;
      } else {
        // An online network error followed by an offline timeout reports the network error with
        // the timeout suppressed.
        error.addSuppressed(sourceError);
      }
    }
    sourceIndex++;
    tryNextSource();
  }

  public static void deliverSuccess(RouteRequestTask task, List routes, RouteSource channel) {
    if (!task.finished.compareAndSet(false, true)) {
      return;
    }
    // The lock keeps the read of lastSuccessfulSource and the writes to it and lastSwitchTimeMs
    // together as one step.
    synchronized (RoutingHolder.lock) {
      // lastSwitchTimeMs changes only when the successful channel differs from the previous one. A
      // repeat success on the same channel keeps the old time.
      if (RoutingHolder.lastSuccessfulSource != channel) {
        RoutingHolder.lastSwitchTimeMs = System.currentTimeMillis();
      }
      RoutingHolder.lastSuccessfulSource = channel;
    }
    RoutingStrategyRegistry.recordSuccessSource(channel);
    RoutingHolder.postRoutingReady(task.callback, routes, channel);
  }
}
