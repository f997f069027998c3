/*
 * Progress of one download subtask, with optional counts and text.
 */
package ai.garvevel.navigation.core.offline

data class OfflineSubtaskProgress(
    val state: OfflineTaskState,
    val percent: Int,
    val downloaded: Long? = null,
    val total: Long? = null,
    val message: String? = null,
    val error: String? = null
) {
    /**
     * Bounds percent to 0..100, so 120 reads as 100.
     */
    val safePercent: Int get() = percent.coerceIn(0, 100)
}
