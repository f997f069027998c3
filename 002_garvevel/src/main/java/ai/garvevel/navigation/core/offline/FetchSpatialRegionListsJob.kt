/*
 * Runs a spatial county query, then builds a route catalog from its counties plus the SDK's
 * country hierarchy. It also fetches the map tile region list, restricted to the same region IDs,
 * and posts both in one result. Cancellation is checked after the query and again before posting,
 * using both coroutine activity and the caller's shared flag. Hierarchy and map failures become
 * warnings. Any other exception posts an error, and CancellationException is rethrown.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.maps.Garvevel
import ai.garvevel.navigation.core.offline.region.OfflineCountyQueryResult
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runSpatialRegionListJob(
    callback: NBNavigationTaskCallback<OfflineRegionListResult>,
    cancellationRequested: AtomicBoolean,
    query: suspend () -> OfflineCountyQueryResult,
    sdk: OfflineNavigationSdk,
) {
    try {
        val applicationContext = Garvevel.getApplicationContext()
        val result = query()
        // If the coroutine was cancelled, or the flag was set while the query ran, return without
        // posting anything.
        if (!isActive || cancellationRequested.get()) {
            return
        }
        // Cancellation is propagated; any other failure is kept as a failed result.
        val hierarchyResult =
            runCatching { sdk.listRegionCountries() }
                .onFailure { if (it is CancellationException) throw it }
        // When the hierarchy lookup failed, null is passed and the catalog is built from the
        // county result alone.
        val regionCatalog =
            OfflineNavigationAsync.buildRegionCatalogFromCountyQuery(result, hierarchyResult.getOrNull())
        // toSet drops repeated region IDs when several counties share one region.
        val routeRegionIds = result.counties.map { it.regionId }.toSet()
        val mapResult =
            runCatching {
                OfflineNavigationAsync.filterMapRegionListByRegionIds(
                    MapTileOfflineDownload.fetchRegionList(applicationContext),
                    routeRegionIds,
                )
            }.onFailure { if (it is CancellationException) throw it }
        // Second check, covering cancellation that arrived during the hierarchy and map fetches.
        if (!isActive || cancellationRequested.get()) {
            return
        }
        // The route warning joins the spatial query's warning, which includes any hierarchy
        // failure, with the catalog's status warning.
        OfflineNavigationAsync.postSuccessUnlessCancelled(
            callback,
            OfflineRegionListResult(
                regionCatalog = regionCatalog,
                mapRegionList = mapResult.getOrNull(),
                routeWarning =
                    OfflineNavigationAsync.joinWarnings(
                        OfflineNavigationAsync.spatialRouteWarning(result, hierarchyResult.exceptionOrNull()),
                        OfflineNavigationAsync.catalogStatusWarning(
                            "route",
                            regionCatalog.status,
                            regionCatalog.statusCode,
                        ),
                    ),
                mapWarning =
                    mapResult.exceptionOrNull()?.let { OfflineNavigationAsync.describeThrowable(it) }
                        ?: mapResult.getOrNull()?.let {
                            OfflineNavigationAsync.catalogStatusWarning("map", it.status, it.statusCode)
                        },
                rows = OfflineNavigationAsync.buildAlignedRegionRows(regionCatalog, mapResult.getOrNull()),
            ),
            cancellationRequested,
        )
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation reaches the coroutine scope instead of being posted as an
        // error.
        throw cancelled
    } catch (throwable: Throwable) {
        // Reached by failures from the query itself or from building the catalog, which are not
        // wrapped in runCatching.
        OfflineNavigationAsync.postErrorUnlessCancelled(callback, throwable, cancellationRequested)
    }
}
