/*
 * Describes a reference span by its start and end along-route distances, its F and D coordinates
 * and its geometry, together with tolerance limits.
 */
package ai.garvevel.navigation.core.offline

/**
 * Unless overridden, the limits are 5 degrees of heading, 3 metres lateral, a length-ratio delta
 * of 0.05 and 1 metre of backtrack, and edge-sequence matching is off.
 */
internal data class CorridorContinuityProofRequirement(
    val referenceStartAlongM: Double,
    val referenceEndAlongM: Double,
    val fCoordinate: LatLon,
    val dCoordinate: LatLon,
    val referenceGeometry: String,
    val maxHeadingDeltaDeg: Double = 5.0,
    val maxLateralDeviationM: Double = 3.0,
    val maxLengthRatioDelta: Double = 0.05,
    val maxBacktrackM: Double = 1.0,
    val requireEdgeSequenceMatch: Boolean = false
)
