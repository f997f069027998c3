package ai.garvevel.navigation.core.offline.region

/**
 * Grouped view of countries.
 */
data class OfflineRegionSectionIndex(
    val countries: List<CountrySection>
)
