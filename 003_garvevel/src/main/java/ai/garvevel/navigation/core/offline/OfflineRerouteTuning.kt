/*
 * Holds the settings for offline rerouting: the backward and forward corridor window sizes in
 * metres, a front extension, the reroute algorithm name, limits on matrix locations, route
 * attempts and candidates, and the fallback switches. Every field has a default. normalized()
 * returns a copy with each numeric value clamped into a fixed range and any unknown algorithm
 * replaced by the default.
 */
package ai.garvevel.navigation.core.offline

data class OfflineRerouteTuning(
    val windowBackwardM: Int = DEFAULT_WINDOW_BACKWARD_M,
    val windowForwardM: Int = DEFAULT_WINDOW_FORWARD_M,
    val maxFrontExtensionM: Int = DEFAULT_MAX_FRONT_EXTENSION_M,
    val rerouteAlgorithm: String = DEFAULT_ALGORITHM,
    val matrixLocations: Int = DEFAULT_MATRIX_LOCATIONS,
    val routeAttemptLimit: Int = DEFAULT_ROUTE_ATTEMPT_LIMIT,
    val maxCandidates: Int = DEFAULT_MAX_CANDIDATES,
    val stopAfterFirstSuccessfulRoute: Boolean = true,
    val allowLegEndFallback: Boolean = true,
    val allowRecoverableD: Boolean = true,
    val legEndFallbackMaxDistanceM: Double = DEFAULT_LEG_END_FALLBACK_MAX_DISTANCE_M,
) {
    /**
     * Clamps every bounded field into its range and passes the boolean flags through unchanged.
     * For example, a windowForwardM of 60000 becomes 50000 and a windowBackwardM of 20 becomes
     * 100.
     */
    fun normalized(): OfflineRerouteTuning = copy(
        windowBackwardM = windowBackwardM.coerceIn(MIN_WINDOW_M, MAX_WINDOW_M),
        windowForwardM = windowForwardM.coerceIn(MIN_WINDOW_M, MAX_WINDOW_M),
        maxFrontExtensionM = maxFrontExtensionM.coerceIn(MIN_MAX_FRONT_EXTENSION_M, MAX_MAX_FRONT_EXTENSION_M),
        rerouteAlgorithm = rerouteAlgorithm.trim().lowercase().let {
            when (it) {
                "route_loop", "costmatrix", "timedistance_matrix" -> it
                else -> DEFAULT_ALGORITHM
            }
        },
        matrixLocations = matrixLocations.coerceIn(1, 128),
        routeAttemptLimit = routeAttemptLimit.coerceIn(1, 128),
        maxCandidates = maxCandidates.coerceIn(1, 256),
        allowLegEndFallback = allowLegEndFallback,
        allowRecoverableD = allowRecoverableD,
        legEndFallbackMaxDistanceM = legEndFallbackMaxDistanceM
            .coerceIn(MIN_LEG_END_FALLBACK_MAX_DISTANCE_M, MAX_LEG_END_FALLBACK_MAX_DISTANCE_M),
    )

    companion object {
        const val DEFAULT_ALGORITHM = "timedistance_matrix"
        const val DEFAULT_WINDOW_BACKWARD_M = 3000
        const val DEFAULT_WINDOW_FORWARD_M = 5000
        const val DEFAULT_MAX_FRONT_EXTENSION_M = 400
        const val MIN_WINDOW_M = 100
        const val MAX_WINDOW_M = 50000
        const val MIN_MAX_FRONT_EXTENSION_M = 0
        const val MAX_MAX_FRONT_EXTENSION_M = 2000
        const val DEFAULT_MATRIX_LOCATIONS = 5
        const val DEFAULT_ROUTE_ATTEMPT_LIMIT = 3
        const val DEFAULT_MAX_CANDIDATES = 64
        const val DEFAULT_LEG_END_FALLBACK_MAX_DISTANCE_M = 10000.0
        const val MIN_LEG_END_FALLBACK_MAX_DISTANCE_M = 100.0
        const val MAX_LEG_END_FALLBACK_MAX_DISTANCE_M = 500000.0
        fun defaults(): OfflineRerouteTuning = OfflineRerouteTuning()
    }
}
