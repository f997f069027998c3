package ai.garvevel.navigation.core.offline.region

/**
 * Aggregated offline region statistics for one country section.
 *
 * @property name country section name
 * @property stats aggregated stats for this section
 * @property startIndex start index of this section
 * @property endIndex end index of this section
 * @property adminL1 nested admin level-1 sections
 */
data class CountrySection(
    val name: String,
    val stats: OfflineRegionGroupStats,
    val startIndex: Int,
    val endIndex: Int,
    val adminL1: List<AdminL1Section>,
)
