/*
 * Bundles the outcome of an offline county query: the counties found, the failures, statistics,
 * and an isComplete flag.
 */
package ai.garvevel.navigation.core.offline.region

import ai.garvevel.navigation.internal.core.OfflineCountyQueryFailure
import ai.garvevel.navigation.internal.core.OfflineCountyQueryStatistics

data class OfflineCountyQueryResult(
    val counties: List<OfflineRegionLeaf>,
    val failures: List<OfflineCountyQueryFailure>,
    val statistics: OfflineCountyQueryStatistics,
    val isComplete: Boolean,
)
