package ai.garvevel.navigation.core.offline.region

/**
 * Aggregated offline statistics for one country.
 *
 * @property name country name
 * @property stats aggregated stats for this country
 */
data class OfflineCountrySummary(
    val name: String,
    val stats: OfflineRegionGroupStats,
)
