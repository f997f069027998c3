/*
 * Runs a bounded retry loop over a region download result. It calls the supplied retry lambda
 * after a linear back-off capped at maxDelayMs, and stops when a retry completes no new resources
 * or finishes the region. It then folds the outcome into one result whose error code, attempt
 * count and skipped flag describe what the retries achieved.
 */
package ai.garvevel.navigation.core.offline.region

import kotlinx.coroutines.delay

/**
 * Sequential auto-retrier for one region download.
 *
 * Re-drives [retryDownload] while the result has no error code, is not cancelled and
 * still misses resources, waiting a growing delay before each attempt. It stops early
 * when an attempt makes no progress or the region becomes fully cached.
 *
 * Final [OfflineRegionDownloadResult.errorCode] remapped for the caller when no error
 * code was set, the download was not cancelled and tiles are still missing:
 * - `21` - retries exhausted
 * - `20` - otherwise
 *
 * [OfflineRegionDownloadResult.autoRetryAttempts] = number of auto-retries performed;
 * [OfflineRegionDownloadResult.completedAfterAutoRetry] = the retries completed the region.
 */
internal class RegionDownloadAutoRetrier(
    private val maxAttempts: Int = 3,
    private val baseDelayMs: Long = 1_000L,
    private val maxDelayMs: Long = 5_000L,
    private val sleeper: suspend (Long) -> Unit = { delay(it) },
) {

    suspend fun run(
        initial: OfflineRegionDownloadResult,
        retryDownload: suspend () -> OfflineRegionDownloadResult
    ): OfflineRegionDownloadResult {
        var current = initial
        var attempt = 0

        fun fullyCached(r: OfflineRegionDownloadResult) =
            r.downloadStatus.isDownloaded(r.tilesTotal, r.tilesDone)

        // This is captured before any retry, so completedByRetry can tell a region the retries finished
        // from one that was already cached.
        val wasAlreadyDownloaded = fullyCached(current)

        // The tilesTotal > 0 check stops a result with nothing to fetch from looping,
        // and a maxAttempts of 0 or less skips the loop entirely.
        while (
            attempt < maxAttempts &&
            current.errorCode == 0 &&
            !current.interrupted &&
            current.tilesTotal > 0L &&
            current.tilesDone < current.tilesTotal
        ) {
            // With base 500 and max 2000, the waits are 500, 1000, 1500, 2000 and 2000 ms for
            // attempts one to five.
            val delayMs = minOf(maxDelayMs, baseDelayMs * (attempt + 1))
            sleeper(delayMs)

            val before = current
            val next = retryDownload()
            attempt++

            val progressed = next.tilesDone > before.tilesDone
            // A retry that completes no new resources, or one that finishes the region, ends the
            // loop at once. A retry that makes progress but returns an error code or a
            // cancellation is kept, and the loop condition then stops.
            if (!progressed || fullyCached(next)) {
                current = next
                break
            }
            current = next
        }

        val cached = fullyCached(current)

        val finalCode = when {
            // Errors, cancellation and a fully cached region keep the result's own code.
            current.errorCode != 0 || current.interrupted || cached -> current.errorCode
            // This is reached only when the retries ran out with resources still missing; the
            // maxAttempts > 0 check keeps a zero-attempt setup on code 20.
            attempt >= maxAttempts && maxAttempts > 0 -> 21
            else -> 20
        }

        // Set when the retries completed a region that was not cached at the start.
        val completedByRetry = !wasAlreadyDownloaded && cached && attempt > 0
        return current.copy(
            errorCode = finalCode,
            autoRetryAttempts = attempt,
            completedAfterAutoRetry = completedByRetry,
        )
    }
}
