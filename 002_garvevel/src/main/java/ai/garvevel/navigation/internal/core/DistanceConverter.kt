/*
 * Converts a voice distance value given in a named unit to meters.
 */
package ai.garvevel.navigation.internal.core

import java.util.Locale

internal object DistanceConverter {
    fun toMeters(value: Double?, unitName: String?): Double {
        // Null, NaN, infinite or negative values throw IllegalArgumentException.
        require(value != null && value.isFinite() && value >= 0.0) {
            "voice distance must be finite and non-negative"
        }
        // The unit is trimmed and lowercased before matching, and null means meters; for example,
        // 2.0 with " Mi " gives 3218.688.
        val factor = when (unitName?.trim()?.lowercase(Locale.ROOT)) {
            null, "meters", "metres", "m", "meter", "metre" -> 1.0
            "kilometer", "kilometre", "km", "kilometers", "kilometres" -> 1_000.0
            "ft", "feet", "foot" -> 0.304_8
            "mi", "mile", "miles" -> 1_609.344
            else -> throw IllegalArgumentException(
                "unsupported voice distance unit: $unitName"
            )
        }
        return value * factor
    }
}
