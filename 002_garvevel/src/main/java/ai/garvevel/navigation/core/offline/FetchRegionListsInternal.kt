/*
 * Fetches the route region catalog and the map tile region list separately, then posts one success
 * result that combines them. Each fetch is wrapped on its own, so a failure on one side leaves the
 * other side's data intact. A failed side contributes a null list, and its exception message
 * becomes that side's warning. Otherwise the warning comes from the catalog's status.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.maps.Garvevel
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun fetchRegionListsInternal(
    callback: NBNavigationTaskCallback<OfflineRegionListResult>,
    actionName: String,
    sdk: OfflineNavigationSdk?,
    hierarchyCountry: String?,
) {
    val applicationContext = Garvevel.getApplicationContext()
    val routeResult =
        runCatching {
            // A null sdk throws here, so runCatching records it as the route failure and its
            // message becomes routeWarning.
            checkNotNull(sdk) {
                "offline sdk unavailable for route region list"
            }.listRegions(hierarchyCountry?.let { listOf(it) })
        }.onFailure { if (it is CancellationException) throw it }
    // The country filter is applied only to a successful fetch and is not guarded itself.
    val mapResult =
        runCatching {
            MapTileOfflineDownload.fetchRegionList(applicationContext)
        }.onFailure { if (it is CancellationException) throw it }.map { mapRegionList ->
            if (hierarchyCountry != null) {
                OfflineNavigationAsync.filterMapRegionListByCountry(mapRegionList, hierarchyCountry)
            } else {
                mapRegionList
            }
        }
    val regionCatalog = routeResult.getOrNull()
    val mapRegionList = mapResult.getOrNull()
    // Errors never go through an error path here: even when both fetches fail, a success is posted
    // with both lists null and both warnings set.
    OfflineNavigationAsync.postSuccess(
        callback,
        OfflineRegionListResult(
            regionCatalog = regionCatalog,
            mapRegionList = mapRegionList,
            routeWarning =
                routeResult.exceptionOrNull()?.message
                    ?: regionCatalog?.let {
                        OfflineNavigationAsync.catalogStatusWarning("route", it.status, it.statusCode)
                    },
            mapWarning =
                mapResult.exceptionOrNull()?.message
                    ?: mapRegionList?.let {
                        OfflineNavigationAsync.catalogStatusWarning("map", it.status, it.statusCode)
                    },
            rows = OfflineNavigationAsync.buildAlignedRegionRows(regionCatalog, mapRegionList),
        ),
    )
}
