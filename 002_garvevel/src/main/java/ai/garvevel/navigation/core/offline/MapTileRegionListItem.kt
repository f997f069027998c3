/*
 * Describes one region for listing: name, adminL0, adminL1 and adminL3, byte size and tile count;
 * version and timestamp may be null.
 */
package ai.garvevel.navigation.core.offline

data class MapTileRegionListItem(
    val regionId: Long,
    val name: String,
    val adminL0: String,
    val adminL1: String,
    val adminL3: String,
    val version: String?,
    val totalSizeBytes: Long,
    val tileCount: Int,
    val timestamp: Long?,
)
