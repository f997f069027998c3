package ai.garvevel.navigation.core.offline.region

/**
 * Aggregated offline region statistics for one admin level-1 section.
 *
 * @property adminL1 admin level-1 section name
 * @property stats aggregated stats for this section
 * @property startIndex start index of this section
 * @property endIndex end index of this section
 * @property adminL2Sections nested admin level-2 sections
 */
data class AdminL1Section(
    val adminL1: String,
    val stats: OfflineRegionGroupStats,
    val startIndex: Int,
    val endIndex: Int,
    val adminL2Sections: List<AdminL2Section>,
)
