/*
 * Carries a snap-to-road match outcome: a status string plus matched coordinate pairs.
 */
package ai.garvevel.navigation.core.offroute

internal data class SnapToRoadMatchResult(
    val status: String,
    val geometryCoordinates: List<Pair<Double, Double>>
)
