/*
 * Turns a Valhalla trip JSON object into one polyline-6 string or a decoded point list.
 * resolveShape tries the trip's top-level shape first and falls back to the legs array only when
 * Polyline6Codec.decodeQualityPoints returns null for it. A single leg is re-encoded on its own,
 * while several legs are decoded one by one and joined end to end. decodeRoutePoints runs
 * resolveShape and decodes its result again.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.guidance.LatLng
import org.json.JSONObject
import kotlin.math.abs

/**
 * Merges Valhalla trip JSON into a single encoded polyline string for routing.
 *
 * The top-level `shape` is used when it decodes; otherwise the `legs` geometry is used.
 * Legs are decoded per-leg so one corrupt shape does not discard the entire route.
 */
object ValhallaTripShape {

    /**
     * Both coordinates must differ by less than epsilon, 1e-6 by default; for example, latitudes
     * 12.3456780 and 12.3456785 differ by 5e-7 and count as the same point.
     */
    private fun pointsNear(a: LatLng, b: LatLng, epsilon: Double = 1e-6): Boolean =
        abs(a.lat - b.lat) < epsilon && abs(a.lng - b.lng) < epsilon

    /**
     * Decoded trip points, or empty when geometry is unusable.
     */
    fun decodeRoutePoints(trip: JSONObject): List<LatLng> {
        val encoded = resolveShape(trip)
        if (encoded.isBlank()) return emptyList()
        return Polyline6Codec.decodePlausiblePoints(encoded)
    }

    /**
     * Returns a non-blank polyline-6 string when the trip `shape` or its `legs` contain decodable geometry,
     * otherwise an empty string.
     */
    fun resolveShape(trip: JSONObject): String {
        val primary = trip.optString("shape", "").trim()
        val primaryPoints = Polyline6Codec.decodeQualityPoints(primary)
        // A null result means the primary shape failed the quality decode, so the legs become the
        // only source.
        if (primaryPoints == null) {
            val legs = trip.optJSONArray("legs") ?: return ""
            if (legs.length() == 0) return ""
            // With exactly one leg, the leg object is also passed to the codec, and any failure
            // returns an empty string instead of trying another source.
            if (legs.length() == 1) {
                val leg = legs.optJSONObject(0) ?: return ""
                val legShape = leg.optString("shape", "").trim()
                val legPoints = Polyline6Codec.decodeQualityPoints(legShape, leg) ?: return ""
                return Polyline6Codec.resolveEncodedShape(legShape, legPoints, leg)
            }
            val merged = mutableListOf<LatLng>()
            for (index in 0 until legs.length()) {
                // Legs that are missing, blank or undecodable are skipped, so one bad leg still
                // leaves the others in the merged line.
                val leg = legs.optJSONObject(index) ?: continue
                val legShape = leg.optString("shape", "").trim()
                if (legShape.isBlank()) continue
                val legPoints = Polyline6Codec.decodeQualityPoints(legShape, leg) ?: continue
                // Skip the shared junction vertex when the next leg starts where the previous one ended.
                if (merged.isNotEmpty() && pointsNear(merged.last(), legPoints.first())) {
                    merged.addAll(legPoints.drop(1))
                } else {
                    // Legs that do not touch are appended unchanged, so the gap between them
                    // becomes one straight segment in the polyline.
                    merged.addAll(legPoints)
                }
            }
            // Fewer than two points cannot form a line, for example when only one leg survives and
            // it decodes to a single point.
            if (merged.size < 2) return ""
            // Passing null as the original string leaves only the merged points to build the
            // result from.
            return Polyline6Codec.resolveEncodedShape(null, merged)
        }
        return Polyline6Codec.resolveEncodedShape(primary, primaryPoints)
    }
}
