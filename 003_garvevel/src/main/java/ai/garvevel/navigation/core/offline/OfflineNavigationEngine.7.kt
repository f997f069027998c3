/*
 * Manages offline region data on top of a native engine reached through a gateway. Downloads,
 * resumes and lifecycle-managed cancels go to a download coordinator. Deletes are serialized per
 * region by a gate. Boundary lookups run under a mutex and call native directly. Each path turns a
 * NativeException into a NavigationException, so callers only see that one error type. The
 * coordinator must be set before any download-related call, or those calls throw
 * EngineNotInitialized.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.datamanagement.OfflineNativeGateway
import ai.garvevel.navigation.core.offline.region.OfflineRegionBoundary
import ai.garvevel.navigation.core.offline.region.OfflineRegionCancelResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionDeleteResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionDownloadQueueSnapshot
import ai.garvevel.navigation.core.offline.region.OfflineRegionDownloadResult
import ai.garvevel.navigation.core.offline.region.RegionDeleteGate
import ai.garvevel.navigation.core.offline.region.RegionDownloadCoordinator
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

public class OfflineNavigationEngine internal constructor() : OfflineNavigationSdk {
  /**
   * Handle passed to every direct gateway call that identifies the native engine instance.
   */
  private var nativeHandle: Long = 0L
  /**
   * Held for the whole boundary lookup, so the read, the detail fetch and the re-read run as one
   * unit against native.
   */
  private val routingMutex: Mutex = Mutex()
  private lateinit var scope: CoroutineScope
  /**
   * Null until a coordinator is supplied. Resume and cancel throw EngineNotInitialized while it is
   * null, and the queue snapshot falls back to an empty one.
   */
  private var downloadCoordinator: RegionDownloadCoordinator? = null
  private val regionDeleteGate: RegionDeleteGate = RegionDeleteGate()
  internal val gateway: OfflineNativeGateway = NativeBridgeOfflineNativeGateway(NativeBridge())

  override suspend fun resumeRegionDownload(
    regionId: Long,
    requestTimestampMs: Long,
    onProgress: RegionDownloadProgressListener?,
  ): OfflineRegionDownloadResult =
    withContext(Dispatchers.IO) {
      val coordinator =
        downloadCoordinator
          ?: throw NavigationException.EngineNotInitialized("download coordinator is not ready")
      // One snapshot is used for all three state checks, so they describe the same moment of the
      // queue.
      val snapshot = coordinator.snapshot()
      val manuallyPaused = snapshot.pausedRegionIds.contains(regionId)
      // The recovery map is used only when the region is not paused, pausing or cancelling and is
      // persisted as resumable. For example, a region listed in pausedRegionIds always yields
      // false here, whatever is persisted.
      val canResumeFromRecoveryMap =
        !manuallyPaused &&
          !snapshot.pausingRegionIds.contains(regionId) &&
          !snapshot.cancellingRegionIds.contains(regionId) &&
          isPersistedResumable(regionId)
      coordinator.resumeRegionDownload(
        regionId = regionId,
        requestTimestampMs = requestTimestampMs,
        onProgress = onProgress,
        canResumeFromRecoveryMap = canResumeFromRecoveryMap,
      )
    }

  override suspend fun cancelRegionDownload(regionId: Long): OfflineRegionCancelResult =
    withContext(Dispatchers.IO) {
      val coordinator =
        downloadCoordinator
          ?: throw NavigationException.EngineNotInitialized("download coordinator is not ready")
      // Lifecycle-managed regions are cancelled through the coordinator; others directly in native.
      if (coordinator.isLifecycleManaged(regionId)) {
        try {
          coordinator.cancelRegionDownload(regionId)
        } catch (nativeEx: NativeException) {
          throw NavigationException.fromErrorCode(nativeEx.errorCode, nativeEx.errorJson)
        }
      } else {
        // The direct native path checks engine readiness itself, because it bypasses the
        // coordinator.
        requireEngineReady()
        try {
          val rawJson = gateway.nativeCancelRegionDownload(nativeHandle, regionId)
          OfflineRegionCancelResult.fromJson(rawJson)
        } catch (nativeEx: NativeException) {
          throw NavigationException.fromErrorCode(nativeEx.errorCode, nativeEx.errorJson)
        }
      }
    }

  /**
   * Deletes local data for [regionId]. Deletes are serialized per region through
   * [regionDeleteGate].
   */
  override suspend fun deleteRegionData(regionId: Long): OfflineRegionDeleteResult =
    withContext(Dispatchers.IO) {
      // The exclusive delete runs inside the per-region gate, so two deletes of the same region
      // never overlap.
      regionDeleteGate.withDeleteSerial(regionId) {
        deleteRegionDataExclusive(regionId)
      }
    }

  /**
   * Snapshot of the offline download queue, including the regions currently being deleted.
   */
  override fun regionDownloadQueueSnapshot(): OfflineRegionDownloadQueueSnapshot {
    // Without a coordinator the snapshot has five empty lists and maxConcurrentDownloads = 1, so
    // the result is never null.
    val base =
      downloadCoordinator?.snapshot()
        ?: OfflineRegionDownloadQueueSnapshot(
          emptyList(),
          emptyList(),
          emptyList(),
          emptyList(),
          emptyList(),
          maxConcurrentDownloads = 1,
        )
    val deletingIds = regionDeleteGate.deletingRegionIds()
    // The copy is skipped when nothing is being deleted, and the coordinator's snapshot is
    // returned as is.
    if (deletingIds.isEmpty()) return base
    return base.copy(deletingRegionIds = deletingIds)
  }

  /** Runs the region download and returns its result as a JSON string. */
  internal suspend fun prefetchRegionTilesInternal(
    regionId: Long,
    requestTimestampMs: Long,
    onProgress: RegionDownloadProgressListener?,
  ): String {
    val result = executeDownloadInternal(
      regionId = regionId,
      requestTimestampMs = requestTimestampMs,
      onProgress = onProgress,
    )
    // Keys are snake_case. The "interrupted" key appears only when the result was interrupted, so
    // a missing key means not interrupted. "interrupt_reason" is also left out when the reason is
    // null.
    return JSONObject().apply {
      put("region_id", result.regionId)
      put("timestamp_sec", result.timestampSec)
      put("plan_tile_count", result.planTileCount)
      put("download_success_count", result.downloadSuccessCount)
      put("download_failed_count", result.downloadFailedCount)
      put("tiles_total", result.tilesTotal)
      put("tiles_done", result.tilesDone)
      put("download_status", result.downloadStatus.raw)
      put("auto_retry_attempts", result.autoRetryAttempts)
      put("completed_after_auto_retry", result.completedAfterAutoRetry)
      if (result.interrupted) {
        put("interrupted", true)
        result.interruptReason?.let { put("interrupt_reason", it) }
      }
    }.toString()
  }

  override suspend fun getRegionBoundary(
    regionId: Long,
    fetchDetailIfMissing: Boolean,
  ): OfflineRegionBoundary =
    withContext(Dispatchers.IO) {
      routingMutex.withLock {
        requireEngineReady()
        try {
          var json = gateway.nativeGetRegionBoundary(nativeHandle, regionId)
          // A blank boundary triggers exactly one detail fetch and one re-read. If the re-read is
          // still blank, the returned boundary carries that blank string instead of failing.
          if (json.isBlank() && fetchDetailIfMissing) {
            gateway.nativeFetchRegionDetail(nativeHandle, regionId, requireRegionsApiBase())
            json = gateway.nativeGetRegionBoundary(nativeHandle, regionId)
          }
          OfflineRegionBoundary(regionId = regionId, boundaryJson = json)
        } catch (nativeEx: NativeException) {
          throw NavigationException.fromErrorCode(nativeEx.errorCode, nativeEx.errorJson)
        }
      }
    }

  public companion object {
    /**
     * Builds a native config from the two paths and passes it through
     * OfflineValhallaConfigAugment.augment before returning it. Each call creates a new
     * NativeBridge.
     */
    public fun buildConfig(tileExtractPath: String, tileDirPath: String): String =
      OfflineValhallaConfigAugment.augment(
        NativeBridge().nativeBuildConfig(tileExtractPath, tileDirPath),
      )

    /**
     * These version getters create a new NativeBridge on every read and do not cache the value.
     */
    public val sdkVersion: String
      get() = NativeBridge().nativeSdkVersion()

    public val engineVersion: String
      get() = NativeBridge().nativeEngineVersion()

    public val nativeBuildVersion: String
      get() = NativeBridge().nativeNativeBuildVersion()
  }
}
