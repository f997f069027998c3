/*
 * Exposes offline region queries, downloads and pauses as suspend functions that run on the IO
 * dispatcher and rethrow NativeException as NavigationException built from its error code and
 * JSON. Catalog and detail queries take routingMutex, call requireEngineReady and then pass
 * nativeHandle to the gateway. Downloads and pauses go through downloadCoordinator instead, which
 * must be set before they are called. Companion members build the native config string and report
 * version strings.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.datamanagement.OfflineNativeGateway
import ai.garvevel.navigation.core.offline.region.OfflineRegionCatalog
import ai.garvevel.navigation.core.offline.region.OfflineRegionDetailSummary
import ai.garvevel.navigation.core.offline.region.OfflineRegionDownloadResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionPauseResult
import ai.garvevel.navigation.core.offline.region.RegionDownloadCoordinator
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener
import ai.garvevel.navigation.core.offline.region.normalizeCountryForNativeFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OfflineNavigationEngine internal constructor(
    private val gateway: OfflineNativeGateway,
    private val config: OfflineEngineConfig
) : OfflineNavigationSdk {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Lets only one of listRegions or fetchRegionDetail reach the gateway at a time; a Mutex is
     * not reentrant, so code inside withLock must not call another locked method here.
     */
    private val routingMutex = Mutex()
    private var nativeHandle: Long = 0L
    private var downloadCoordinator: RegionDownloadCoordinator? = null

    companion object {
        /**
         * The native base config is passed through OfflineValhallaConfigAugment.augment, and only
         * the augmented string is returned.
         */
        fun buildConfig(tileExtractPath: String, tileDirPath: String): String {
            val baseConfig = NativeBridge().nativeBuildConfig(tileExtractPath, tileDirPath)

            return OfflineValhallaConfigAugment.augment(baseConfig)
        }

        /**
         * Each read of these properties creates a new NativeBridge and asks native code again;
         * nothing is cached.
         */
        val sdkVersion: String
            get() = NativeBridge().nativeSdkVersion()

        val engineVersion: String
            get() = NativeBridge().nativeEngineVersion()

        val nativeBuildVersion: String
            get() = NativeBridge().nativeNativeBuildVersion()
    }

    override suspend fun listRegions(countries: List<String>?): OfflineRegionCatalog =
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                // The country filter maps three ways: null stays null, an empty list also becomes
                // null, and a list with entries becomes an array of
                // normalizeCountryForNativeFilter results.
                try {
                    // An empty filter is passed to native code as no filter at all
                    val normalizedCountries = countries
                        ?.takeIf { it.isNotEmpty() }
                        ?.map(::normalizeCountryForNativeFilter)
                        ?.toTypedArray()
                    
                    gateway.nativeListRegions(nativeHandle, normalizedCountries)
                } catch (error: NativeException) {
                    // Only NativeException is mapped, so the native error code and JSON reach the
                    // caller; any other exception passes through unchanged.
                    throw NavigationException.fromErrorCode(error.errorCode, error.errorJson)
                }
            }
        }

    override suspend fun fetchRegionDetail(regionId: Long): OfflineRegionDetailSummary =
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    val raw = gateway.nativeFetchRegionDetail(
                        nativeHandle = nativeHandle,
                        regionId = regionId,
                        apiBaseUrl = requireRegionsApiBase()
                    )
                    // The parsed summary is returned unchanged, and its tile counts and skip
                    // warnings are passed to logTileSkipWarnings on the way out.
                    OfflineRegionDetailSummary.fromJson(raw).also { summary ->
                        logTileSkipWarnings(
                            "fetchRegionDetail",
                            regionId,
                            summary.tileCount,
                            summary.tilesSkippedCount,
                            summary.tileListRawCount,
                            tileSkipWarnings = summary.tileSkipWarnings
                        )
                    }
                } catch (error: NativeException) {
                    throw NavigationException.fromErrorCode(error.errorCode, error.errorJson)
                }
            }
        }

    override suspend fun downloadRegion(
        regionId: Long,
        requestTimestampMs: Long,
        onProgress: RegionDownloadProgressListener?
    ): OfflineRegionDownloadResult = withContext(Dispatchers.IO) {
        // Unlike the catalog queries, this takes no routingMutex, so a download request can run
        // alongside listRegions or fetchRegionDetail.
        val coordinator = downloadCoordinator
            ?: throw NavigationException.EngineNotInitialized(
                "download coordinator is not ready"
            )
        coordinator.requestDownload(
            regionId = regionId,
            requestTimestampMs = requestTimestampMs,
            progressListener = onProgress
        )
    }

    override suspend fun pauseRegionDownload(regionId: Long): OfflineRegionPauseResult =
        withContext(Dispatchers.IO) {
            // Throws EngineNotInitialized when no coordinator has been set, before any native call
            // is made.
            val coordinator = downloadCoordinator
                ?: throw NavigationException.EngineNotInitialized(
                    "download coordinator is not ready"
                )
            // A NativeException from the coordinator is rethrown as a NavigationException carrying
            // the same error code and JSON.
            try {
                coordinator.pauseRegionDownload(regionId)
            } catch (error: NativeException) {
                throw NavigationException.fromErrorCode(error.errorCode, error.errorJson)
            }
        }

}
