/*
 * Holds a lowercased status and its coordinates as (latitude, longitude) pairs.
 */
package ai.garvevel.navigation.internal.core

data class OfflineSnapToRouteResult(
    val status: String,
    val geometryCoordinates: List<Pair<Double, Double>>,
)
