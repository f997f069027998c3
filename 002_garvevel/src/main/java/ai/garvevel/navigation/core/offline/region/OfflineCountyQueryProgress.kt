package ai.garvevel.navigation.core.offline.region

/**
 * Progress payload for offline county query.
 *
 * @property phase current query phase.
 */
data class OfflineCountyQueryProgress(
    val phase: OfflineCountyQueryPhase,
)
