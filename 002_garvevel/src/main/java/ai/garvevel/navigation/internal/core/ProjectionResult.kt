/*
 * Carries a projected point and two Double distances, residualM and alongM.
 */
package ai.garvevel.navigation.internal.core

internal data class ProjectionResult(
    val point: LatLng2,
    val residualM: Double,
    val alongM: Double,
)
