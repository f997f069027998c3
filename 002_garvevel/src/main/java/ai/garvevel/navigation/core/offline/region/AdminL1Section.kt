package ai.garvevel.navigation.core.offline.region

/**
 * Aggregated offline region statistics for one admin level-1 section.
 *
 * @property name admin level-1 section name
 * @property stats aggregated stats for this section
 * @property startIndex start index of this section
 * @property endIndex end index of this section
 * @property adminL2 nested admin level-2 sections
 */
data class AdminL1Section(
    val name: String,
    val stats: OfflineRegionGroupStats,
    val startIndex: Int,
    val endIndex: Int,
    val adminL2: List<AdminL2Section>,
)
