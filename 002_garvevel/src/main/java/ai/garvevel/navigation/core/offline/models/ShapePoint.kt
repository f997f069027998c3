package ai.garvevel.navigation.core.offline.models

/**
 * A single point on a route geometry.
 *
 * @property lat geographic latitude in degrees
 * @property lon geographic longitude in degrees
 * @property heading heading at this point, or null if unknown
 */
data class ShapePoint @JvmOverloads constructor(
    val lat: Double,
    val lon: Double,
    val heading: Double? = null,
)
