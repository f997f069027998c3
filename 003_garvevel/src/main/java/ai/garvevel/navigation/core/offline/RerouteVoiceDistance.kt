/*
 * Converts a spoken-guidance distance and its unit name into meters.
 */
package ai.garvevel.navigation.core.offline

object RerouteVoiceDistance {

    fun toMeters(distance: Double?, unit: String?): Double {
        // A null, NaN, infinite or negative distance fails require with IllegalArgumentException.
        require(distance != null && distance.isFinite() && distance >= 0.0) {
            "voice distance must be finite and non-negative"
        }
        val normalized = unit?.trim()?.lowercase()
        // A null unit counts as meters, and names are trimmed and lowercased, so (2.0, " KM ")
        // gives 2000.0 and (1.0, "mi") gives 1609.344; any other unit throws.
        val meters = when (normalized) {
            "m", "meter", "meters", "metre", "metres", null -> distance
            "km", "kilometer", "kilometers", "kilometre", "kilometres" -> distance * 1000.0
            "ft", "foot", "feet" -> distance * 0.3048
            "mi", "mile", "miles" -> distance * 1609.344
            else -> throw IllegalArgumentException("unsupported voice distance unit: $unit")
        }
        return meters
    }
}
