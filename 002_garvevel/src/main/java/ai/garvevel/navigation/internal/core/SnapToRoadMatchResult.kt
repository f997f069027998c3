/*
 * Holds a snap-to-road match status and its geometry as coordinate points.
 */
package ai.garvevel.navigation.internal.core

internal data class SnapToRoadMatchResult(
    val status: String,
    val geometryCoordinates: List<Pair<Double, Double>>
)
