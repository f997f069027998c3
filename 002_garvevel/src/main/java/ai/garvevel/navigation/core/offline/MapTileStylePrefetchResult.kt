/*
 * Acknowledges a style prefetch request, and requestedAtMs defaults to the wall-clock time at
 * which the object is built.
 */
package ai.garvevel.navigation.core.offline

data class MapTileStylePrefetchResult(
    val requestedAtMs: Long = System.currentTimeMillis(),
    val message: String = "prefetch preview styles requested"
)
