/*
 * Returns a region's database path list together with a status message.
 */
package ai.garvevel.navigation.core.offline

data class MapTilePreviewPathsResult(
    val regionId: Long,
    val dbPaths: List<String>,
    val message: String,
)
