package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.OfflineSubtaskProgress

internal data class DirectRouteProgress(
    val progress: OfflineSubtaskProgress,
    val updatedAtMs: Long
)
