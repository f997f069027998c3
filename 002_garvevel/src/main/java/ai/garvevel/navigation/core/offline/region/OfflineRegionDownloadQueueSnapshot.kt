/*
 * Holds region ids grouped by download state at one moment, plus the concurrency cap; only the
 * order of the queued list determines queue positions.
 */
package ai.garvevel.navigation.core.offline.region

data class OfflineRegionDownloadQueueSnapshot(
  val activeRegionIds: List<Long>,
  val queuedRegionIds: List<Long>,
  val pausedRegionIds: List<Long>,
  val pausingRegionIds: List<Long> = emptyList(),
  val cancellingRegionIds: List<Long> = emptyList(),
  val deletingRegionIds: List<Long> = emptyList(),
  val maxConcurrentDownloads: Int
) {
  /** 1-based position of the region in the queue, or null when it is not queued. */
  fun queuePosition(regionId: Long): Int? {
    val idx = queuedRegionIds.indexOf(regionId)
    // indexOf returns -1 for an absent id, so the first queued entry yields position 1.
    return if (idx >= 0) idx + 1 else null
  }
}
