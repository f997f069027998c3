package ai.garvevel.navigation.internal.core

/**
 * Result of neutral interval derivation.
 *
 * @property intervals List of neutral intervals
 * @property rejectionReason If set, indicates why derivation was rejected
 */
internal data class NeutralIntervalsResult(
    val intervals: List<*>,
    val rejectionReason: String?,
)
