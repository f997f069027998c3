/*
 * Value that describes an offline API failure: a logical error code, a message, a recoverable flag
 * and an optional cause code, with the cause text looked up when requested.
 */
package ai.garvevel.navigation.core.offline

/**
 * Describes an error returned by offline APIs.
 *
 * Optional fields:
 * - [causeCode]: a stable, string-based runtime cause classification.
 */
data class NBNavigationError @JvmOverloads constructor(
    val code: NBNavigationErrorCode,
    val message: String,
    val recoverable: Boolean,
    val causeCode: String? = null
) {
    /**
     * Returns a human-readable description of [causeCode], or null if it is unknown.
     */
    fun getCauseDescription(): String? {
        // Also returns null when causeCode is null or blank. The text equals the causeReason that
        // an NBNavigationApiException built from this error shows.
        return NBNavigationCauseCodes.description(causeCode)
    }
}
