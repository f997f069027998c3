/*
 * Holds a resume outcome: region id, whether it was queued, error code.
 */
package ai.garvevel.navigation.core.offline.region

data class OfflineRegionResumeResult(
    val regionId: Long,
    val queued: Boolean,
    val errorCode: Int = 0
)
