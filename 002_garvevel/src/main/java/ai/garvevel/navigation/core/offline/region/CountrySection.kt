package ai.garvevel.navigation.core.offline.region

/**
 * Aggregated offline region statistics for one country section.
 *
 * @property country country section name
 * @property stats aggregated stats for this section
 * @property startIndex start index of this section
 * @property endIndex end index of this section
 * @property adminL1Sections nested admin level-1 sections
 */
data class CountrySection(
    val country: String,
    val stats: OfflineRegionGroupStats,
    val startIndex: Int,
    val endIndex: Int,
    val adminL1Sections: List<AdminL1Section>,
)
