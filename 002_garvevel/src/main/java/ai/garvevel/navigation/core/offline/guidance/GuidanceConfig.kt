package ai.garvevel.navigation.core.offline.guidance

/**
 * Detection thresholds for guidance.
 *
 * @property stepAdvanceDistanceMeters  Distance threshold for advancing to the next step (meters)
 * @property offRouteDistanceMeters     Distance from the route beyond which a sample counts as off-route (meters)
 * @property offRouteConsecutiveSamples Number of consecutive off-route samples
 * @property arrivalDistanceMeters      Distance threshold for arrival at the destination (meters)
 */
data class GuidanceConfig(
    val stepAdvanceDistanceMeters: Double = 20.0,
    val offRouteDistanceMeters: Double = 30.0,
    val offRouteConsecutiveSamples: Int = 3,
    val arrivalDistanceMeters: Double = 15.0,
)
