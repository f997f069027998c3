/*
 * Holds tuning values for county queries. normalized either throws IllegalArgumentException at the
 * first out-of-range value or returns a copy with a cleaned country list.
 */
package ai.garvevel.navigation.core.offline.region

/**
 * Configuration for offline county queries.
 *
 * @property supportedCountries list of supported countries
 * @property maxConcurrentDetailRequests maximum concurrent detail requests (1..8)
 * @property maxAdditionalAttempts additional retry attempts after first failure (0..8)
 * @property initialBackoffMs initial retry delay in milliseconds
 * @property maxBackoffMs maximum retry delay in milliseconds
 * @property backoffMultiplier multiplier applied to backoff after each retry
 * @property jitterRatio random jitter ratio in 0..1
 */
data class OfflineCountyQueryOptions(
    val supportedCountries: List<String> = emptyList(),
    val maxConcurrentDetailRequests: Int = 4,
    val maxAdditionalAttempts: Int = 2,
    val initialBackoffMs: Long = 400,
    val maxBackoffMs: Long = 2_000,
    val backoffMultiplier: Double = 2.0,
    val jitterRatio: Double = 0.2,
) {
    /**
     * Returns a copy made by copy, so the receiver keeps its raw values.
     */
    internal fun normalized(): OfflineCountyQueryOptions {
        require(maxConcurrentDetailRequests in 1..8) {
            "maxConcurrentDetailRequests must be in 1..8"
        }
        require(maxAdditionalAttempts in 0..8) {
            "maxAdditionalAttempts must be in 0..8"
        }
        // A zero initial backoff is allowed, but the cap must not fall below it: 400 and 2000
        // pass, while 500 and 300 fail.
        require(initialBackoffMs >= 0 && maxBackoffMs >= initialBackoffMs) {
            "backoff values are invalid"
        }
        // isFinite rejects NaN and infinity, which a bare comparison with 1.0 would not fully
        // exclude.
        require(backoffMultiplier.isFinite() && backoffMultiplier >= 1.0) {
            "backoffMultiplier must be finite and >= 1"
        }
        require(jitterRatio.isFinite() && jitterRatio in 0.0..1.0) {
            "jitterRatio must be in 0..1"
        }

        // Names are trimmed before the blank check, so "  " fails. An empty list skips the check
        // and stays empty. After trimming, " Kenya" and "Kenya" collapse to one entry, and
        // first-seen order is kept.
        val countries = supportedCountries
            .map { it.trim() }
            .takeIf { it.isNotEmpty() }
            ?.also { list ->
                require(list.all { it.isNotBlank() }) {
                    "supportedCountries must not contain blank names"
                }
            }
            ?.distinct()
            .orEmpty()

        return copy(supportedCountries = countries)
    }
}
