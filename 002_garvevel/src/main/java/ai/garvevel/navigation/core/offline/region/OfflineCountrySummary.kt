package ai.garvevel.navigation.core.offline.region

/**
 * Aggregated offline statistics for one country.
 *
 * @property country country name
 * @property stats aggregated stats for this country
 */
data class OfflineCountrySummary(
    val country: String,
    val stats: OfflineRegionGroupStats,
)
