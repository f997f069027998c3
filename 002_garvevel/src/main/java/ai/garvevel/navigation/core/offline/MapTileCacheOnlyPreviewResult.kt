/*
 * Holds an enabled flag together with a message for cache-only map tile preview.
 */
package ai.garvevel.navigation.core.offline

data class MapTileCacheOnlyPreviewResult(
    val enabled: Boolean,
    val message: String
)
