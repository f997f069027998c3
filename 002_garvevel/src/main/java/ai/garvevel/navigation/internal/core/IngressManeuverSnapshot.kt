/*
 * Immutable copy of a step's maneuver: type, optional modifier, bearings, location and exit
 * number.
 */
package ai.garvevel.navigation.internal.core

internal data class IngressManeuverSnapshot(
    val type: String,
    val modifier: String?,
    val bearingBefore: Double?,
    val bearingAfter: Double?,
    val coordinate: IngressCoordinateSnapshot,
    val exit: Int?
)
