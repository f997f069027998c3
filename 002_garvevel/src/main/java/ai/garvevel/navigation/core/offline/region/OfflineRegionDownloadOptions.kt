/*
 * Holds retry settings for region downloads; normalized checks them and returns the same instance
 * unchanged.
 */
package ai.garvevel.navigation.core.offline.region

/**
 * Retry policy for region downloads.
 *
 * @property maxAdditionalAttempts Extra attempts after the first call (default 2). Range 0..8.
 * @property initialBackoffMs First wait between attempts (ms).
 * @property maxBackoffMs Backoff ceiling (ms).
 */
data class OfflineRegionDownloadOptions(
    val maxAdditionalAttempts: Int = 2,
    val initialBackoffMs: Long = 400L,
    val maxBackoffMs: Long = 2000L,
) {
    internal fun normalized(): OfflineRegionDownloadOptions {
        require(maxAdditionalAttempts in 0..8) {
            "maxAdditionalAttempts must be in 0..8"
        }
        // A zero initial backoff is allowed, and maxBackoffMs must be at least initialBackoffMs,
        // so 400 and 500 fails while 400 and 400 passes.
        require(initialBackoffMs >= 0L && maxBackoffMs >= initialBackoffMs) {
            "download retry backoff values are invalid"
        }
        return this
    }
}
