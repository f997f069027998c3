/*
 * Pairs an offline map subtask's progress with its update time in milliseconds.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.OfflineSubtaskProgress

internal data class DirectMapProgress(
    val progress: OfflineSubtaskProgress,
    val updatedAtMs: Long
)
