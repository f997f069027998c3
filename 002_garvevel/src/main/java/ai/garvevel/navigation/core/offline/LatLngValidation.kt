package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.guidance.LatLng
import kotlin.math.abs

/**
 * Centralized lat/lng plausibility gate.
 *
 * <p>Rejects:
 * <ul>
 *   <li>out-of-range latitude/longitude (|lat| &gt; 90 or |lon| &gt; 180),</li>
 *   <li>the "Null Island" sentinel (0.0, 0.0).</li>
 * </ul>
 *
 * <p>Fixes inside the standard (-90..90, -180..180) range — including 0.0
 * on a single axis (the equator, the prime meridian) — are accepted.
 */
internal object LatLngValidation {

    /**
     * Tolerance for the "both axes are 0.0" sentinel: a fix is rejected only when
     * both axes are within this distance of zero.
     */
    private const val NULL_ISLAND_EPSILON = 1e-6

    /**
     * @return true when [lat]/[lon] are inside the valid WGS84 range
     *   and not the (0,0) Null Island sentinel.
     */
    fun isPlausible(lat: Double, lon: Double): Boolean {
        // Bounds are inclusive: exactly ±90 latitude and ±180 longitude are accepted.
        if (abs(lat) > 90.0 || abs(lon) > 180.0) {
            return false
        }
        // Reject the (0, 0) origin. 0.0 on a single axis is legitimately
        // on-map (equator / prime meridian), so only the simultaneous-zero case is dropped.
        if (abs(lat) < NULL_ISLAND_EPSILON && abs(lon) < NULL_ISLAND_EPSILON) {
            // Example: (0.0000005, 0.0000005) is rejected, while (0.00001, 0.0) or (0.0, 51.5) is
            // accepted because one axis is clear of zero.
            return false
        }
        return true
    }

    /**
     * @return true when this point is a plausible coordinate.
     */
    fun LatLng.isPlausible(): Boolean =
        isPlausible(lat, lng)

    /**
     * Drop implausible entries from [points].
     */
    fun filterPlausible(points: List<LatLng>): List<LatLng> =
        points.filter { it.isPlausible() }
}
