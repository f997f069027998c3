/*
 * Describes the outcome of one region download, built either by parsing a JSON report or as a
 * zero-filled placeholder for a region that was not downloaded. Every counter falls back to zero
 * and every flag to false when its key is absent, so a sparse report still yields a complete
 * object. Tile skip warnings are parsed by OfflineRegionDetailSummary.
 */
package ai.garvevel.navigation.core.offline.region

import org.json.JSONObject

data class OfflineRegionDownloadResult(
  val regionId: Long,
  val timestampSec: Long,
  val planTileCount: Int,
  val downloadSuccessCount: Long,
  val downloadFailedCount: Int,
  val tilesTotal: Long,
  val tilesDone: Long,
  val downloadStatus: RegionDownloadStatus,
  val skipped: Boolean = false,
  val interrupted: Boolean = false,
  val interruptReason: String? = null,
  val errorCode: Int = 0,
  val autoRetryAttempts: Int = 0,
  val completedAfterAutoRetry: Boolean = false,
  val tilesSkippedCount: Int = 0,
  val tileListRawCount: Int = 0,
  val manifestSkippedCount: Int = 0,
  val downloadSkippedCount: Int = 0,
  val tileSkipWarnings: List<OfflineRegionTileSkipWarning> = emptyList()
) {
  companion object {
    /**
     * Throws JSONException when the text is not a JSON object; the skipped flag comes from the
     * caller, never from the JSON.
     */
    fun fromJson(json: String, skipped: Boolean = false): OfflineRegionDownloadResult {
      val root = JSONObject(json)
      // optString returns an empty string for a missing key, so an absent or empty
      // interrupt_reason becomes null; a missing download_status is read as idle before
      // RegionDownloadStatus.fromRaw maps it.
      return OfflineRegionDownloadResult(
          regionId = root.optLong("region_id", 0L),
          timestampSec = root.optLong("timestamp_sec", 0L),
          planTileCount = root.optInt("plan_tile_count", 0),
          downloadSuccessCount = root.optLong("download_success_count", 0L),
          downloadFailedCount = root.optInt("download_failed_count", 0),
          tilesTotal = root.optLong("tiles_total", 0L),
          tilesDone = root.optLong("tiles_done", 0L),
          downloadStatus = RegionDownloadStatus.fromRaw(
              root.optString("download_status", "idle")
          ),
          skipped = skipped,
          interrupted = root.optBoolean("interrupted", false),
          interruptReason = root.optString("interrupt_reason").takeIf { it.isNotEmpty() },
          errorCode = root.optInt("error_code", 0),
          autoRetryAttempts = root.optInt("auto_retry_attempts", 0),
          completedAfterAutoRetry = root.optBoolean("completed_after_auto_retry", false),
          tilesSkippedCount = root.optInt("tiles_skipped_count", 0),
          tileListRawCount = root.optInt("tile_list_raw_count", 0),
          manifestSkippedCount = root.optInt("manifest_skipped_count", 0),
          downloadSkippedCount = root.optInt("download_skipped_count", 0),
          tileSkipWarnings =
              OfflineRegionDetailSummary.parseTileSkipWarnings(
                  root.optJSONArray("tile_skip_warnings")
              )
      )
    }

    /**
     * Placeholder for a region that was not downloaded: the timestamp and all counts are zero, the
     * given status is kept, skipped is true and the remaining fields take their defaults.
     */
    fun skipped(regionId: Long, status: RegionDownloadStatus): OfflineRegionDownloadResult =
        OfflineRegionDownloadResult(
            regionId = regionId,
            timestampSec = 0L,
            planTileCount = 0,
            downloadSuccessCount = 0L,
            downloadFailedCount = 0,
            tilesTotal = 0L,
            tilesDone = 0L,
            downloadStatus = status,
            skipped = true,
            errorCode = 0
        )
  }
}
