/*
 * Builds a native guidance config from route request parameters and a session country code, giving
 * each field a normalized value or a default.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.navigation.core.offline.NativeGuidanceConfig
import ai.garvevel.navigation.core.offline.bamboo.UnitSystem

import java.util.Locale

internal object NativeGuidanceConfigs {
    fun toNativeGuidanceConfig(
        params: RouteRequestParams,
        sessionCountryCode: String
    ): NativeGuidanceConfig {
        // A null, empty or whitespace-only language falls back to en.
        val normalizedLanguage = params.language()?.trim()?.takeIf { it.isNotEmpty() } ?: "en"
        val normalizedUnit = params.unit()?.lowercase(Locale.ROOT).orEmpty()
        // The unit is compared in lowercase, so Miles becomes miles and maps to IMPERIAL; null or
        // any other unit gives METRIC.
        val unitSystem = if (normalizedUnit == "imperial" || normalizedUnit == "miles") {
            UnitSystem.IMPERIAL
        } else {
            UnitSystem.METRIC
        }
        // Flexible mode is on only when option equals flexible in any letter case, and the
        // country code is trimmed.
        return NativeGuidanceConfig(
            language = normalizedLanguage,
            unit = unitSystem,
            countryCode = sessionCountryCode.trim(),
            flexibleMode = params.option()?.equals("flexible", ignoreCase = true) ?: false
        )
    }
}
