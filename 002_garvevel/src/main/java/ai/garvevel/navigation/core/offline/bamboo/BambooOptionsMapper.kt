/*
 * Converts route request parameters into BambooOptions by defaulting the language, picking a unit
 * system from the unit text and trimming the session country code.
 */
package ai.garvevel.navigation.core.offline.bamboo

import ai.garvevel.kits.directions.models.RouteRequestParams
import java.util.Locale

/**
 * Maps [RouteRequestParams] to [BambooOptions].
 */
object BambooOptionsMapper {
    fun from(
        params: RouteRequestParams,
        sessionCountryCode: String = "",
    ): BambooOptions {
        // A missing or blank language falls back to "en", so "  " becomes "en".
        val lang = params.language()?.trim()?.takeIf { it.isNotEmpty() } ?: "en"
        // Only "imperial", "mile" or "miles" in any case give IMPERIAL, so null or "km" gives
        // METRIC.
        val unit =
            when (params.unit()?.lowercase(Locale.ROOT)) {
                "imperial", "mile", "miles" -> UnitSystem.IMPERIAL
                else -> UnitSystem.METRIC
            }
        // The default empty country code stays empty after trimming.
        return BambooOptions(
            lang = lang,
            unit = unit,
            countryCode = sessionCountryCode.trim(),
        )
    }
}
