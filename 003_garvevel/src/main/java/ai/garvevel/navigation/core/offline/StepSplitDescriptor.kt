package ai.garvevel.navigation.core.offline

/**
 * Result of a successful split at a candidate coordinate.
 */
internal data class StepSplitDescriptor(
    /** Original step index that was split. */
    val splitStepIndex: Int,
    /** Distance along the original step where the split occurs. */
    val splitOffsetM: Double,
    /** Coordinate on the route where the split occurs. */
    val splitCoordinate: LatLon,
    /** Bearing of the route at the split, in degrees. */
    val tangentBearingDeg: Double,
    /** Encoded geometry of the suffix, starting at [splitCoordinate]. */
    val suffixGeometry: String,
    /** Length of the suffix geometry in meters. */
    val suffixDistanceM: Double,
    /** Duration of the suffix step in seconds. */
    val suffixDurationS: Double,
)
