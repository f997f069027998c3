/*
 * Holds the original route's context and checks its fingerprint format at construction.
 */
package ai.garvevel.navigation.internal.core

/**
 * Immutable snapshot of the original route context.
 */
internal data class OriginalRouteContextSnapshot(
    val routeFingerprint: String,
    val activeLegIndex: Int,
    val baselineLegCount: Int,
    val corridorWindow: CorridorWindowSnapshot,
    val passthroughLegIndices: List<Int>,
    val legEndAlongM: Double,
    val legEnd: LatLon,
) {
    init {
        // Requires exactly 64 lowercase hex characters; uppercase or any other length throws
        // IllegalArgumentException.
        require(routeFingerprint.matches(Regex("[0-9a-f]{64}")))
    }
}
