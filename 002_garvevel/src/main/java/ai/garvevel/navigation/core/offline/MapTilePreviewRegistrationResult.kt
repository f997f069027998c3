/*
 * Records a region's registered database paths; registeredAtMs defaults to
 * System.currentTimeMillis() when the instance is constructed.
 */
package ai.garvevel.navigation.core.offline

data class MapTilePreviewRegistrationResult(
    val regionId: Long,
    val dbPaths: List<String>,
    val registeredAtMs: Long = System.currentTimeMillis(),
    val message: String = "regional offline db paths registered",
)
