/*
 * Holds a map camera position as latitude, longitude and zoom.
 */
package ai.garvevel.navigation.core.offline

data class MapTileDbCameraHint(
    val latitude: Double,
    val longitude: Double,
    val zoom: Double,
)
