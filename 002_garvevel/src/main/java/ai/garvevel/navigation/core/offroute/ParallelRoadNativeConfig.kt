/*
 * Groups read-only settings in one value: two on/off flags, a reason string, and distance, rate
 * and seconds-based thresholds and windows.
 */
package ai.garvevel.navigation.core.offroute

/**
 * Only absoluteElevatedThreshold has a default (0.0), so callers must pass the other fifteen
 * values. Being a data class, it compares by value and can be copied with some fields changed.
 */
internal data class ParallelRoadNativeConfig(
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
    val absoluteElevatedThreshold: Double = 0.0
)
