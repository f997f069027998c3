/*
 * Holds a maneuver's type, modifier, bearings and location as nullable values.
 */
package ai.garvevel.navigation.core.offline

data class IngressManeuverSnapshot(
    val type: String?,
    val modifier: String?,
    val bearingBefore: Double?,
    val bearingAfter: Double?,
    val locationLat: Double?,
    val locationLon: Double?,
)
