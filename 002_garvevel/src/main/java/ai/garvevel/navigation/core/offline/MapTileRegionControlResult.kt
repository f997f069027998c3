/*
 * Reports the control action applied to a region, with a message.
 */
package ai.garvevel.navigation.core.offline

data class MapTileRegionControlResult(
    val regionId: Long,
    val action: MapTileRegionControlAction,
    val message: String,
)
