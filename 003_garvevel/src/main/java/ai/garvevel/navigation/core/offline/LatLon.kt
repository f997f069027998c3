/*
 * Pairs a latitude and longitude as non-null doubles, visible only within the module.
 */
package ai.garvevel.navigation.core.offline

internal data class LatLon(
    val lat: Double,
    val lon: Double,
)
