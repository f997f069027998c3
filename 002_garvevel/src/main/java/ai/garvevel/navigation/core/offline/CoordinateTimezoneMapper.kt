/*
 * Maps a coordinate to a time zone by testing it against fixed latitude/longitude boxes in order,
 * falling back to UTC when none matches.
 */
package ai.garvevel.navigation.core.offline

import java.time.ZoneId

/**
 * Coarse lat/lon → IANA zone. Coordinates outside every known box, or a zone id that
 * cannot be resolved, map to UTC.
 */
internal object CoordinateTimezoneMapper {
    fun timezoneId(latitude: Double, longitude: Double): ZoneId {
        val id = lookupIana(latitude, longitude)
        // ZoneId.of throws on an unknown id, and runCatching turns that into UTC, so this method
        // returns a zone rather than throwing.
        return runCatching { ZoneId.of(id) }.getOrElse { ZoneId.of("UTC") }
    }

    private fun lookupIana(lat: Double, lon: Double): String {
        // Ranges include both ends and some boxes share edges, so the first match wins; for
        // example, (40.0, -85.0) fits both the New York and Chicago boxes and returns
        // America/New_York.
        if (lat in 1.0..1.5 && lon in 103.0..104.5) return "Asia/Singapore"
        if (lat in 24.0..49.0 && lon in -85.0..-66.0) return "America/New_York"
        if (lat in 32.0..49.0 && lon in -125.0..-114.0) return "America/Los_Angeles"
        if (lat in 25.0..49.0 && lon in -106.0..-85.0) return "America/Chicago"
        if (lat in 35.0..60.0 && lon in -10.0..15.0) return "Europe/London"
        if (lat in 35.0..60.0 && lon in 15.0..30.0) return "Europe/Berlin"
        if (lat in 6.0..36.0 && lon in 68.0..98.0) return "Asia/Kolkata"
        if (lat in 18.0..54.0 && lon in 98.0..124.0) return "Asia/Shanghai"
        if (lat in 24.0..46.0 && lon in 124.0..146.0) return "Asia/Tokyo"
        if (lat in -44.0..-10.0 && lon in 140.0..154.0) return "Australia/Sydney"
        if (lat in -10.0..10.0 && lon in -20.0..20.0) return "Africa/Abidjan"
        return "UTC"
    }
}
