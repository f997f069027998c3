/*
 * Holds one source's catalog sync metadata, matching a map_region_catalog_meta row without its
 * key.
 */
package ai.garvevel.navigation.internal.core

internal data class RegionCatalogMeta2(
    val status: String,
    val syncedAtMs: Long,
    val listTotal: Int,
    val cachedCount: Int,
) {
    override fun toString(): String =
        "Meta(status=$status, syncedAtMs=$syncedAtMs, listTotal=$listTotal, cachedCount=$cachedCount)"
}
