/*
 * Serializes a snap-to-route request as a JSON string, first checking the point count and every
 * coordinate. It omits avoid when that value is null or blank.
 */
package ai.garvevel.navigation.core.offline.snap

import ai.garvevel.navigation.internal.core.OfflineSnapPoint
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

internal data class OfflineSnapToRouteRequest(
    val mode: String,
    val avoid: String?,
    val points: List<OfflineSnapPoint>
) {
    fun toJson(): String {
        require(points.size in 2..100) {
            "Offline Snap To Route requires 2..100 points"
        }
        // NaN or infinite latitudes and longitudes fail the comparisons below, so they are
        // rejected along with out-of-range values.
        require(points.all { point ->
            abs(point.latitude) <= Double.MAX_VALUE &&
                abs(point.longitude) <= Double.MAX_VALUE &&
                point.latitude in -90.0..90.0 &&
                point.longitude in -180.0..180.0
        }) {
            "Offline Snap To Route contains an invalid coordinate"
        }
        return JSONObject().apply {
            put("mode", mode)
            // A null, empty or whitespace-only avoid leaves the key out entirely.
            avoid?.takeIf { it.isNotBlank() }?.let { put("avoid", it) }
            put("points", JSONArray(points.map { point ->
                JSONObject().apply {
                    put("lat", point.latitude)
                    put("lon", point.longitude)
                    put("accuracy_m", point.accuracyMeters)
                    put("timestamp_s", point.timestampSeconds)
                }
            }))
        }.toString()
    }
}
