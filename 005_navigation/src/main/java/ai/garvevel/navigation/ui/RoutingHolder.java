/*
 * Routes a request by choosing online and offline sources from the configured mode, the network
 * state and offline data readiness, then hands that choice to a RouteRequestTask or reports an
 * error. Configs are normalized first, so timeouts, retries and the switch lock stay in range. The
 * static offlineSdk, lastSuccessfulSource and lastSwitchTimeMs are shared state read here, and the
 * last two keep the preferred modes on the previously successful source for a while. Results and
 * errors reach the callback on the main thread, either directly or posted through mainHandler.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.core.offline.OfflineNavigationEngine;
import ai.garvevel.navigation.core.offline.OfflineNavigationSdk;
import ai.garvevel.navigation.core.offline.RouteMode;
import ai.garvevel.navigation.core.offline.RouteSource;
import ai.garvevel.navigation.core.offline.RoutingConfig;
import ai.garvevel.navigation.core.routefetcher.GarvevelRoutingCallback;
import ai.garvevel.navigation.internal.ui.RouteRequestTask;
import ai.garvevel.navigation.internal.ui.RouteSources;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class RoutingHolder {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Its one thread is a daemon, so queued timeout tasks do not keep the process alive.
     */
    public static final ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nb-routing-timeout");
        thread.setDaemon(true);
        return thread;
    });

    public static final Object lock = new Object();

    /**
     * route uses this value unchanged when the caller passes no config, so anything assigned here
     * should already be normalized.
     */
    public static volatile RoutingConfig defaultConfig = normalizeConfig(new RoutingConfig());

    public static volatile OfflineNavigationSdk offlineSdk;
    public static volatile RouteSource lastSuccessfulSource;
    public static volatile long lastSwitchTimeMs = 0L;

    public static void route(RouteRequestParams params,
                             RoutingConfig config,
                             GarvevelRoutingCallback callback) {
        // With no callback there is nowhere to report to, so the call is dropped.
        if (callback == null) return;
        if (params == null) {
            // Errors go through postRoutingError, so even this one arrives on the main thread.
            postRoutingError(callback, new IllegalArgumentException("RouteRequestParams must not be null."));
            return;
        }

        RoutingConfig cfg;
        if (config == null) {
            cfg = defaultConfig;
        } else {
            cfg = normalizeConfig(config);
        }

        boolean network = isNetworkAvailable();
        OfflineNavigationSdk sdk = offlineSdk;
        // No SDK means not ready. An OfflineNavigationEngine is ready only in DATA_LOADED, and any
        // other SDK implementation counts as ready.
        boolean dataReady = false;
        if (sdk != null) {
            if (sdk instanceof OfflineNavigationEngine) {
                OfflineNavigationEngine engine = (OfflineNavigationEngine) sdk;
                dataReady = engine.getState() == OfflineNavigationEngine.EngineState.DATA_LOADED;
            } else {
                dataReady = true;
            }
        }

        RouteSources sources;
        RouteMode mode = cfg.getMode() != null ? cfg.getMode() : RouteMode.SMART;
        switch (mode) {
            case ONLINE_ONLY:
                if (network) {
                    sources = new RouteSources(RouteSource.Online, null, null);
                } else {
                    sources = new RouteSources(null, null, new IllegalStateException("The network is unavailable."));
                }
                break;
            case OFFLINE_ONLY:
                if (dataReady) {
                    sources = new RouteSources(RouteSource.Offline, null, null);
                } else {
                    sources = new RouteSources(null, null, new IllegalStateException("Current mode requires initialized offline data."));
                }
                break;
            case ONLINE_PREFERRED:
                sources = selectSource(RouteSource.Online, network, dataReady, cfg.getSwitchLockMs());
                break;
            case OFFLINE_PREFERRED:
                sources = selectSource(RouteSource.Offline, network, dataReady, cfg.getSwitchLockMs());
                break;
            // SMART ignores the switch lock and always puts Online first when both sources are
            // available.
            case SMART:
            default:
                if (network && dataReady) {
                    sources = new RouteSources(RouteSource.Online, RouteSource.Offline, null);
                } else if (network) {
                    sources = new RouteSources(RouteSource.Online, null, null);
                } else if (dataReady) {
                    sources = new RouteSources(RouteSource.Offline, null, null);
                } else {
                    sources = new RouteSources(null, null, new IllegalStateException("SMART mode could not find any available route source."));
                }
                break;
        }

        // A primary source means the task takes over, with the optional fallback carried in
        // sources, and routing results then come from the task rather than from here.
        if (sources.primarySource != null) {
            RouteRequestTask task = new RouteRequestTask(params, cfg, callback, sources);
            task.tryNextSource();
            return;
        }

        IllegalStateException error = sources.error;
        // Every branch above sets either a primary source or an error, so this generic error only
        // acts as a guard.
        if (error == null) {
            error = new IllegalStateException("No available route source for current routing configuration.");
        }
        postRoutingError(callback, error);
    }


    /**
     * Keeps the last successful source over the preferred one while that source is still available
     * and the switch lock has not run out. It then pairs the choice with the other source as a
     * fallback when both are available. For example, preferring Online with Offline last used 4000
     * ms ago, a 10000 ms lock and both sources available gives Offline then Online. After 10000 ms
     * the same call gives Online then Offline.
     */
    public static RouteSources selectSource(RouteSource preferred,
                                            boolean networkAvailable,
                                            boolean dataReady,
                                            long switchLockMs) {
        RouteSource selected = preferred;

        // Stick with the last successful source while the switch lock is active
        RouteSource lastSource = lastSuccessfulSource;
        if (lastSource != null && lastSource != preferred) {
            boolean lastSourceAvailable = lastSource == RouteSource.Online ? networkAvailable : dataReady;
            if (lastSourceAvailable) {
                long lockMs = Math.max(0L, switchLockMs);
                long elapsedMs = System.currentTimeMillis() - lastSwitchTimeMs;
                // A negative elapsed time, as after the wall clock moves back, skips the lock, and
                // a lock of 0 never holds.
                if (elapsedMs >= 0 && elapsedMs < lockMs) {
                    selected = lastSource;
                }
            }
        }

        RouteSource fallback = selected == RouteSource.Online ? RouteSource.Offline : RouteSource.Online;
        boolean selectedAvailable = selected == RouteSource.Online ? networkAvailable : dataReady;
        boolean fallbackAvailable = fallback == RouteSource.Online ? networkAvailable : dataReady;

        if (selectedAvailable && fallbackAvailable) {
            return new RouteSources(selected, fallback, null);
        }
        if (selectedAvailable) {
            return new RouteSources(selected, null, null);
        }
        if (fallbackAvailable) {
            return new RouteSources(fallback, null, null);
        }
        return new RouteSources(null, null, new IllegalStateException("No available route source."));
    }

    /**
     * Any failure to reach the context or the ConnectivityManager, or a SecurityException, reads
     * as no network. On API 23 and up the active network must have both INTERNET and VALIDATED
     * capabilities, so a network whose connectivity was not validated counts as unavailable.
     */
    public static boolean isNetworkAvailable() {
        Context context;
        try {
            context = Garvevel.getApplicationContext();
        } catch (Exception ignore) {
            return false;
        }
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network active = manager.getActiveNetwork();
                if (active == null) {
                    return false;
                }
                NetworkCapabilities caps = manager.getNetworkCapabilities(active);
                if (caps == null) {
                    return false;
                }
                return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            } else {
                @SuppressWarnings("deprecation")
                NetworkInfo info = manager.getActiveNetworkInfo();
                return info != null && info.isConnected();
            }
        } catch (SecurityException ignore) {
            return false;
        }
    }

    /**
     * A null mode becomes SMART, and timeouts are clamped with defaults of 20000 ms online and
     * 30000 ms offline. Retries are kept within 0 to 3, so a retry of 5 becomes 3, and a negative
     * switch lock becomes 0.
     */
    public static RoutingConfig normalizeConfig(RoutingConfig config) {
        RouteMode mode = config.getMode() != null ? config.getMode() : RouteMode.SMART;
        long onlineTimeout = clampTimeout(config.getOnlineTimeoutMs(), 20000L);
        long offlineTimeout = clampTimeout(config.getOfflineTimeoutMs(), 30000L);
        int retry = config.getOnlineRetryCount();
        retry = retry < 0 ? 0 : Math.min(retry, 3);
        long switchLock = Math.max(0L, config.getSwitchLockMs());
        return new RoutingConfig(mode, onlineTimeout, offlineTimeout, retry, switchLock);
    }

    public static long clampTimeout(long value, long def) {
        // Non-positive values take the default, then the result is clamped to 200..60000 ms, so 0
        // gives the default, 100 gives 200 and 90000 gives 60000.
        long actual = value > 0 ? value : def;
        return Math.min(Math.max(200L, actual), 60000L);
    }

    /**
     * Runs the callback inline when already on the main looper and otherwise posts it. A
     * SourceAwareRoutingCallback also receives the source that produced the routes.
     */
    public static void postRoutingReady(GarvevelRoutingCallback callback,
                                        List routes,
                                        RouteSource source) {
        Runnable task = () -> {
            if (callback instanceof NBNavigation.SourceAwareRoutingCallback) {
                ((NBNavigation.SourceAwareRoutingCallback) callback).onRoutingReady(routes, source);
            } else {
                callback.onRoutingReady(routes);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public static void postRoutingError(GarvevelRoutingCallback callback, Throwable error) {
        Runnable task = () -> callback.onRoutingError(error);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

}
