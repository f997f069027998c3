/*
 * Records the original route's active leg, leg count, corridor window, passthrough legs and leg
 * end.
 */
package ai.garvevel.navigation.core.offline

internal data class OriginalRouteContextSnapshot(
    val activeLegIndex: Int,
    val baselineLegCount: Int,
    val corridorWindow: CorridorWindowSnapshot,
    val passthroughLegIndices: List<Int>,
    val legEndAlongM: Double,
    val legEnd: LatLon,
)
