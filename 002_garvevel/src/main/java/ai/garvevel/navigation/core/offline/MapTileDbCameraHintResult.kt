/*
 * Pairs a region's database paths and message with an optional camera hint, which may be null.
 */
package ai.garvevel.navigation.core.offline

data class MapTileDbCameraHintResult(
    val regionId: Long,
    val dbPaths: List<String>,
    val hint: MapTileDbCameraHint?,
    val message: String,
)
