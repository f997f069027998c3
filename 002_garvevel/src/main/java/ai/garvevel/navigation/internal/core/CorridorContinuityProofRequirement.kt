package ai.garvevel.navigation.internal.core

/** Minimum proof that a future candidate continuously covers the old corridor. */
data class CorridorContinuityProofRequirement(
    val referenceStartAlongM: Double,
    val referenceEndAlongM: Double,
    val referenceStartCoordinate: LatLon,
    val rejoinCoordinate: LatLon,
    val referenceGeometry: String,
    val maxHeadingDeltaDeg: Double = 5.0,
    val maxLateralDeviationM: Double = 3.0,
    val maxLengthRatioDelta: Double = 0.05,
    val maxBacktrackM: Double = 1.0,
    val requireEdgeSequenceMatch: Boolean = false,
)
