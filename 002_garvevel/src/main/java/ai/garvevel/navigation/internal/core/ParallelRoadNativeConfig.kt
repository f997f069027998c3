package ai.garvevel.navigation.internal.core

/**
 * Parallel-road thresholds and native-enable flags.
 */
data class ParallelRoadNativeConfig(
    val enabled: Boolean,
    val observationDistanceThreshold: Double,
    val observationExitDistanceThreshold: Double,
    val observationHoldSeconds: Double,
    val requestIntervalSeconds: Double,
    val rerouteReason: String,
    val useDistanceTrendDetector: Boolean,
    val distanceFloor: Double,
    val minDeltaFromBaseline: Double,
    val plateauStdThreshold: Double,
    val plateauConfirmSeconds: Double,
    val plateauConfirmSecondsFast: Double,
    val suddenSlopeThresholdMps: Double,
    val trackerWindowSeconds: Double,
    val shortWindowSeconds: Double,
    val absoluteElevatedThreshold: Double,
)
