/*
 * Pairs a region id with its boundary as GeoJSON text.
 */
package ai.garvevel.navigation.core.offline.region

data class OfflineRegionBoundary(
    val regionId: Long,
    val geoJson: String,
) {
    /**
     * Whitespace-only text also counts as empty.
     */
    val isEmpty: Boolean
        get() = geoJson.isBlank()
}
