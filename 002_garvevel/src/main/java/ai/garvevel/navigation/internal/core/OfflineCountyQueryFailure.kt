/*
 * Holds one region's failed offline county query, with the stage reached, error details, attempt
 * count and whether it can be retried.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.region.OfflineCountyQueryFailureStage

data class OfflineCountyQueryFailure(
    val regionId: Long,
    val regionName: String,
    val stage: OfflineCountyQueryFailureStage,
    val errorCode: String,
    val errorMessage: String,
    val attempts: Int,
    val retryable: Boolean,
)
