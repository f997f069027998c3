/*
 * Holds evidence that a rejoin corridor continues the reference route: the matched along-track
 * span, key coordinates, and branch, monotonicity, heading, deviation, length, backtrack and
 * edge-sequence checks.
 */
package ai.garvevel.navigation.internal.core

internal data class CorridorContinuityProof(
    val proofSource: String,
    val matchedFromAlongM: Double,
    val matchedToAlongM: Double,
    val prefixStartCoordinate: LatLon,
    val prefixTerminalCoordinate: LatLon,
    val referenceStartCoordinate: LatLon,
    val rejoinCoordinate: LatLon,
    val branchFree: Boolean,
    val monotonic: Boolean,
    val incomingHeadingDeltaDeg: Double,
    val maxLateralDeviationM: Double,
    val lengthRatio: Double,
    val maxBacktrackM: Double,
    val edgeSequenceMatch: Boolean,
)
