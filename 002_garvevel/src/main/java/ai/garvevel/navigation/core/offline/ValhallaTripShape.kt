/*
 * Picks one encoded route shape out of a Valhalla trip JSON object. It uses the trip's own shape
 * if that decodes, otherwise the single leg's shape, otherwise the points of every leg stitched in
 * order and encoded again. An empty string means no usable shape, and decodeRoutePoints turns that
 * into an empty list.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.guidance.LatLng
import org.json.JSONObject
import kotlin.math.abs

/**
 * Resolves the encoded polyline for a Valhalla trip. Some responses put the shape on each leg instead
 * of on the trip itself.
 */
object ValhallaTripShape {

    /**
     * Largest gap in metres allowed between neighbouring stitched points; a wider gap means the
     * legs do not join.
     */
    private const val MAX_MERGED_LEG_HOP_DISTANCE_M = 1_500.0

    /**
     * Checks latitude and longitude separately against epsilon, 1e-6 degrees by default, so it is
     * a box test rather than a distance.
     */
    private fun pointsNear(a: LatLng, b: LatLng, epsilon: Double = 1e-6): Boolean =
        abs(a.lat - b.lat) < epsilon && abs(a.lng - b.lng) < epsilon

    fun resolveShape(trip: JSONObject): String {
        val tripShape = trip.optString("shape", "").trim()
        val tripPoints = Polyline6Codec.decodeQualityPoints(tripShape)
        if (tripPoints != null) {
            return Polyline6Codec.resolveEncodedShape(tripShape, tripPoints)
        }
        val legs = trip.optJSONArray("legs") ?: return ""
        if (legs.length() == 0) {
            return ""
        }
        // A single leg skips stitching and the hop check, and the leg object goes along to the
        // codec.
        if (legs.length() == 1) {
            val leg = legs.optJSONObject(0) ?: return ""
            val legShape = leg.optString("shape", "").trim()
            val legPoints = Polyline6Codec.decodeQualityPoints(legShape, leg) ?: return ""
            return Polyline6Codec.resolveEncodedShape(legShape, legPoints, leg)
        }
        val allPoints = ArrayList<LatLng>()
        for (index in 0 until legs.length()) {
            val leg = legs.optJSONObject(index) ?: continue
            val encoded = leg.optString("shape", "").trim()
            if (encoded.isBlank()) {
                continue
            }
            val legPoints = Polyline6Codec.decodeQualityPoints(encoded, leg) ?: continue
            // Skip the duplicated joint point where consecutive legs meet.
            if (allPoints.isNotEmpty() && pointsNear(allPoints.last(), legPoints.first())) {
                allPoints.addAll(legPoints.drop(1))
            } else {
                allPoints.addAll(legPoints)
            }
        }
        if (allPoints.size < 2) {
            return ""
        }
        // A 2,000 m jump between legs exceeds the 1,500 m limit, so the whole merge is dropped.
        if (Polyline6Codec.maxHopDistanceMeters(allPoints) > MAX_MERGED_LEG_HOP_DISTANCE_M) {
            return ""
        }
        // Null is passed because the merged points have no single source string.
        return Polyline6Codec.resolveEncodedShape(null, allPoints)
    }

    fun decodeRoutePoints(trip: JSONObject): List<LatLng> {
        val shape = resolveShape(trip)
        if (shape.isBlank()) {
            return emptyList()
        }
        return Polyline6Codec.decodePlausiblePoints(shape)
    }
}
