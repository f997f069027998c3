/*
 * Runs offline region downloads and prepares offline route requests on top of a native engine
 * reached through the gateway and identified by nativeHandle. A download first checks the
 * lifecycle state and resolves the two API bases. It then runs one native prefetch pass and gives
 * that result to the auto-retrier, which can run more passes with the same arguments. Finally it
 * logs skipped tiles and the outcome, and returns the parsed result. The routing helpers normalize
 * request params, delegate full route replacement to an executor through native callbacks, and
 * enforce leg parity on responses. Tuning, listeners, the cancel flag and the state are volatile
 * so that writes on one thread are seen by others.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.navigation.core.offline.bamboo.BambooGuidanceConfig
import ai.garvevel.navigation.core.offline.datamanagement.OfflineNativeGateway
import ai.garvevel.navigation.core.offline.region.OfflineRegionDownloadResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionTileSkipWarning
import ai.garvevel.navigation.core.offline.region.RegionDownloadAutoRetrier
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener
import ai.garvevel.navigation.core.offline.region.RegionDownloadStatus

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import org.json.JSONObject

class OfflineNavigationEngine(
    private val gateway: OfflineNativeGateway
) : OfflineNavigationSdk {

    /**
     * requireEngineReady accepts INITIALIZED or DATA_LOADED, while requireDataLoaded accepts only
     * DATA_LOADED.
     */
    enum class EngineState {
        CREATED,
        INITIALIZED,
        DATA_LOADED,
        SHUTDOWN
    }

    /**
     * Every gateway call receives this handle, and cancelRoute treats 0L as having no native
     * engine to cancel.
     */
    private var nativeHandle: Long = 0L

    @Volatile
    private var state: EngineState = EngineState.CREATED

    /**
     * Retries region downloads by re-running a single native download pass.
     */
    private val downloadAutoRetrier: RegionDownloadAutoRetrier = RegionDownloadAutoRetrier()

    /**
     * The readiness check runs before anything else, so an engine that is not ready throws
     * IllegalStateException before any logging or native work happens.
     */
    internal suspend fun executeDownloadInternal(
        regionId: Long,
        requestTimestampMs: Long,
        onProgress: RegionDownloadProgressListener?
    ): OfflineRegionDownloadResult {
        requireEngineReady()
        val regionsApiBase = requireRegionsApiBase()
        val tilesApiBase = requireTilesApiBase()
        Log.i(
            "valhalla_mobile",
            "offline download request: region=$regionId requestTimestampMs=$requestTimestampMs " +
                "regionsApiBase=$regionsApiBase tilesApiBase=$tilesApiBase hasProgressListener=${onProgress != null}"
        )

        // Forward native progress updates to the main thread.
        val mainHandler = Handler(Looper.getMainLooper())
        // This stays null when the caller passes no listener, so the native side then gets null
        // and nothing is posted. Otherwise each update is posted to the main looper, so the
        // caller's listener runs there asynchronously and may run after this method has already
        // returned.
        val jniProgressListener: RegionDownloadProgressListener? =
            onProgress?.let { listener ->
                RegionDownloadProgressListener { update ->
                    mainHandler.post { listener.onProgress(update) }
                }
            }

        try {
            // The first pass runs outside the retrier. The retrier receives its result plus a
            // lambda that repeats the pass with identical arguments, and downloadAutoRetrier
            // decides whether and how often that lambda runs.
            val firstResult = runSingleDownloadPass(regionId, requestTimestampMs, regionsApiBase, tilesApiBase, jniProgressListener)
            val result = downloadAutoRetrier.run(firstResult) {
                runSingleDownloadPass(regionId, requestTimestampMs, regionsApiBase, tilesApiBase, jniProgressListener)
            }
            // The summary is logged only when at least one retry actually ran.
            if (result.autoRetryAttempts > 0) {
                Log.i(
                    "valhalla_mobile",
                    "download auto-retry summary: region=$regionId retries=${result.autoRetryAttempts} " +
                        "done=${result.tilesDone}/${result.tilesTotal} status=${result.downloadStatus.raw}"
                )
            }

            // The result's skip counts and its listed warnings are passed on as named arguments so
            // they can be summarized and listed.
            logTileSkipWarnings(
                "downloadRegion", regionId,
                keptCount = result.planTileCount,
                skippedCount = result.tilesSkippedCount,
                rawCount = result.tileListRawCount,
                manifestSkipped = result.manifestSkippedCount,
                downloadSkipped = result.downloadSkippedCount,
                warnings = result.tileSkipWarnings,
            )

            // Success needs both a status other than FAILED and no failed tiles. For example, a
            // non-FAILED status with downloadFailedCount = 2 takes the warning branch. In both
            // branches the result is returned rather than thrown.
            val ok = result.downloadStatus != RegionDownloadStatus.FAILED && result.downloadFailedCount <= 0
            if (ok) {
                Log.i(
                    "valhalla_mobile",
                    "offline download completed: region=$regionId status=${result.downloadStatus.raw} " +
                        "done=${result.tilesDone}/${result.tilesTotal} success=${result.downloadSuccessCount} " +
                        "failed=${result.downloadFailedCount}"
                )
            } else {
                Log.w(
                    "valhalla_mobile",
                    "offline download finished with failed tiles: region=$regionId status=${result.downloadStatus.raw} " +
                        "plan=${result.planTileCount} failed=${result.downloadFailedCount} " +
                        "done=${result.tilesDone}/${result.tilesTotal} interrupted=${result.interrupted} " +
                        "interruptReason=${result.interruptReason} errorCode=${result.errorCode}"
                )
            }
            return result
        } catch (e: Throwable) {
            // Any Throwable is caught here, including the NavigationException from
            // runSingleDownloadPass. It is logged with the request context and then rethrown
            // unchanged.
            Log.e(
                "valhalla_mobile",
                "offline download failed: region=$regionId requestTimestampMs=$requestTimestampMs " +
                    "regionsApiBase=$regionsApiBase tilesApiBase=$tilesApiBase error=${e.message}",
                e
            )
            throw e
        }
    }

    /**
     * Performs one native prefetch and parses its JSON. Only a NativeException is converted,
     * through its errorCode and errorJson, into a NavigationException; any other exception
     * propagates as it is.
     */
    private fun runSingleDownloadPass(
        regionId: Long,
        requestTimestampMs: Long,
        regionsApiBase: String,
        tilesApiBase: String,
        jniProgressListener: RegionDownloadProgressListener?,
    ): OfflineRegionDownloadResult {
        return try {
            val json = gateway.nativePrefetchRegionTiles(
                nativeHandle,
                regionId,
                regionsApiBase,
                tilesApiBase,
                requestTimestampMs,
                jniProgressListener
            )
            OfflineRegionDownloadResult.fromJson(json)
        } catch (e: NativeException) {
            Log.e(
                "valhalla_mobile",
                "offline download native error: region=$regionId requestTimestampMs=$requestTimestampMs " +
                    "regionsApiBase=$regionsApiBase tilesApiBase=$tilesApiBase " +
                    "errorCode=${e.errorCode} errorJson=${e.errorJson}",
                e
            )
            throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
        }
    }

    /**
     * Each call overwrites latest.json inside a cache subdirectory and then broadcasts its path in
     * an intent limited to this app's package. The method returns silently when no application
     * context is set.
     */
    private fun publishRouteDebugSnapshot(requestPayload: String, gorouteAdapted: String, bambooPost: String) {
        val context = applicationContext ?: return
        try {
            val dir = java.io.File(context.cacheDir, "offline-route-debug")
            dir.mkdirs()
            val file = java.io.File(dir, "latest.json")
            // Each of the three strings must parse as a JSON object; a parse or IO failure is
            // caught below and becomes a warning log.
            file.writeText(
                org.json.JSONObject()
                    .put("request_payload", org.json.JSONObject(requestPayload))
                    .put("goroute_adapted", org.json.JSONObject(gorouteAdapted))
                    .put("bamboo_post", org.json.JSONObject(bambooPost))
                    .toString()
            )
            context.sendBroadcast(
                android.content.Intent("ai.garvevel.navigation.OFFLINE_ROUTE_DEBUG_SNAPSHOT")
                    .setPackage(context.packageName)
                    .putExtra("snapshot_path", file.absolutePath)
            )
        } catch (e: Throwable) {
            android.util.Log.w("valhalla_mobile", "route debug snapshot unavailable: ${e.message}")
        }
    }

    /**
     * Builds the params again, replacing only language and road info, and keeps every other field
     * from the input.
     */
    private fun normalizeRouteParams(params: RouteRequestParams): RouteRequestParams {
        val language = checkLanguageParams(params.language())
        val roadInfo = ensureMaxSpeedInRoadInfo(params.roadInfo())
        return params.toBuilder()
            .language(language)
            .roadInfo(roadInfo)
            .build()
    }

    // Blank language becomes empty; zh maps to zh-Hans.
    private fun checkLanguageParams(language: String?): String {
        // Matching is exact: "zh" becomes "zh-Hans", while "ZH" or "en" is returned unchanged.
        if (language.isNullOrBlank()) return ""
        return if (language == "zh") "zh-Hans" else language
    }

    // Road info normalization is delegated to ValhallaRoadInfoFilterMapper.
    private fun ensureMaxSpeedInRoadInfo(roadInfo: List<String>?): List<String> {
        return ValhallaRoadInfoFilterMapper.normalizeRoadInfo(roadInfo)
    }

    private fun buildValhallaRoutePayload(params: RouteRequestParams): String {
        return ValhallaRoutePayloadMapper.buildRoutePayload(params)
    }

    /**
     * The executor receives three callbacks. The first sends a payload to the native ROUTE action
     * with no listener. The second parses a raw response and keeps only the first element of the
     * pair, dropping the phase timeline. The third post-processes a route with the given guidance
     * config. A NativeException raised from any of them surfaces here as a NavigationException.
     */
    private fun executeFullRouteReplacementLocked(
        params: RouteRequestParams,
        guidanceConfig: BambooGuidanceConfig,
        baseRouteParams: RouteRequestParams?,
        baseLegCount: Int,
        activeLegIndex: Int,
        deadline: RerouteDeadline
    ): FullRouteReplacementExecutor.Result {
        return try {
            FullRouteReplacementExecutor.execute(
                params,
                baseRouteParams,
                baseLegCount,
                activeLegIndex,
                deadline,
                guidanceConfig,
                { payload ->
                    gateway.nativeRequest(nativeHandle, ActionType.ROUTE.value, payload, null)
                },
                { raw -> parseAndStripPhaseTimeline(raw).first },
                { nativeRoute -> processBambooEnvelopeLocked(nativeRoute, guidanceConfig) }
            )
        } catch (e: NativeException) {
            throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
        }
    }

    // Multi-leg parity: N≥3 locations must have N−1 legs.
    private fun requireMultiLegTripParity(valhallaJson: String, requestLocationCount: Int) {
        // A response missing trip, locations or legs passes without any check.
        val trip = JSONObject(valhallaJson).optJSONObject("trip") ?: return
        val locations = trip.optJSONArray("locations") ?: return
        val legs = trip.optJSONArray("legs") ?: return
        val responseLocationCount = locations.length()
        val responseLegCount = legs.length()
        // The check uses the response's location count. The request count only appears in the log
        // and the exception detail.
        if (responseLocationCount < 3) return
        val expectedLegs = responseLocationCount - 1
        // For example, 4 response locations with 2 legs fails because 3 are expected, and the
        // method throws ExecutionFailed.
        if (responseLegCount != expectedLegs) {
            android.util.Log.w(
                "valhalla_mobile",
                "multi-leg parity failed: requestLocations=$requestLocationCount responseLocations=$responseLocationCount responseLegs=$responseLegCount"
            )
            throw NavigationException.ExecutionFailed(
                "Offline route response has $responseLegCount leg(s) for $responseLocationCount locations; " +
                    "expected $expectedLegs legs (all-break multi-stop parity)",
                "requestLocations=$requestLocationCount responseLocations=$responseLocationCount responseLegs=$responseLegCount"
            )
        }
    }

    /**
     * Logs a summary line, one line per listed warning, and then a remainder line for skips that
     * have no warning entry.
     */
    private fun logTileSkipWarnings(
        context: String,
        regionId: Long,
        keptCount: Int,
        skippedCount: Int,
        rawCount: Int,
        manifestSkipped: Int = 0,
        downloadSkipped: Int = 0,
        warnings: List<OfflineRegionTileSkipWarning> = emptyList(),
    ) {
        // The total adds the detail, manifest and download skip counts; keptCount and rawCount are
        // reported but not added.
        val total = skippedCount + manifestSkipped + downloadSkipped
        // Nothing is logged when no tiles were skipped and no warnings exist.
        if (total <= 0 && warnings.isEmpty()) return
        Log.w(
            "valhalla_mobile",
            "$context skipped tiles: region=$regionId kept=$keptCount detailSkipped=$skippedCount " +
                "manifestSkipped=$manifestSkipped downloadSkipped=$downloadSkipped raw=$rawCount"
        )
        warnings.forEach { warning ->
            Log.w(
                "valhalla_mobile",
                "$context skip: index=${warning.index} level=${warning.level} tile_id=${warning.tileId} reason=${warning.reason}"
            )
        }
        // For example, a total of 10 with 4 listed warnings reports "6 additional skipped tiles
        // not listed".
        if (total > warnings.size) {
            Log.w(
                "valhalla_mobile",
                "$context: ${total - warnings.size} additional skipped tiles not listed"
            )
        }
    }

    private fun requireEngineReady() {
        if (state != EngineState.INITIALIZED && state != EngineState.DATA_LOADED) {
            throw IllegalStateException("Engine not ready (state: $state)")
        }
    }

    private fun requireDataLoaded() {
        if (state != EngineState.DATA_LOADED) {
            throw IllegalStateException("Engine routing data not ready (state: $state)")
        }
    }

    /**
     * Reads the volatile rerouting flag, so callers on any thread see its latest written value.
     */
    val isRerouting: Boolean get() = rerouting

    @Volatile
    private var applicationContext: Context? = null
    @Volatile private var rerouting = false

    @Volatile
    private var rerouteTuning: OfflineRerouteTuning = OfflineRerouteTuning()

    /**
     * Only the normalized form is stored, so getRerouteTuning always returns normalized values.
     */
    fun setRerouteTuning(tuning: OfflineRerouteTuning) {
        rerouteTuning = tuning.normalized()
    }

    fun getRerouteTuning(): OfflineRerouteTuning = rerouteTuning

    @Volatile
    private var rerouteProgressListener: RerouteProgressListener? = null

    @Volatile
    private var routeProgressListener: RouteProgressListener? = null

    @Volatile
    private var routeCancelRequested: Boolean = false

    override fun setRerouteProgressListener(listener: RerouteProgressListener?) {
        rerouteProgressListener = listener
    }

    override fun setRouteProgressListener(listener: RouteProgressListener?) {
        routeProgressListener = listener
    }

    /**
     * The flag is set before the handle check, so a cancel request is recorded even when no native
     * engine exists.
     */
    override fun cancelRoute() {
        routeCancelRequested = true
        val handle = nativeHandle
        if (handle == 0L) return
        // A native cancel failure is only logged; cancelRoute never throws for an Exception raised
        // by nativeCancelRouting.
        try {
            gateway.nativeCancelRouting(handle)
        } catch (e: Exception) {
            Log.w("valhalla_mobile", "cancelRoute native failed: ${e.message}")
        }
    }

}
