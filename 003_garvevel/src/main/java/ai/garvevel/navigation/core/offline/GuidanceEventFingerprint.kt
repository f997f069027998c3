/*
 * Identifies a guidance event by target point, maneuver attributes and kind.
 */
package ai.garvevel.navigation.core.offline

internal data class GuidanceEventFingerprint(
    val target: LatLon,
    val maneuverType: String,
    val modifier: String?,
    val exit: String?,
    val roadRef: String?,
    val eventKind: String
)
