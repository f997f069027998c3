/*
 * Records the evidence for one approach match: the prefix and base step ranges compared, the
 * matched along-leg span, the measures of heading, lateral and length agreement, and the two
 * terminal coordinates.
 */
package ai.garvevel.navigation.core.offline

internal data class ApproachProof(
    val proofSource: String,
    val prefixStepStartIndex: Int,
    val prefixStepEndIndex: Int,
    val baseStepStartIndex: Int,
    val baseStepEndIndex: Int,
    val matchedFullStepCount: Int,
    val fullStepMatch: Boolean,
    val branchFree: Boolean,
    val matchedFromAlongM: Double,
    val matchedToAlongM: Double,
    val incomingHeadingDeltaDeg: Double,
    val maxLateralDeviationM: Double,
    val lengthRatio: Double,
    val edgeSequenceMatch: Boolean,
    val prefixTerminalCoordinate: LatLon,
    val baseDCoordinate: LatLon,
)
