package ai.garvevel.navigation.core.offline.guidance

/** Simple coordinate pair. */
data class LatLng(
    val lat: Double,
    val lng: Double
)
