/*
 * Summarises list sync status, sync time, list total and cached region count.
 */
package ai.garvevel.navigation.core.offline.region

data class RegionCatalogMeta(
    val listSyncStatus: String,
    val listSyncedAtMs: Long,
    val listTotal: Long,
    val regionsCachedCount: Long
)
