/*
 * Immutable copy of one route step as IngressStepMapper fills it: metrics, optional weight,
 * encoded polyline, road labels, polyline endpoints, maneuver details and optional shield.
 */
package ai.garvevel.navigation.internal.core

internal data class IngressStepSnapshot(
    val distance: Double,
    val duration: Double,
    val weight: Double?,
    val geometry: String,
    val name: String?,
    val reference: String?,
    val destinations: String?,
    val exits: String?,
    val drivingSide: String?,
    val mode: String?,
    val rotaryName: String?,
    val startLocation: IngressCoordinateSnapshot,
    val endLocation: IngressCoordinateSnapshot,
    val maneuver: IngressManeuverSnapshot,
    val intersections: List<Any?>,
    val roadShield: IngressRoadShieldSnapshot?
)
