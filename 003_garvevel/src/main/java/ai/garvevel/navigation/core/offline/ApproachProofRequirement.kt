/*
 * Immutable value grouping a base step index range, a minimum full-step count, a coordinate, and
 * heading, lateral-deviation and optional length-ratio limits.
 */
package ai.garvevel.navigation.core.offline

internal data class ApproachProofRequirement(
    val baseStepStartIndex: Int,
    val baseStepEndIndex: Int,
    val minFullStepCount: Int,
    val dCoordinate: LatLon,
    val maxHeadingDeltaDeg: Double,
    val maxLateralDeviationM: Double,
    val maxLengthRatioDelta: Double?,
    val requireEdgeSequenceMatch: Boolean,
)
