package ai.garvevel.navigation.core.offline.region

/**
 * Aggregated offline region statistics for one admin level-2 section.
 *
 * @property adminL2 admin level-2 section name
 * @property stats aggregated stats for this section
 * @property startIndex start index of this section
 * @property endIndex end index of this section
 */
data class AdminL2Section(
    val adminL2: String,
    val stats: OfflineRegionGroupStats,
    val startIndex: Int,
    val endIndex: Int,
)
