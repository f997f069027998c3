/*
 * Describes one skipped tile by index, level, tile id and reason.
 */
package ai.garvevel.navigation.core.offline.region

data class OfflineRegionTileSkipWarning(
    val index: Int,
    val level: Int,
    val tileId: Long,
    val reason: String
)
