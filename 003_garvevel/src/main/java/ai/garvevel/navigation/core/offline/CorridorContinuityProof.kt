package ai.garvevel.navigation.core.offline

/**
 * Prefix-vs-base corridor continuity evidence.
 */
internal data class CorridorContinuityProof(
    val proofSource: String,
    val matchedFromAlongM: Double,
    val matchedToAlongM: Double,
    val prefixStartCoordinate: LatLon,
    val prefixTerminalCoordinate: LatLon,
    val baseFCoordinate: LatLon,
    val baseDCoordinate: LatLon,
    val branchFree: Boolean,
    val monotonic: Boolean,
    val incomingHeadingDeltaDeg: Double,
    val maxLateralDeviationM: Double,
    val lengthRatio: Double,
    val maxBacktrackM: Double,
    val edgeSequenceMatch: Boolean
)
