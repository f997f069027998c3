/*
 * Reports the enqueue action taken for a region's download, with a message.
 */
package ai.garvevel.navigation.core.offline

data class MapTileDownloadEnqueueResult(
    val regionId: Long,
    val action: MapTileDownloadEnqueueAction,
    val message: String,
)
