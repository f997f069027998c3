/*
 * Maps route request parameters and an optional session country code into a BambooGuidanceConfig,
 * falling back to defaults for any value that is absent or unrecognised.
 */
package ai.garvevel.navigation.core.offline.bamboo

import ai.garvevel.kits.directions.models.RouteRequestParams
import java.util.Locale

object BambooOptionsMapper {
    fun from(params: RouteRequestParams, sessionCountryCode: String = ""): BambooGuidanceConfig {
        // A null, empty or whitespace-only language becomes "en".
        val lang = params.language()?.trim()?.takeIf { it.isNotEmpty() } ?: "en"
        val units = params.unit()?.lowercase(Locale.ROOT) ?: ""
        // Any other or missing unit value gives METRIC.
        val unitSystem = when (units) {
            "imperial", "mile", "miles" -> UnitSystem.IMPERIAL
            else -> UnitSystem.METRIC
        }
        val option = params.option()?.equals("flexible", ignoreCase = true) ?: false
        return BambooGuidanceConfig(
            language = lang,
            unit = unitSystem,
            countryCode = sessionCountryCode.trim(),
            flexibleMode = option
        )
    }
}
