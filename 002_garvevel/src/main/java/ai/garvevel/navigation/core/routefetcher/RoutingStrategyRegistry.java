/*
 * Chooses whether a route request should go to the online service or the offline engine, based on
 * one process-wide routing configuration, current connectivity, and whether an offline SDK is
 * registered with its data loaded. All state is static and volatile: the configuration (always
 * stored normalized), the offline SDK, the last source that succeeded, and the time that source
 * last changed. resolveRouteSource applies the configured mode and returns a primary source, an
 * optional fallback, or an error. For the two preferred modes it defers to selectRouteSource,
 * which keeps a recently successful source first for switchLockMs. recordSuccessSource feeds that
 * stickiness.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.core.offline.OfflineNavigationEngine;
import ai.garvevel.navigation.core.offline.OfflineNavigationSdk;
import ai.garvevel.navigation.core.offline.RouteMode;
import ai.garvevel.navigation.core.offline.RouteSource;
import ai.garvevel.navigation.core.offline.RoutingConfig;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class RoutingStrategyRegistry {

    /**
     * Held only by recordSuccessSource while it updates lastSuccessfulSource and
     * lastSuccessTimeMillis together; readers take no lock, so they can see the two fields from
     * different updates.
     */
    public static final Object lock = new Object();
    /**
     * Normalized at class initialization, so getRoutingConfig never returns null or unclamped
     * values even before setRoutingConfig is called.
     */
    public static volatile RoutingConfig routingConfig = normalizeConfig(new RoutingConfig());
    public static volatile OfflineNavigationSdk offlineNavigationSdk;
    /**
     * Null until the first recordSuccessSource call; while null, selectRouteSource applies no
     * switch lock.
     */
    public static volatile RouteSource lastSuccessfulSource;
    /**
     * Holds the time lastSuccessfulSource last changed to a different source, not the time of
     * every success.
     */
    public static volatile long lastSuccessTimeMillis = 0L;

    public static void setRoutingConfig(@Nullable RoutingConfig config) {
        // Null resets to a default RoutingConfig, which is then clamped like any other value.
        routingConfig = normalizeConfig(config == null ? new RoutingConfig() : config);
    }

    @NonNull
    public static RoutingConfig getRoutingConfig() {
        return routingConfig;
    }

    public static void setOfflineNavigationSdk(@Nullable OfflineNavigationSdk sdk) {
        offlineNavigationSdk = sdk;
    }

    @Nullable
    public static OfflineNavigationSdk getOfflineNavigationSdk() {
        return offlineNavigationSdk;
    }

    public static void clearOfflineNavigationSdk() {
        offlineNavigationSdk = null;
    }

    /**
     * Returns a RouteSourceFailure whose first slot is the source to try first, whose second is a
     * fallback or null, and whose third is an error set only when neither slot is filled.
     */
    @NonNull
    public static RouteSourceFailure resolveRouteSource(@NonNull RoutingConfig config) {
        // Network counts as available only when it is connected (and validated on API 23+)
        boolean networkAvailable = false;
        Context context;
        // Any exception while getting the application context is treated as no context, which
        // leaves networkAvailable false.
        try {
            context = Garvevel.getApplicationContext();
        } catch (Exception exception) {
            context = null;
        }
        if (context != null) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                try {
                    // From API 23 the active network must report both INTERNET and VALIDATED;
                    // older releases only check isConnected, so a connected network without real
                    // internet access still counts there.
                    if (Build.VERSION.SDK_INT >= 23) {
                        Network activeNetwork = connectivityManager.getActiveNetwork();
                        if (activeNetwork != null) {
                            NetworkCapabilities capabilities =
                                    connectivityManager.getNetworkCapabilities(activeNetwork);
                            networkAvailable = capabilities != null
                                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                        }
                    } else {
                        @SuppressWarnings("deprecation")
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        networkAvailable = networkInfo != null && networkInfo.isConnected();
                    }
                } catch (SecurityException securityException) {
                    networkAvailable = false;
                }
            }
        }

        // The volatile field is read once, so the instanceof check and the cast see the same
        // instance even if clearOfflineNavigationSdk runs concurrently.
        OfflineNavigationSdk currentOfflineSdk = offlineNavigationSdk;
        // Any registered SDK counts as available, except an OfflineNavigationEngine, which also
        // has to be in DATA_LOADED.
        boolean offlineAvailable = currentOfflineSdk != null
                && (!(currentOfflineSdk instanceof OfflineNavigationEngine)
                || ((OfflineNavigationEngine) currentOfflineSdk).getState()
                == OfflineNavigationEngine.EngineState.DATA_LOADED);

        // A null mode is treated as SMART, the same default that normalizeConfig applies.
        RouteMode mode = config.getMode() != null ? config.getMode() : RouteMode.SMART;
        switch (mode) {
            // The strict modes never return a fallback, and they fail immediately when their one
            // source is unavailable.
            case ONLINE_ONLY:
                if (networkAvailable) {
                    return new RouteSourceFailure(RouteSource.Online, null, null);
                }
                return new RouteSourceFailure(
                        null,
                        null,
                        new IllegalStateException("ONLINE_ONLY mode requires active network.")
                );
            case OFFLINE_ONLY:
                if (offlineAvailable) {
                    return new RouteSourceFailure(RouteSource.Offline, null, null);
                }
                return new RouteSourceFailure(
                        null,
                        null,
                        new IllegalStateException(
                                "OFFLINE_ONLY mode requires initialized offline data."
                        )
                );
            // Only the two preferred modes pass through selectRouteSource, so only they honour
            // switchLockMs and lastSuccessfulSource; SMART ignores both.
            case ONLINE_PREFERRED:
                return selectRouteSource(
                        RouteSource.Online,
                        networkAvailable,
                        offlineAvailable,
                        config.getSwitchLockMs()
                );
            case OFFLINE_PREFERRED:
                return selectRouteSource(
                        RouteSource.Offline,
                        networkAvailable,
                        offlineAvailable,
                        config.getSwitchLockMs()
                );
            case SMART:
            default:
                // With both sources available, SMART always puts Online first and Offline as
                // fallback.
                if (networkAvailable && offlineAvailable) {
                    return new RouteSourceFailure(RouteSource.Online, RouteSource.Offline, null);
                }
                if (networkAvailable) {
                    return new RouteSourceFailure(RouteSource.Online, null, null);
                }
                if (offlineAvailable) {
                    return new RouteSourceFailure(RouteSource.Offline, null, null);
                }
                return new RouteSourceFailure(
                        null,
                        null,
                        new IllegalStateException(
                                "SMART mode could not find any available route source."
                        )
                );
        }
    }

    /**
     * The timestamp moves only when the source changes. With Online already recorded, further
     * Online successes keep the old time. A switch to Offline restarts the lock window.
     */
    public static void recordSuccessSource(@NonNull RouteSource source) {
        synchronized (lock) {
            if (lastSuccessfulSource != source) {
                lastSuccessTimeMillis = System.currentTimeMillis();
            }
            lastSuccessfulSource = source;
        }
    }

    @Nullable
    public static RouteSource getLastSuccessfulSource() {
        return lastSuccessfulSource;
    }

    /**
     * Picks the preferred source, unless the last successful source differs, is still available,
     * and succeeded within switchLockMs; in that case the last source goes first. Example:
     * preferred Online, last Offline switched 3000 ms ago, switchLockMs 5000, both available →
     * Offline first with Online as fallback. At 6000 ms → Online first with Offline as fallback.
     */
    @NonNull
    public static RouteSourceFailure selectRouteSource(
            RouteSource preferredSource,
            boolean networkAvailable,
            boolean offlineAvailable,
            long switchLockMs
    ) {
        RouteSource selectedPreferredSource = preferredSource;
        RouteSource lastSource = lastSuccessfulSource;
        // Stick to the last successful source while still inside the switch lock window
        if (lastSource != null && lastSource != selectedPreferredSource) {
            boolean lastSourceAvailable =
                    lastSource == RouteSource.Online ? networkAvailable : offlineAvailable;
            if (lastSourceAvailable) {
                long lockWindow = Math.max(0L, switchLockMs);
                long elapsed = System.currentTimeMillis() - lastSuccessTimeMillis;
                // A negative elapsed time, which can happen if the wall clock moves back, never
                // locks. A switchLockMs of zero or less gives an empty window.
                if (elapsed >= 0L && elapsed < lockWindow) {
                    selectedPreferredSource = lastSource;
                }
            }
        }
        // The fallback is always the opposite source, so a result never lists the same source
        // twice.
        RouteSource selectedFallback = selectedPreferredSource == RouteSource.Online
                ? RouteSource.Offline
                : RouteSource.Online;
        boolean preferredAvailable =
                (selectedPreferredSource == RouteSource.Online) ? networkAvailable : offlineAvailable;
        boolean fallbackAvailable =
                (selectedFallback == RouteSource.Online) ? networkAvailable : offlineAvailable;

        // Result order: both available → primary plus fallback; one available → that one alone,
        // even if it is the fallback; none → error only.
        if (preferredAvailable && fallbackAvailable) {
            return new RouteSourceFailure(selectedPreferredSource, selectedFallback, null);
        }
        if (preferredAvailable) {
            return new RouteSourceFailure(selectedPreferredSource, null, null);
        }
        if (fallbackAvailable) {
            return new RouteSourceFailure(selectedFallback, null, null);
        }
        return new RouteSourceFailure(
                null,
                null,
                new IllegalStateException("No available route source.")
        );
    }

    /**
     * Returns a new config and leaves source untouched. A timeout of 0 or less becomes 20000
     * (online) or 30000 (offline); both are then clamped to 200..60000, so 100 → 200 and 90000 →
     * 60000. onlineRetryCount is clamped to 0..3, so -1 → 0 and 5 → 3. A negative switchLockMs
     * becomes 0.
     */
    @NonNull
    public static RoutingConfig normalizeConfig(@NonNull RoutingConfig source) {
        RouteMode normalizedMode = source.getMode() != null ? source.getMode() : RouteMode.SMART;
        long normalizedOnlineTimeout =
                source.getOnlineTimeoutMs() > 0L
                        ? source.getOnlineTimeoutMs()
                        : 20000L;
        normalizedOnlineTimeout = Math.min(Math.max(200L, normalizedOnlineTimeout),
                60000L);

        long normalizedOfflineTimeout =
                source.getOfflineTimeoutMs() > 0L
                        ? source.getOfflineTimeoutMs()
                        : 30000L;
        normalizedOfflineTimeout = Math.min(Math.max(200L, normalizedOfflineTimeout),
                60000L);

        int retryCount = source.getOnlineRetryCount() < 0 ? 0 : Math.min(source.getOnlineRetryCount(), 3);
        long switchLockMs = Math.max(0L, source.getSwitchLockMs());

        return new RoutingConfig(
                normalizedMode,
                normalizedOnlineTimeout,
                normalizedOfflineTimeout,
                retryCount,
                switchLockMs
        );
    }

}
