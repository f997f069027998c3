/*
 * Exposes one static entry point for the offline navigation engine's lifecycle, offline region
 * catalog, download and boundary queries, map tile download pages, progress observation and route
 * requests. The registered offline SDK is read from RoutingStrategyRegistry and written through
 * applyOfflineNavigationSdk. The engine this class created or adopted, the initialization state,
 * the generation counter and the queue of waiting initialize callbacks are all guarded by
 * OFFLINE_ENGINE_LOCK. Most region, download and health calls go through requireOfflineSdk, so an
 * SDK must be initialized or registered first or the callback receives OFFLINE_SDK_NOT_REGISTERED.
 * Asynchronous initialization reports back through completeOfflineInitializationSuccess or
 * completeOfflineInitializationFailure, which discard results carrying an outdated generation.
 * Route methods build RouteRequestParams and hand them either to RoutingHolder.route or directly
 * to RouteFetcher.getRoute.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.DirectionsResponse;
import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.maps.regionaloffline.release.client.OfflineInstalledRegion;
import ai.garvevel.maps.regionaloffline.release.client.RegionalOfflineConfig;
import ai.garvevel.navigation.core.offline.HealthStatus;
import ai.garvevel.navigation.core.offline.MapTileOfflineDownload;
import ai.garvevel.navigation.core.offline.NBNavigationApiException;
import ai.garvevel.navigation.core.offline.NBNavigationError;
import ai.garvevel.navigation.core.offline.NBNavigationErrorCode;
import ai.garvevel.navigation.core.offline.NBNavigationErrorMapper;
import ai.garvevel.navigation.core.offline.NBNavigationTaskCallback;
import ai.garvevel.navigation.core.offline.NavigationRuntimeConfig;
import ai.garvevel.navigation.core.offline.OfflineCountyQueryTask;
import ai.garvevel.navigation.core.offline.OfflineDownloadNetworkPolicy;
import ai.garvevel.navigation.core.offline.OfflineInitializeConfig;
import ai.garvevel.navigation.core.offline.OfflineNavigationAsync;
import ai.garvevel.navigation.core.offline.OfflineNavigationEngine;
import ai.garvevel.navigation.core.offline.OfflineNavigationSdk;
import ai.garvevel.navigation.core.offline.OfflineProgressListener;
import ai.garvevel.navigation.core.offline.OfflineProgressObserver;
import ai.garvevel.navigation.core.offline.OfflineRegionCancelData;
import ai.garvevel.navigation.core.offline.OfflineRegionCatalogSyncResult;
import ai.garvevel.navigation.core.offline.OfflineRegionDeleteData;
import ai.garvevel.navigation.core.offline.OfflineRegionDownloadData;
import ai.garvevel.navigation.core.offline.OfflineRegionListResult;
import ai.garvevel.navigation.core.offline.OfflineRegionPauseData;
import ai.garvevel.navigation.core.offline.OfflineRegionResumeData;
import ai.garvevel.navigation.core.offline.RouteMode;
import ai.garvevel.navigation.core.offline.RouteSource;
import ai.garvevel.navigation.core.offline.RoutingConfig;
import ai.garvevel.navigation.core.offline.region.OfflineCountyQueryOptions;
import ai.garvevel.navigation.core.offline.region.OfflineCountyQueryProgressListener;
import ai.garvevel.navigation.core.offline.region.OfflineRegionBoundary;
import ai.garvevel.navigation.core.offline.region.OfflineRegionDetailSummary;
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener;
import ai.garvevel.navigation.core.offline.region.RegionListSyncMode;
import ai.garvevel.navigation.core.routefetcher.GarvevelRoutingCallback;
import ai.garvevel.navigation.core.routefetcher.RouteFetcher;
import ai.garvevel.navigation.core.routefetcher.RoutingStrategyRegistry;
import ai.garvevel.navigation.internal.ui.BoundaryBatchCallback;
import ai.garvevel.navigation.internal.ui.BoundaryCallback;
import ai.garvevel.navigation.internal.ui.JsonFallbackCallback;
import ai.garvevel.navigation.internal.ui.NavigationOfflineSdkProvider;
import ai.garvevel.navigation.internal.ui.NavigationTaskCallbackWrapper;
import ai.garvevel.navigation.internal.ui.NullSafeListCallback;
import ai.garvevel.navigation.internal.ui.OfflineInitCallback;
import ai.garvevel.navigation.internal.ui.OfflineRegionSyncCallback;
import ai.garvevel.navigation.internal.ui.RouteFetchCallback;
import ai.garvevel.navigation.internal.ui.RouteRetryCallback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import retrofit2.Callback;

/**
 * NBNavigation: facade for offline, downloads, health, route selection, and routing.
 */
public class NBNavigation {


    /**
     * IDLE means no attempt is running, including after a failure or a shutdown. INITIALIZING
     * means an asynchronous initialize is outstanding, and new callers are queued rather than
     * starting a second one. INITIALIZED is set once the registered engine reports DATA_LOADED.
     */
    public enum OfflineInitializationState {

        IDLE,

        INITIALIZING,

        INITIALIZED
    }

    /**
     * Serializes offline engine creation and initialization state across concurrent calls.
     */
    private static final Object OFFLINE_ENGINE_LOCK = new Object();

    /**
     * Holds the engine that createOfflineNavigationEngine last created or reused, and it stays
     * null when a non-engine SDK is registered. It is volatile, but every write shown happens
     * under OFFLINE_ENGINE_LOCK. It may differ from the registry's SDK until
     * applyOfflineNavigationSdk publishes it.
     */
    @Nullable
    private static volatile OfflineNavigationEngine sharedOfflineNavigationEngine;

    /**
     * Read and written only under OFFLINE_ENGINE_LOCK. Callers outside this class cannot see it,
     * so the only way to know an attempt has finished is through the callbacks.
     */
    @NonNull
    private static OfflineInitializationState offlineInitializationState =
            OfflineInitializationState.IDLE;

    /** Bumped on every initialization attempt, engine change or shutdown so stale completions are ignored. */
    private static long offlineInitializationGeneration = 0L;

    /**
     * Holds the caller that started the current attempt plus every caller that arrived while it
     * was INITIALIZING. Success, failure and shutdown drain it under the lock and notify the
     * drained callbacks. setOfflineNavigationSdk and clearOfflineNavigationSdk empty it without
     * calling them.
     */
    @NonNull
    private static final List<NBNavigationTaskCallback<Void>> pendingOfflineInitializationCallbacks =
            new ArrayList<>();

    /**
     * Caches the routing config together with the offline download network policy. Instances are
     * replaced whole and never changed in place, and volatile lets getOfflineDownloadNetworkPolicy
     * read the current policy without taking a lock.
     */
    @NonNull
    private static volatile NavigationRuntimeConfig navigationRuntimeConfig =
            new NavigationRuntimeConfig();

    /**
     * The registry is the source of truth for routing. Every read refreshes the routing half of
     * the cached runtime config and keeps its download policy. Being synchronized on the class
     * stops this from interleaving with setNavigationRuntimeConfig.
     */
    @NonNull
    public static synchronized RoutingConfig getRoutingConfig() {
        RoutingConfig snapshot = RoutingStrategyRegistry.getRoutingConfig();
        navigationRuntimeConfig = new NavigationRuntimeConfig(
                snapshot,
                navigationRuntimeConfig.getOfflineDownloadNetworkPolicy());
        return snapshot;
    }

    /**
     * A null routing config is replaced by a default RoutingConfig and a null policy falls back to
     * WIFI_ONLY. The routing config is normalized by RoutingHolder, stored as its default and
     * pushed into the registry, and then the cache is rebuilt.
     */
    private static synchronized void setNavigationRuntimeConfig(@NonNull NavigationRuntimeConfig config) {
        RoutingConfig routing = config.getRouting() != null ? config.getRouting() : new RoutingConfig();
        OfflineDownloadNetworkPolicy policy = config.getOfflineDownloadNetworkPolicy() != null
                ? config.getOfflineDownloadNetworkPolicy()
                : OfflineDownloadNetworkPolicy.WIFI_ONLY;
        if (routing == null) {
            Handler handler = RoutingHolder.mainHandler;
            RoutingHolder.defaultConfig = RoutingHolder.normalizeConfig(new RoutingConfig());
            RoutingStrategyRegistry.setRoutingConfig(RoutingHolder.defaultConfig);
        } else {
            RoutingHolder.defaultConfig = RoutingHolder.normalizeConfig(routing);
            RoutingStrategyRegistry.setRoutingConfig(RoutingHolder.defaultConfig);
        }
        RoutingStrategyRegistry.setRoutingConfig(RoutingHolder.defaultConfig);
        // Reading back from the registry, rather than reusing the local, makes the cached config
        // equal the normalized value that routing will actually use.
        RoutingConfig effective = RoutingStrategyRegistry.getRoutingConfig();
        navigationRuntimeConfig = new NavigationRuntimeConfig(effective, policy);
    }

    /**
     * Registers any SDK as the active one. Only an OfflineNavigationEngine becomes the shared
     * engine, and the state is INITIALIZED only when that engine has already reached DATA_LOADED.
     * For any other SDK the state is IDLE and the shared engine is null.
     */
    private static void setOfflineNavigationSdk(@Nullable OfflineNavigationSdk sdk) {
        synchronized (OFFLINE_ENGINE_LOCK) {
            sharedOfflineNavigationEngine = sdk instanceof OfflineNavigationEngine
                    ? (OfflineNavigationEngine) sdk
                    : null;
            // Bumping the generation makes an in-flight OfflineInitCallback, which holds the old
            // number, return early from both completion methods.
            offlineInitializationGeneration++;
            pendingOfflineInitializationCallbacks.clear();
            offlineInitializationState = sdk instanceof OfflineNavigationEngine
                    && ((OfflineNavigationEngine) sdk).getState() == OfflineNavigationEngine.EngineState.DATA_LOADED
                    ? OfflineInitializationState.INITIALIZED
                    : OfflineInitializationState.IDLE;
            applyOfflineNavigationSdk(sdk);
        }
    }

    @Nullable
    public static OfflineNavigationSdk getOfflineNavigationSdk() {
        return RoutingStrategyRegistry.getOfflineNavigationSdk();
    }

    private static boolean hasOfflineNavigationSdk() {
        return getOfflineNavigationSdk() != null;
    }

    /**
     * Unregisters the SDK everywhere and resets the initialization bookkeeping. Only references
     * are dropped here; no shutdown call is made on the engine.
     */
    private static void clearOfflineNavigationSdk() {
        synchronized (OFFLINE_ENGINE_LOCK) {
            sharedOfflineNavigationEngine = null;
            offlineInitializationGeneration++;
            pendingOfflineInitializationCallbacks.clear();
            offlineInitializationState = OfflineInitializationState.IDLE;
            applyOfflineNavigationSdk(null);
        }
    }

    /**
     * Callers already hold OFFLINE_ENGINE_LOCK, and Java monitors are reentrant, so the nested
     * synchronized block does not deadlock. Preference order is the live registered engine, then
     * the live shared engine, then a new engine. Whichever is chosen is always published before it
     * is returned.
     */
    @NonNull
    private static OfflineNavigationSdk createOfflineNavigationEngine() {
        synchronized (OFFLINE_ENGINE_LOCK) {
            OfflineNavigationSdk current = getOfflineNavigationSdk();
            if (current instanceof OfflineNavigationEngine) {
                OfflineNavigationEngine engine = (OfflineNavigationEngine) current;
                OfflineNavigationEngine.EngineState state = engine.getState();
                // Any state other than RETIRING or SHUTDOWN, DATA_LOADED included, counts as
                // reusable, so a registered engine that is partly initialized is picked up again
                // rather than duplicated.
                if (state != OfflineNavigationEngine.EngineState.RETIRING
                        && state != OfflineNavigationEngine.EngineState.SHUTDOWN) {
                    sharedOfflineNavigationEngine = engine;
                    return engine;
                }
                // A dying registered engine is unregistered first. The shared reference is cleared
                // only when it points to that same engine, so a different live shared engine can
                // still be reused by the check below.
                applyOfflineNavigationSdk(null);
                if (sharedOfflineNavigationEngine == engine) {
                    sharedOfflineNavigationEngine = null;
                }
            }
            // For example, with no registered engine and a shared engine in SHUTDOWN, a fresh
            // OfflineNavigationEngine is constructed here and then registered on the next line.
            if (sharedOfflineNavigationEngine == null
                    || sharedOfflineNavigationEngine.getState() == OfflineNavigationEngine.EngineState.RETIRING
                    || sharedOfflineNavigationEngine.getState() == OfflineNavigationEngine.EngineState.SHUTDOWN) {
                sharedOfflineNavigationEngine = new OfflineNavigationEngine();
            }
            applyOfflineNavigationSdk(sharedOfflineNavigationEngine);
            return sharedOfflineNavigationEngine;
        }
    }

    /**
     * Delegates to the engine companion, which builds the engine's configuration string from the
     * access key and alias.
     */
    @NonNull
    private static String buildOfflineConfig(@NonNull String accessKey, @NonNull String alias) {
        return OfflineNavigationEngine.Companion.buildConfig(accessKey, alias);
    }

    @NonNull
    private static String getOfflineSdkVersion() {
        return OfflineNavigationEngine.Companion.getSdkVersion();
    }

    @NonNull
    private static String getOfflineEngineVersion() {
        return OfflineNavigationEngine.Companion.getEngineVersion();
    }

    /**
     * Uses the default offline initialize config and the default regional map tile config, both
     * built fresh on each call.
     */
    public static void initializeOffline(@NonNull NBNavigationTaskCallback<Void> callback) {
        RegionalOfflineConfig mapTileConfig = defaultMapTileConfig();
        initializeOffline(
                defaultOfflineInitializeConfig(),
                mapTileConfig,
                callback);
    }

    /**
     * Initializes the map tile module on every call, then decides under the lock among three
     * paths. Already loaded answers success at once. An attempt in flight queues the callback.
     * Otherwise an engine is obtained, a new generation starts and the engine's asynchronous
     * initialize is launched.
     */
    private static void initializeOffline(
            @NonNull OfflineInitializeConfig config,
            @NonNull RegionalOfflineConfig mapTileConfig,
            @NonNull NBNavigationTaskCallback<Void> callback
    ) {
        Context applicationContext = Garvevel.getApplicationContext();
        // Without a Maps SDK application context nothing is touched: the state, generation and
        // queue stay as they were, and the error is posted to the main thread.
        if (applicationContext == null) {
            dispatchOfflineApiErrorOnMain(callback, new IllegalStateException(
                    "Offline initialization requires an initialized Maps SDK application context."));
            return;
        }
        try {
            // Runs outside the engine lock and before the state check, so even callers that end up
            // queued or already initialized repeat this step. Any failure it throws is reported
            // without changing engine state.
            MapTileOfflineDownload.initialize(
                    applicationContext,
                    mapTileConfig.getMapsBaseUrl(),
                    config.getOffline().getRegions().getListSyncTtlSec());
        } catch (Throwable error) {
            dispatchOfflineApiErrorOnMain(callback, error);
            return;
        }
        // These locals carry the decision out of the synchronized block, so callbacks are never
        // invoked while OFFLINE_ENGINE_LOCK is held.
        boolean alreadyInitialized = false;
        OfflineNavigationSdk sdkToInitialize = null;
        long initializationGeneration = 0L;
        Throwable engineCreationFailure = null;
        synchronized (OFFLINE_ENGINE_LOCK) {

            OfflineNavigationSdk registered = getOfflineNavigationSdk();
            // The registered engine's own state decides this, not offlineInitializationState. An
            // engine registered through setEngine with DATA_LOADED therefore counts as
            // initialized.
            if (registered instanceof OfflineNavigationEngine
                    && ((OfflineNavigationEngine) registered).getState()
                    == OfflineNavigationEngine.EngineState.DATA_LOADED) {
                offlineInitializationState = OfflineInitializationState.INITIALIZED;
                alreadyInitialized = true;
            } else if (offlineInitializationState == OfflineInitializationState.INITIALIZING) {
                pendingOfflineInitializationCallbacks.add(callback);
                return;
            } else {
                // If engine creation throws, the state and generation are left unchanged and only
                // this caller receives the error.
                try {
                    sdkToInitialize = createOfflineNavigationEngine();
                    offlineInitializationState = OfflineInitializationState.INITIALIZING;
                    // For example, with the generation at 3 this attempt becomes 4 and
                    // OfflineInitCallback carries 4. If shutdown bumps the counter to 5 first, the
                    // completion carrying 4 is ignored.
                    initializationGeneration = ++offlineInitializationGeneration;
                    pendingOfflineInitializationCallbacks.add(callback);
                } catch (Throwable error) {
                    engineCreationFailure = error;
                }
            }
        }
        if (alreadyInitialized) {
            dispatchOfflineInitializationSuccess(callback);
            return;
        }
        if (engineCreationFailure != null) {
            dispatchOfflineApiErrorOnMain(callback, engineCreationFailure);
            return;
        }
        // createOfflineNavigationEngine is annotated @NonNull, so this path only guards a contract
        // break. The state stays INITIALIZING only if the branch above set it, which it cannot
        // have done with a null engine.
        if (sdkToInitialize == null) {
            dispatchOfflineApiErrorOnMain(callback,
                    new IllegalStateException("Offline engine creation returned no engine."));
            return;
        }
        // OfflineInitCallback receives the engine and the generation so it can report back through
        // the completion methods below.
        try {
            OfflineNavigationAsync.initialize(
                    sdkToInitialize,
                    config,
                    new OfflineInitCallback(sdkToInitialize, initializationGeneration)
            );
        } catch (Throwable schedulingFailure) {
            // A failure to even schedule the work goes through the normal failure path. That
            // resets the state to IDLE and fails every queued caller, including any who joined
            // between releasing the lock and this point.
            completeOfflineInitializationFailure(
                    sdkToInitialize,
                    initializationGeneration,
                    schedulingFailure);
        }
    }

    /** {@code generation} fences the SDK reference; results from an older attempt are ignored. */
    public static void completeOfflineInitializationSuccess(
            @NonNull OfflineNavigationSdk sdk,
            long generation
    ) {
        // Collected under the lock and dispatched after it is released, so user callbacks never
        // run while the lock is held.
        List<NBNavigationTaskCallback<Void>> callbacksToDispatch;
        Throwable dispatchError = null;
        synchronized (OFFLINE_ENGINE_LOCK) {
            // A stale completion is dropped silently. Whatever bumped the generation has already
            // drained or cleared the callbacks of that attempt.
            if (generation != offlineInitializationGeneration) {
                return;
            }
            // A successful load only counts if this SDK is still the registered one. If setEngine
            // or clear replaced it within the same generation, every waiter is failed and the
            // state returns to IDLE.
            boolean committed = getOfflineNavigationSdk() == sdk;
            callbacksToDispatch = drainOfflineInitializationCallbacksLocked();
            if (committed) {
                offlineInitializationState = OfflineInitializationState.INITIALIZED;
            } else {
                offlineInitializationState = OfflineInitializationState.IDLE;
                dispatchError = new IllegalStateException(
                        "Offline initialization completed after its engine was replaced or stopped.");
            }
        }
        // Each callback is delivered through runOnMainThread, so a completion arriving on a worker
        // thread is posted, while one on the main thread runs inline.
        for (NBNavigationTaskCallback<Void> callbackToDispatch : callbacksToDispatch) {
            if (dispatchError == null) {
                dispatchOfflineInitializationSuccess(callbackToDispatch);
            } else {
                dispatchOfflineApiErrorOnMain(callbackToDispatch, dispatchError);
            }
        }
    }

    /**
     * Fails every callback waiting on the matching attempt and unregisters
     * the engine if it has already shut down.
     */
    public static void completeOfflineInitializationFailure(
            @NonNull OfflineNavigationSdk sdk,
            long generation,
            @NonNull Throwable error
    ) {
        // Mirrors the success path: the generation is checked, the state is reset and the queue is
        // drained under the lock, and the error is dispatched after the lock is released.
        List<NBNavigationTaskCallback<Void>> callbacksToDispatch;
        synchronized (OFFLINE_ENGINE_LOCK) {
            if (generation != offlineInitializationGeneration) {
                return;
            }
            offlineInitializationState = OfflineInitializationState.IDLE;
            // The engine is unregistered only when it has reached SHUTDOWN. An engine that failed
            // but is still alive stays registered, so the next initializeOffline reuses it through
            // createOfflineNavigationEngine.
            if (getOfflineNavigationSdk() == sdk
                    && sdk instanceof OfflineNavigationEngine
                    && ((OfflineNavigationEngine) sdk).getState()
                    == OfflineNavigationEngine.EngineState.SHUTDOWN) {
                sharedOfflineNavigationEngine = null;
                applyOfflineNavigationSdk(null);
            }
            callbacksToDispatch = drainOfflineInitializationCallbacksLocked();
        }
        for (NBNavigationTaskCallback<Void> callbackToDispatch : callbacksToDispatch) {
            dispatchOfflineApiErrorOnMain(callbackToDispatch, error);
        }
    }

    /**
     * The caller must hold OFFLINE_ENGINE_LOCK. Copying before clearing returns a snapshot that
     * can be iterated outside the lock while new callers queue for the next attempt.
     */
    @NonNull
    private static List<NBNavigationTaskCallback<Void>> drainOfflineInitializationCallbacksLocked() {
        List<NBNavigationTaskCallback<Void>> drained =
                new ArrayList<>(pendingOfflineInitializationCallbacks);
        pendingOfflineInitializationCallbacks.clear();
        return drained;
    }

    /**
     * The result type is Void, so null is the only success value.
     */
    private static void dispatchOfflineInitializationSuccess(
            @NonNull NBNavigationTaskCallback<Void> callback
    ) {
        runOnMainThread(() -> callback.onSuccess(null));
    }

    /** Delivers the error on the main thread. */
    public static void dispatchOfflineApiErrorOnMain(
            @NonNull NBNavigationTaskCallback<?> callback,
            @NonNull Throwable error
    ) {
        // dispatchOfflineApiError does the mapping, so the callback receives an
        // NBNavigationApiException however the error arrived.
        runOnMainThread(() -> dispatchOfflineApiError(callback, error));
    }

    /**
     * On the main thread the operation runs synchronously, before the calling method returns. From
     * any other thread it is posted to the main looper through a new Handler on each call.
     */
    private static void runOnMainThread(@NonNull Runnable operation) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            operation.run();
        } else {
            new Handler(Looper.getMainLooper()).post(operation);
        }
    }

    /**
     * Unlike the region calls below, this one does no requireOfflineSdk check and passes no SDK.
     */
    public static void listInstalledMapTileRegions(
            @NonNull NBNavigationTaskCallback<List<OfflineInstalledRegion>> callback
    ) {
        OfflineNavigationAsync.listInstalledMapTileRegions(callback);
    }

    @NonNull
    public static OfflineInitializeConfig defaultOfflineInitializeConfig() {
        return DefaultOfflineConfigs.createOfflineInitializeConfig();
    }

    @NonNull
    public static RegionalOfflineConfig defaultMapTileConfig() {
        return DefaultOfflineConfigs.createRegionalOfflineConfig();
    }

    /**
     * With no SDK registered, or with an engine owned by this class, the sync is chained behind
     * initializeOffline, and OfflineRegionSyncCallback carries the mode and the caller's callback.
     * Only a non-engine SDK registered through setEngine is used directly. On a first call, for
     * example, the engine is initialized and the wrapper then receives the initialization result.
     */
    public static void syncOfflineRegionList(
            @NonNull RegionListSyncMode mode,
            @NonNull NBNavigationTaskCallback<OfflineRegionCatalogSyncResult> callback
    ) {
        OfflineNavigationSdk sdk = getOfflineNavigationSdk();
        if (sdk == null || sdk instanceof OfflineNavigationEngine) {
            initializeOffline(new OfflineRegionSyncCallback(mode, callback));
            return;
        }
        OfflineNavigationAsync.syncRegionList(sdk, mode, callback);
    }

    /**
     * requireOfflineSdk has already reported the error to the callback when it returns null, so
     * the method only needs to return.
     */
    private static void fetchOfflineRegionDetail(
            long regionId,
            @NonNull NBNavigationTaskCallback<OfflineRegionDetailSummary> callback
    ) {
        OfflineNavigationSdk sdk = requireOfflineSdk(callback);
        if (sdk == null) {
            return;
        }
        OfflineNavigationAsync.fetchRegionDetail(sdk, regionId, callback);
    }

    public static void getOfflineRegionBoundary(
            long regionId,
            @NonNull NBNavigationTaskCallback<OfflineRegionBoundary> callback
    ) {
        // The single-region overload without the flag always asks for multipolygon sizes.
        getOfflineRegionBoundary(regionId, true, callback);
    }

    public static void getOfflineRegionBoundary(
            long regionId,
            boolean computeMultipolySize,
            @NonNull NBNavigationTaskCallback<OfflineRegionBoundary> callback
    ) {
        OfflineNavigationSdk sdk = requireOfflineSdk(callback);
        if (sdk == null) {
            return;
        }
        OfflineNavigationAsync.getRegionBoundary(sdk, regionId, computeMultipolySize, callback);
    }

    public static void getOfflineRegionBoundary(
            @NonNull long[] regionIds,
            @NonNull NBNavigationTaskCallback<List<OfflineRegionBoundary>> callback
    ) {
        getOfflineRegionBoundary(regionIds, true, callback);
    }

    /**
     * An empty array succeeds synchronously on the caller's thread before the SDK check, so it
     * returns an empty list even with no SDK registered. Otherwise the ids are fetched one after
     * another, starting at index 0, into a list presized to the id count.
     */
    public static void getOfflineRegionBoundary(
            @NonNull long[] regionIds,
            boolean computeMultipolySize,
            @NonNull NBNavigationTaskCallback<List<OfflineRegionBoundary>> callback
    ) {
        if (regionIds.length == 0) {
            callback.onSuccess(Collections.emptyList());
            return;
        }
        OfflineNavigationSdk sdk = requireOfflineSdk(callback);
        if (sdk == null) {
            return;
        }
        getOfflineRegionBoundaryBatchInternal(
                sdk,
                regionIds,
                0,
                computeMultipolySize,
                new ArrayList<>(regionIds.length),
                callback);
    }

    public static void getInstalledRoutesRegionBoundary(
            @NonNull NBNavigationTaskCallback<List<OfflineRegionBoundary>> callback
    ) {
        getInstalledRoutesRegionBoundary(true, callback);
    }

    /**
     * Installed boundaries come from the SDK in one call, and the result passes through
     * NullSafeListCallback before reaching the caller.
     */
    public static void getInstalledRoutesRegionBoundary(
            boolean computeMultipolySize,
            @NonNull NBNavigationTaskCallback<List<OfflineRegionBoundary>> callback
    ) {
        OfflineNavigationSdk sdk = requireOfflineSdk(callback);
        if (sdk == null) {
            return;
        }
        OfflineNavigationAsync.getInstalledRegionBoundaries(
                sdk,
                new NullSafeListCallback(callback));
    }

    /**
     * The feature collection arrives as a string, and the result passes through
     * JsonFallbackCallback on its way to the caller.
     */
    public static void getInstalledRoutesRegionBoundaryFeatureCollection(
            @NonNull NBNavigationTaskCallback<String> callback
    ) {
        OfflineNavigationSdk sdk = requireOfflineSdk(callback);
        if (sdk == null) {
            return;
        }
        OfflineNavigationAsync.getInstalledRegionBoundaryFeatureCollection(
                sdk,
                new JsonFallbackCallback(callback));
    }

    public static void getInstalledMapTileRegionBoundary(
            boolean includeAllEdgeCases,
            @NonNull NBNavigationTaskCallback<List<OfflineRegionBoundary>> callback
    ) {
        // The SDK is checked here even though listing the tile regions does not take it, so a
        // missing SDK fails before any tile listing starts. BoundaryCallback then receives the
        // installed regions together with the flag.
        if (requireOfflineSdk(callback) == null) {
            return;
        }
        listInstalledMapTileRegions(new BoundaryCallback(includeAllEdgeCases, callback));
    }

    /**
     * A null or empty list, or one with no usable ids, succeeds synchronously with an empty list.
     * includeAllEdgeCases is passed on as computeMultipolySize for the batch lookup.
     */
    public static void getInstalledMapTileRegionBoundary(
            @Nullable List<OfflineInstalledRegion> installedRegions,
            boolean includeAllEdgeCases,
            @NonNull NBNavigationTaskCallback<List<OfflineRegionBoundary>> callback
    ) {
        if (installedRegions == null || installedRegions.isEmpty()) {
            callback.onSuccess(Collections.emptyList());
            return;
        }

        // A LinkedHashSet drops duplicates and keeps first-seen order. Null entries and ids of 0
        // or below are skipped, so regions ids 7, 0, 7, null, 3 become the batch [7, 3].
        LinkedHashSet<Long> deduped = new LinkedHashSet<>();
        for (int i = 0; i < installedRegions.size(); i++) {
            OfflineInstalledRegion region = installedRegions.get(i);
            if (region == null) {
                continue;
            }
            long regionId = region.getRegionId();
            if (regionId > 0L) {
                deduped.add(regionId);
            }
        }
        if (deduped.isEmpty()) {
            callback.onSuccess(Collections.emptyList());
            return;
        }

        // The set is unboxed into a primitive array because the batch overload takes long[].
        long[] regionIds = new long[deduped.size()];
        int idx = 0;
        for (Long regionId : deduped) {
            regionIds[idx++] = regionId;
        }
        getOfflineRegionBoundary(regionIds, includeAllEdgeCases, callback);
    }

    /** Fetches the boundary at {@code index}; the batch callback continues with the next id. */
    public static void getOfflineRegionBoundaryBatchInternal(
            @NonNull OfflineNavigationSdk sdk,
            @NonNull long[] regionIds,
            int index,
            boolean computeMultipolySize,
            @NonNull List<OfflineRegionBoundary> results,
            @NonNull NBNavigationTaskCallback<List<OfflineRegionBoundary>> callback
    ) {
        // This is the recursion's end. With 3 ids, requests run for indexes 0, 1 and 2, and the
        // call with index 3 delivers the shared results list. The same list instance is appended
        // to across all steps.
        if (index >= regionIds.length) {
            callback.onSuccess(results);
            return;
        }
        // BoundaryBatchCallback receives everything needed to call back into this method for the
        // next index.
        OfflineNavigationAsync.getRegionBoundary(
                sdk,
                regionIds[index],
                computeMultipolySize,
                new BoundaryBatchCallback(
                        sdk,
                        regionIds,
                        index,
                        computeMultipolySize,
                        results,
                        callback));
    }

    /**
     * Runs the engine's health check asynchronously on the registered SDK.
     */
    private static void checkOfflineHealth(@NonNull NBNavigationTaskCallback<HealthStatus> callback) {
        OfflineNavigationSdk sdk = requireOfflineSdk(callback);
        if (sdk == null) {
            return;
        }
        OfflineNavigationAsync.healthCheck(sdk, callback);
    }

    /**
     * The registered SDK is captured outside the lock and rechecked inside it. If it is unchanged,
     * the generation is bumped so a pending initialize completion is ignored, the state is reset,
     * waiters are drained and the SDK is unregistered. Only after that are the waiters failed and
     * the engine asked to shut down.
     */
    private static void shutdownOffline(
            @NonNull NBNavigationTaskCallback<Void> callback
    ) {
        OfflineNavigationSdk sdkAtRequest = requireOfflineSdk(callback);
        if (sdkAtRequest == null) {
            return;
        }
        List<NBNavigationTaskCallback<Void>> initializationCallbacks = Collections.emptyList();
        boolean ownershipChanged = false;
        synchronized (OFFLINE_ENGINE_LOCK) {
            // Another thread may have registered a different SDK since requireOfflineSdk ran.
            // Shutting down a stale reference would then unregister an SDK this request never saw,
            // so the request is refused instead.
            if (getOfflineNavigationSdk() != sdkAtRequest) {
                ownershipChanged = true;
            } else {
                offlineInitializationGeneration++;
                offlineInitializationState = OfflineInitializationState.IDLE;
                initializationCallbacks = drainOfflineInitializationCallbacksLocked();
                sharedOfflineNavigationEngine = null;
                applyOfflineNavigationSdk(null);
            }
        }
        if (ownershipChanged) {
            dispatchOfflineApiErrorOnMain(callback,
                    new IllegalStateException(
                            "Offline engine was replaced before shutdown started."));
            return;
        }
        // A single exception instance is shared by all waiters, each of whom receives it through
        // the main-thread error path.
        Throwable initializationStopped =
                new IllegalStateException("Offline initialization was stopped by shutdown.");
        for (NBNavigationTaskCallback<Void> pending : initializationCallbacks) {
            dispatchOfflineApiErrorOnMain(pending, initializationStopped);
        }
        // The caller's callback is wrapped in NavigationTaskCallbackWrapper before being handed to
        // the asynchronous shutdown.
        OfflineNavigationAsync.shutdown(sdkAtRequest, new NavigationTaskCallbackWrapper(callback));
    }

    /**
     * The routing half is read fresh from the registry, so changing the policy leaves the routing
     * settings as they currently are.
     */
    public static void setOfflineDownloadNetworkPolicy(
            @NonNull OfflineDownloadNetworkPolicy downloadNetworkPolicy) {
        setNavigationRuntimeConfig(new NavigationRuntimeConfig(
                getRoutingConfig(),
                downloadNetworkPolicy));
    }

    @NonNull
    public static OfflineDownloadNetworkPolicy getOfflineDownloadNetworkPolicy() {
        return navigationRuntimeConfig.getOfflineDownloadNetworkPolicy();
    }

    /**
     * Maps any throwable to the structured error that NBNavigationApiException carries.
     */
    @NonNull
    public static NBNavigationError toNavigationError(@NonNull Throwable error) {
        return NBNavigationErrorMapper.map(error);
    }

    public static boolean isRecoverableError(@NonNull Throwable error) {
        // The recoverable flag comes from the mapped error, so it follows the same mapping rules
        // as toNavigationError.
        return toNavigationError(error).getRecoverable();
    }

    /**
     * Registers an externally created SDK, and it follows all the rules of
     * setOfflineNavigationSdk.
     */
    private static void setEngine(@Nullable OfflineNavigationSdk sdk) {
        setOfflineNavigationSdk(sdk);
    }

    @NonNull
    public static String buildConfig(@NonNull String accessKey, @NonNull String alias) {
        return buildOfflineConfig(accessKey, alias);
    }

    @NonNull
    public static String sdkVersion() {
        return getOfflineSdkVersion();
    }

    @NonNull
    public static String engineVersion() {
        return getOfflineEngineVersion();
    }

    public static void setDownloadNetworkPolicy(
            @NonNull OfflineDownloadNetworkPolicy downloadNetworkPolicy) {
        setOfflineDownloadNetworkPolicy(downloadNetworkPolicy);
    }

    @NonNull
    public static OfflineDownloadNetworkPolicy getDownloadNetworkPolicy() {
        return getOfflineDownloadNetworkPolicy();
    }

    /**
     * Builds a new RoutingConfig from the mode alone, so any other routing settings are replaced
     * by that constructor's values before normalization.
     */
    public static void setRuntimeConfig(
            @NonNull RouteMode routeMode,
            @NonNull OfflineDownloadNetworkPolicy downloadNetworkPolicy
    ) {
        setNavigationRuntimeConfig(new NavigationRuntimeConfig(
                new RoutingConfig(routeMode),
                downloadNetworkPolicy
        ));
    }

    /** Falls back to SMART when no route mode is configured. */
    @NonNull
    public static RouteMode getRouteMode() {
        // The routing config is read through getRoutingConfig, which also refreshes the cached
        // runtime config as a side effect.
        RouteMode routeMode = getRoutingConfig().getMode();
        return routeMode != null ? routeMode : RouteMode.SMART;
    }

    /** Sets the base URI used for routing requests. */
    public static void setApiBaseUri(@NonNull String baseUrl) {
        RouteFetcher.setApiBaseUri(baseUrl);
    }

    /** Getter exposes the configured base URL for routing requests. */
    @NonNull
    public static String getApiBaseUri() {
        return RouteFetcher.getApiBaseUri();
    }

    /** Convenience wrapper for initializeOffline(callback). */
    public static void initialize(@NonNull NBNavigationTaskCallback<Void> callback) {
        initializeOffline(callback);
    }

    /**
     * Convenience wrapper for syncOfflineRegionList(AUTO, callback).
     */
    public static void syncRegions(@NonNull NBNavigationTaskCallback<OfflineRegionCatalogSyncResult> result) {
        syncOfflineRegionList(RegionListSyncMode.AUTO, result);
    }

    /**
     * Convenience wrapper for syncOfflineRegionList(mode, callback).
     */
    public static void syncRegions(
            @NonNull RegionListSyncMode mode,
            @NonNull NBNavigationTaskCallback<OfflineRegionCatalogSyncResult> result
    ) {
        syncOfflineRegionList(mode, result);
    }

    /** Initiates a download using the configured network policy. */
    public static void downloadRegion(long regionId, @NonNull NBNavigationTaskCallback<OfflineRegionDownloadData> callback) {
        // A variant id of 0 is passed for the default download.
        downloadRegion(regionId, 0L, callback);
    }

    /**
     * The network policy is read at call time, so a policy change affects only downloads started
     * afterwards.
     */
    private static void downloadRegion(
            long regionId,
            long variantId,
            @NonNull NBNavigationTaskCallback<OfflineRegionDownloadData> callback
    ) {
        OfflineNavigationSdk sdk = requireOfflineSdk(callback);
        if (sdk == null) {
            return;
        }
        OfflineNavigationAsync.downloadRegionData(
                sdk,
                regionId,
                variantId,
                getOfflineDownloadNetworkPolicy(),
                callback);
    }

    /**
     * A null progress listener is passed through as is. The policy is read at resume time, just as
     * it is for a fresh download.
     */
    private static void resumeRegionDownload(
            long regionId,
            long variantId,
            @Nullable RegionDownloadProgressListener progressListener,
            @NonNull NBNavigationTaskCallback<OfflineRegionResumeData> callback
    ) {
        OfflineNavigationSdk sdk = requireOfflineSdk(callback);
        if (sdk == null) {
            return;
        }
        OfflineNavigationAsync.resumeRegionDownload(
                sdk,
                regionId,
                variantId,
                getOfflineDownloadNetworkPolicy(),
                progressListener,
                callback);
    }

    /**
     * Fails through requireOfflineSdk when no SDK is registered; otherwise it is forwarded
     * asynchronously.
     */
    public static void cancelRegionDownload(long regionId, @NonNull NBNavigationTaskCallback<OfflineRegionCancelData> callback) {
        OfflineNavigationSdk sdk = requireOfflineSdk(callback);
        if (sdk == null) {
            return;
        }
        OfflineNavigationAsync.cancelRegionDownload(sdk, regionId, callback);
    }

    /**
     * Removes all stored data for the region through the registered SDK and reports the result
     * through the callback.
     */
    public static void deleteRegionAllData(long regionId, @NonNull NBNavigationTaskCallback<OfflineRegionDeleteData> callback) {
        OfflineNavigationSdk sdk = requireOfflineSdk(callback);
        if (sdk == null) {
            return;
        }
        OfflineNavigationAsync.deleteRegionAllData(sdk, regionId, callback);
    }

    /** Convenience wrapper for fetchOfflineRegionDetail(regionId, callback). */
    public static void fetchRegionDetail(long regionId, @NonNull NBNavigationTaskCallback<OfflineRegionDetailSummary> result) {
        fetchOfflineRegionDetail(regionId, result);
    }

    /** Convenience wrapper for getOfflineRegionBoundary(regionId, callback). */
    public static void getRegionBoundary(long regionId, @NonNull NBNavigationTaskCallback<OfflineRegionBoundary> result) {
        getOfflineRegionBoundary(regionId, result);
    }

    /** Convenience wrapper for getOfflineRegionBoundary(regionIds, callback). */
    public static void getRegionBoundary(@NonNull long[] regionIds, @NonNull NBNavigationTaskCallback<java.util.List<OfflineRegionBoundary>> result) {
        getOfflineRegionBoundary(regionIds, result);
    }

    /** Convenience wrapper for getOfflineRegionBoundary(regionIds, computeMultipolySize, callback). */
    public static void getRegionBoundary(@NonNull long[] regionIds, boolean computeMultipolySize, @NonNull NBNavigationTaskCallback<java.util.List<OfflineRegionBoundary>> result) {
        getOfflineRegionBoundary(regionIds, computeMultipolySize, result);
    }

    /** Convenience wrapper for checkOfflineHealth(callback). */
    public static void healthCheck(@NonNull NBNavigationTaskCallback<HealthStatus> result) {
        checkOfflineHealth(result);
    }

    /**
     * Follows the same pattern as cancel: it checks that an SDK is registered and then forwards
     * the request asynchronously.
     */
    public static void pauseRegion(long regionId, @NonNull NBNavigationTaskCallback<OfflineRegionPauseData> callback) {
        OfflineNavigationSdk sdk = requireOfflineSdk(callback);
        if (sdk == null) {
            return;
        }
        OfflineNavigationAsync.pauseRegionDownload(sdk, regionId, callback);
    }

    /** Convenience wrapper for resumeRegionDownload without a variant or progress listener. */
    public static void resumeRegion(long regionId, @NonNull NBNavigationTaskCallback<OfflineRegionResumeData> callback) {
        // A variant id of 0 and no progress listener are passed, matching what
        // downloadRegion(regionId, callback) uses.
        resumeRegionDownload(regionId, 0L, null, callback);
    }

    private static void resumeRegion(
            long regionId,
            long variantId,
            @Nullable RegionDownloadProgressListener progressListener,
            @NonNull NBNavigationTaskCallback<OfflineRegionResumeData> callback
    ) {
        resumeRegionDownload(regionId, variantId, progressListener, callback);
    }

    /**
     * Convenience wrapper for cancelRegionDownload(regionId, callback).
     */
    public static void cancelRegion(long regionId, @NonNull NBNavigationTaskCallback<OfflineRegionCancelData> callback) {
        cancelRegionDownload(regionId, callback);
    }

    /** Defaults to the United States region list. */
    public static void fetchRegionLists(@NonNull NBNavigationTaskCallback<OfflineRegionListResult> result) {
        fetchRegionLists(null, result);
    }

    /**
     * A null or empty country falls back to the United States.
     */
    public static void fetchRegionLists(@Nullable String country, @NonNull NBNavigationTaskCallback<OfflineRegionListResult> result) {
        // TextUtils.isEmpty treats both null and "" as empty. The SDK is passed as is, possibly
        // null, without the requireOfflineSdk check the other region calls make.
        String resolvedCountry = TextUtils.isEmpty(country) ? "United States" : country;
        OfflineNavigationAsync.fetchRegionListsByCountry(internalGetOfflineNavigationSdk(), resolvedCountry, result);
    }

    @Nullable
    public static OfflineCountyQueryTask getCountiesInRadius(
            final double lat,
            final double lon,
            final double radius,
            @NonNull NBNavigationTaskCallback<OfflineRegionListResult> result
    ) {
        // Uses a default OfflineCountyQueryOptions and no progress listener.
        return getCountiesInRadius(lat, lon, radius,
                new OfflineCountyQueryOptions(), null, result);
    }

    /**
     * Rejects null options or a missing SDK before starting the query.
     */
    @Nullable
    public static OfflineCountyQueryTask getCountiesInRadius(
            final double lat,
            final double lon,
            final double radius,
            @NonNull OfflineCountyQueryOptions options,
            @Nullable OfflineCountyQueryProgressListener progressListener,
            @NonNull NBNavigationTaskCallback<OfflineRegionListResult> result
    ) {
        // This guards callers that ignore @NonNull. The error is delivered synchronously on the
        // caller's thread through dispatchOfflineApiError rather than the main-thread variant, and
        // no task handle is returned.
        if (options == null) {
            dispatchOfflineApiError(result,
                    new IllegalArgumentException("options must not be null"));
            return null;
        }
        OfflineNavigationSdk sdk = requireOfflineSdk(result);
        if (sdk == null) {
            return null;
        }
        // The task handle comes straight from the async layer. null is returned only from the
        // early exits above.
        return OfflineNavigationAsync.fetchRegionListsInRadius(
                sdk, lat, lon, radius, options, progressListener, result
        );
    }

    @Nullable
    public static OfflineCountyQueryTask getCountiesAlongRoute(
            @NonNull DirectionsRoute route,
            @NonNull NBNavigationTaskCallback<OfflineRegionListResult> result
    ) {
        // Uses default query options and no progress listener.
        return getCountiesAlongRoute(route, new OfflineCountyQueryOptions(), null, result);
    }

    /**
     * Rejects a null route, null options or a missing SDK before starting the query.
     */
    @Nullable
    public static OfflineCountyQueryTask getCountiesAlongRoute(
            @NonNull DirectionsRoute route,
            @NonNull OfflineCountyQueryOptions options,
            @Nullable OfflineCountyQueryProgressListener progressListener,
            @NonNull NBNavigationTaskCallback<OfflineRegionListResult> result
    ) {
        // The checks run in order: route, then options, then SDK. Each failure reports
        // synchronously to the callback and returns null.
        if (route == null) {
            dispatchOfflineApiError(result,
                    new IllegalArgumentException("route must not be null"));
            return null;
        }
        if (options == null) {
            dispatchOfflineApiError(result,
                    new IllegalArgumentException("options must not be null"));
            return null;
        }
        OfflineNavigationSdk sdk = requireOfflineSdk(result);
        if (sdk == null) {
            return null;
        }
        return OfflineNavigationAsync.fetchRegionListsAlongRoute(
                sdk, route, options, progressListener, result
        );
    }

    /** Returns false when the Maps SDK has no application context. */
    public static boolean isMapTilePreviewStylesCached() {
        // Both this check and the preview cache query need the Maps SDK application context.
        Context applicationContext = Garvevel.getApplicationContext();
        if (applicationContext == null) {
            return false;
        }
        return MapTileOfflineDownload.isPreviewStylesCached(applicationContext);
    }

    private static void beginMapTileDownloadPage(@NonNull LifecycleOwner lifecycleOwner) {
        beginMapTileDownloadPage(lifecycleOwner, null);
    }

    /**
     * Without an application context this does nothing and reports nothing, so the caller gets no
     * signal that the page was not begun.
     */
    private static void beginMapTileDownloadPage(
            @NonNull LifecycleOwner lifecycleOwner,
            @Nullable Bundle savedInstanceState
    ) {
        Context applicationContext = Garvevel.getApplicationContext();
        if (applicationContext == null) {
            return;
        }
        MapTileOfflineDownload.beginDownloadPage(
                applicationContext,
                lifecycleOwner,
                savedInstanceState);
    }

    /**
     * Like begin, this silently does nothing when there is no application context.
     */
    private static void endMapTileDownloadPage(@NonNull LifecycleOwner lifecycleOwner) {
        Context applicationContext = Garvevel.getApplicationContext();
        if (applicationContext == null) {
            return;
        }
        MapTileOfflineDownload.endDownloadPage(applicationContext, lifecycleOwner);
    }

    /** Convenience wrapper for beginMapTileDownloadPage(lifecycleOwner, null). */
    public static void beginDownloadPage(@NonNull LifecycleOwner lifecycleOwner) {
        // Equivalent to the two-argument overload with a null saved state.
        beginMapTileDownloadPage(lifecycleOwner, null);
    }

    public static void beginDownloadPage(
            @NonNull LifecycleOwner lifecycleOwner,
            @Nullable Bundle savedInstanceState
    ) {
        beginMapTileDownloadPage(lifecycleOwner, savedInstanceState);
    }

    /** Convenience wrapper for endMapTileDownloadPage(lifecycleOwner). */
    public static void endDownloadPage(@NonNull LifecycleOwner lifecycleOwner) {
        endMapTileDownloadPage(lifecycleOwner);
    }

    /**
     * Returns false without an application context; otherwise it returns what
     * MapTileOfflineDownload reports for focusing that region on the given map.
     */
    @MainThread
    public static boolean focusMapTilePreviewRegion(@NonNull GarvevelMap mapboxMap, long regionId) {
        Context applicationContext = Garvevel.getApplicationContext();
        if (applicationContext == null) {
            return false;
        }
        return MapTileOfflineDownload.focusPreviewRegion(applicationContext, mapboxMap, regionId);
    }

    /**
     * Pending initialize callbacks fail with the same shutdown cause.
     */
    public static void shutdown(@NonNull NBNavigationTaskCallback<Void> callback) {
        // Shutdown goes through shutdownOffline, which refuses the request if the registered SDK
        // changed after it was first read.
        shutdownOffline(callback);
    }

    /**
     * Subscribe to offline progress updates; returns a handle to unsubscribe.
     */
    @NonNull
    public static OfflineProgressSubscription observeOfflineProgress(@NonNull OfflineProgressListener listener) {
        // The listener is registered before the subscription handle is built, and
        // OfflineProgressSubscriptionImpl is given the same listener instance.
        addOfflineProgressListener(listener);
        return new OfflineProgressSubscriptionImpl(listener);
    }

    /** Attaches a progress listener and starts the observer; reports an empty list without an application context. */
    public static void addOfflineProgressListener(@NonNull OfflineProgressListener listener) {
        // Without an application context the listener receives one empty progress list
        // synchronously and is never registered with the observer.
        Context applicationContext = Garvevel.getApplicationContext();
        if (applicationContext == null) {
            listener.onProgress(Collections.emptyList());
            return;
        }
        // The listener is added before start so it is in place for the first update. start is
        // called on every addition, each time with a new NavigationOfflineSdkProvider.
        OfflineProgressObserver.addListener(listener);
        OfflineProgressObserver.start(applicationContext, new NavigationOfflineSdkProvider());
    }

    public static void removeOfflineProgressListener(@NonNull OfflineProgressListener listener) {
        OfflineProgressObserver.removeListener(listener);
    }

    /**
     * Stops the shared observer, which affects every registered listener and not just one
     * caller's.
     */
    public static void stopOfflineProgressObserver() {
        OfflineProgressObserver.stop();
    }

    /**
     * Primary entry point for route fetching using RouteRequestParams.
     * 
     * @param params The route request parameters
     * @param callback The callback to receive the routing result
     */
    public static void fetchRoute(@NonNull RouteRequestParams params, @NonNull GarvevelRoutingCallback callback) {
        // A null routing config is passed here. The overload below passes an explicit config to
        // RoutingHolder.route instead.
        RoutingHolder.route(params, null, callback);
    }

    /**
     * Convenience method for fetching routes with a specific routing configuration.
     * 
     * @param params The route request parameters
     * @param routingConfig The routing configuration to use
     * @param callback The callback to receive the routing result
     */
    public static void fetchRoute(@NonNull RouteRequestParams params, @NonNull RoutingConfig routingConfig, @NonNull GarvevelRoutingCallback callback) {
        RoutingHolder.route(params, routingConfig, callback);
    }

    public static void fetchRoute(Point origin, Point destination, String language, GarvevelRoutingCallback callback) {
        assert Garvevel.getAccessKey() != null;
        // The request is fixed to car mode with a full overview, metric units and alternatives
        // with altCount 2. The departure time is the current epoch time in seconds:
        // 1,700,000,000,123 ms divided by 1000 gives 1,700,000,000, which fits in an int.
        RouteRequestParams params = RouteRequestParams.builder().baseUrl(Garvevel.getBaseUri())
                .key(Garvevel.getAccessKey())
                .mode("car")
                .overview("full")
                .language(language)
                .origin(origin)
                .destination(destination)
                .alternatives(true)
                .departureTime((int) (System.currentTimeMillis() / 1000))
                .altCount(2)
                .unit("metric")
                .build();
        fetchRoute(params, callback);
    }

    /**
     * 调用方是否设置departureTime，此时会穿越时间
     * @param origin
     * @param destination
     * @param builder
     * @param callback
     */
    public static void fetchRoute(Point origin, Point destination, RouteRequestParams.Builder builder, GarvevelRoutingCallback callback) {
        // The caller's builder is changed in place, and any departureTime already set on it is
        // overwritten with the current time.
        builder.origin(origin).destination(destination).departureTime((int) (System.currentTimeMillis() / 1000));
        fetchRoute(builder.build(), callback);
    }

    public static void fetchRoute(Point origin, Point destination, RouteRequestParams.Builder builder, Callback<DirectionsResponse> callback) {
        // This overload bypasses RoutingHolder and sends the request straight to RouteFetcher with
        // a Retrofit callback.
        builder.origin(origin).destination(destination).departureTime((int) (System.currentTimeMillis() / 1000));
        RouteFetcher.getRoute(builder.build(), callback);
    }

    public static void fetchRoute(Point origin, Point destination, Callback<DirectionsResponse> callback) {
        RouteRequestParams.Builder builder = RouteRequestParams.builder();

        // Only origin, destination and departure time are set here; every other field keeps the
        // builder's default.
        builder.origin(origin).destination(destination).departureTime((int) (System.currentTimeMillis() / 1000));
        RouteFetcher.getRoute(builder.build(), callback);
    }

    public static void fetchRoute(Point origin, Point destination, String mode,
                              Callback<DirectionsResponse> callback) {
        RouteRequestParams.Builder builder = RouteRequestParams.builder();
        // Besides the endpoints and departure time, only the mode string is set.
        builder.origin(origin).mode(mode).destination(destination).departureTime((int) (System.currentTimeMillis() / 1000));
        RouteFetcher.getRoute(builder.build(), callback);
    }

    public static void fetchRoute(Point origin, Point destination, String mode, String unit,
                              Callback<DirectionsResponse> callback) {
        RouteRequestParams.Builder builder = RouteRequestParams.builder();
        // The unit is set alongside the mode; the rest of the builder stays at its defaults.
        builder.origin(origin).destination(destination).unit(unit).mode(mode).departureTime((int) (System.currentTimeMillis() / 1000));

        RouteFetcher.getRoute(builder.build(), callback);
    }

    public static void fetchRoute(Point origin, Point destination, RouteRequestParams params,
                                  Callback<DirectionsResponse> callback) {
        // toBuilder starts from the caller's params, and then origin, destination and departure
        // time override whatever the params held.
        RouteRequestParams.Builder builder = params.toBuilder();
        builder.origin(origin).destination(destination).departureTime((int) (System.currentTimeMillis() / 1000));
        RouteFetcher.getRoute(builder.build(), callback);
    }

    /**
     * 调用方是否设置departureTime，此时会穿越时间
     * @param originalShape
     * @param originalShapeType
     * @param callback
     */
    public static void fetchRouteWithGeometry(@NonNull String originalShape, @NonNull String originalShapeType,
            Callback<DirectionsResponse> callback) {
        RouteRequestParams.Builder builder = RouteRequestParams.builder();
        // A shape and its type describe the route in place of origin and destination, and the
        // departure time is again set to now.
        builder.originalShape(originalShape)
                .originalShapeType(originalShapeType)
                .departureTime((int) (System.currentTimeMillis() / 1000));
        RouteFetcher.getRoute(builder.build(), callback);
    }

    /**
     * 调用方是否设置departureTime，此时会穿越时间
     * @param originalShape
     * @param originalShapeType
     * @param params
     * @param callback
     */
    public static void fetchRouteWithGeometry(@NonNull String originalShape, @NonNull String originalShapeType,
                              @NonNull RouteRequestParams params, Callback<DirectionsResponse> callback) {
        RouteRequestParams.Builder builder = params.toBuilder();
        builder.originalShape(originalShape)
                .originalShapeType(originalShapeType)
                .departureTime((int) (System.currentTimeMillis() / 1000));
        RouteFetcher.getRoute(builder.build(), callback);
    }

    public static void fetchRouteWithGeometry(@NonNull String originalShape, @NonNull String originalShapeType,
                              boolean retry, Callback<DirectionsResponse> callback) {
        // Starts from empty params built by a fresh builder and forwards the retry flag.
        fetchRouteWithGeometry(originalShape, originalShapeType, RouteRequestParams.builder().build(),
                retry, callback);
    }

    public static void fetchRouteWithGeometry(@NonNull String originalShape, @NonNull String originalShapeType,
                              @NonNull RouteRequestParams params, boolean retry,
                                              Callback<DirectionsResponse> callback) {
        RouteRequestParams.Builder builder = params.toBuilder();
        // With retry set, the request carries RouteRetryCallback, which holds the request that was
        // sent, the shape and the caller's original params. Without retry, the same builder
        // settings are sent with the caller's callback directly.
        RouteRequestParams failRouteParams =  builder.originalShape(originalShape)
                .originalShapeType(originalShapeType)
                .departureTime((int) (System.currentTimeMillis() / 1000))
                .build();
        if (retry) {
            RouteFetcher.getRoute(failRouteParams,
                    new RouteRetryCallback(failRouteParams, originalShape, params, callback));
        }else {
            RouteFetcher.getRoute(builder.build(), callback);
        }
    }

    public static void fetchRouteWithGeometry(@NonNull String originalShape, @NonNull String originalShapeType,
                              @NonNull Point origin, @NonNull Point destination,
                              Callback<DirectionsResponse> callback) {
        fetchRouteWithGeometry(originalShape, originalShapeType, origin, destination,
                RouteRequestParams.builder().build(), callback);
    }

    public static void fetchRouteWithGeometry(@NonNull String originalShape, @NonNull String originalShapeType,
                              @NonNull Point origin, @NonNull Point destination,
                              @NonNull RouteRequestParams params,
                              Callback<DirectionsResponse> callback) {
        // RouteFetchCallback receives the endpoints and the caller's original params, so the
        // response can be handled with them in hand.
        RouteRequestParams.Builder builder = params.toBuilder();
        builder.originalShape(originalShape)
                .originalShapeType(originalShapeType)
                .departureTime((int) (System.currentTimeMillis() / 1000));
        RouteFetcher.getRoute(builder.build(), new RouteFetchCallback(origin, destination, params, callback));
    }


    /**
     * Adds the source of the routes to the routing callback.
     */
    public interface SourceAwareRoutingCallback extends GarvevelRoutingCallback {

        void onRoutingReady(@NonNull List<DirectionsRoute> routes, @NonNull RouteSource source);


        /**
         * The default single-argument form forwards with RouteSource.Online, so an implementer
         * only has to write the two-argument method. Any caller using the inherited form is
         * reported as an online source.
         */
        @Override
        default void onRoutingReady(List<DirectionsRoute> routes) {
            onRoutingReady(routes, RouteSource.Online);
        }
    }

    /**
     * Reads the registry without the lock. On a miss, it reports a recoverable
     * OFFLINE_SDK_NOT_REGISTERED error synchronously on the caller's thread, not posted to the
     * main thread, and returns null for the caller to stop on.
     */
    @Nullable
    private static OfflineNavigationSdk requireOfflineSdk(@NonNull NBNavigationTaskCallback<?> callback) {
        OfflineNavigationSdk sdk = getOfflineNavigationSdk();
        if (sdk != null) {
            return sdk;
        }
        NBNavigationError navigationError = new NBNavigationError(
                NBNavigationErrorCode.OFFLINE_SDK_NOT_REGISTERED,
                "OfflineNavigationSdk not registered. Call NBNavigation.setEngine(...) or initialize()/initializeAndLoadData() first.",
                true,
                "offlineSdkNotRegistered"
        );
        callback.onError(new NBNavigationApiException(navigationError));
        return null;
    }

    private static void dispatchOfflineApiError(
            @NonNull NBNavigationTaskCallback<?> callback,
            @NonNull Throwable throwable
    ) {
        // An exception that is already mapped is passed through unchanged, so it is never wrapped
        // twice. Any other throwable is mapped and wrapped, keeping the original as its cause.
        if (throwable instanceof NBNavigationApiException) {
            callback.onError(throwable);
            return;
        }
        callback.onError(new NBNavigationApiException(NBNavigationErrorMapper.map(throwable), throwable));
    }

    /**
     * Creates the directory if needed and checks that it is a writable directory;
     * a security exception counts as not writable.
     */
    private static boolean ensureWritableDirectory(@Nullable File dir) {
        if (dir == null) {
            return false;
        }
        // A path that exists as a regular file fails the isDirectory check. A directory that
        // mkdirs cannot create returns false before the writability check.
        try {
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    return false;
                }
            }
            return dir.isDirectory() && dir.canWrite();
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /** Publishes the SDK to the routing holder and the strategy registry. */
    private static void applyOfflineNavigationSdk(@Nullable OfflineNavigationSdk sdk) {
        // The SDK is published both to RoutingHolder and to the registry. getOfflineNavigationSdk
        // reads only the registry.
        RoutingHolder.offlineSdk = sdk;
        RoutingStrategyRegistry.setOfflineNavigationSdk(sdk);
        RoutingStrategyRegistry.setOfflineNavigationSdk(sdk);
    }

    /**
     * Exposes the registry's SDK to callers outside this class.
     */
    @Nullable
    public static OfflineNavigationSdk internalGetOfflineNavigationSdk() {
        return getOfflineNavigationSdk();
    }

    /**
     * True whenever the registry holds any SDK, whether an engine or an SDK supplied through
     * setEngine.
     */
    public static boolean internalHasOfflineNavigationSdk() {
        return hasOfflineNavigationSdk();
    }

    /**
     * Unregisters the SDK and resets the initialization state, and any queued initialize callbacks
     * are dropped without being called.
     */
    public static void internalClearOfflineNavigationSdk() {
        clearOfflineNavigationSdk();
    }

    /**
     * Returned by observeOfflineProgress as the handle the caller later uses to cancel its
     * subscription.
     */
    public interface OfflineProgressSubscription {
        void cancel();
    }

}
