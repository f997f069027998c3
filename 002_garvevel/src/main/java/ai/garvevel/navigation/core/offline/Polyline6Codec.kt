/*
 * Encodes lat/lng lists as polyline6 strings and decodes strings back into points, accepting a
 * shape only after stacked quality gates. Decoding trims the input and tries precision 1e6, then
 * 1e5, through GuidanceSessionManager.decodePolyline. It keeps the points from the first attempt
 * that leaves at least two plausible points. The quality check needs at least two points and no
 * consecutive hop over the 2 km limit. When a leg JSON object is given, its maneuver shape indices
 * must also fit the point list and its summary bbox must overlap the shape. resolveEncodedShape
 * runs that check, re-encodes, and confirms the result decodes, returning an empty string on any
 * failure.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.guidance.GuidanceSessionManager
import ai.garvevel.navigation.core.offline.guidance.LatLng
import org.json.JSONObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Google polyline6 codec (lat/lng × 1e6). Uses [GuidanceSessionManager.decodePolyline] for decode.
 */
object Polyline6Codec {

    /**
     * Meters; a single gap between consecutive points longer than this makes shapeQualityOk reject
     * the whole shape.
     */
    const val MAX_HOP_DISTANCE_M: Double = 2000.0

    /** Precisions tried in order when decoding; the first that yields at least two plausible points wins. */
    private val DECODE_PRECISIONS = listOf(1_000_000.0, 100_000.0)

    /** Slack in degrees when comparing the shape bbox with the leg summary bbox. */
    private const val BBOX_TOLERANCE_DEG = 0.05
    private const val EARTH_RADIUS_M = 6_371_000.0

    private fun haversineDistanceM(a: LatLng, b: LatLng): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLng = Math.toRadians(b.lng - a.lng)
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
        // Spherical haversine distance, 2R·asin(√h); for example, two points 0.01° of latitude
        // apart give about 1112 m.
        return 2 * EARTH_RADIUS_M * asin(sqrt(h))
    }

    private fun maneuverIndicesWithinBounds(points: List<LatLng>, leg: JSONObject): Boolean {
        // A missing or empty maneuvers array passes, and entries that are not objects are skipped.
        val maneuvers = leg.optJSONArray("maneuvers") ?: return true
        if (maneuvers.length() == 0) return true
        val maxIdx = points.size - 1
        for (i in 0 until maneuvers.length()) {
            val m = maneuvers.optJSONObject(i) ?: continue
            val begin = m.optInt("begin_shape_index", 0)
            // end defaults to begin, so a maneuver with only begin_shape_index has just that index
            // checked; with 3 points, maxIdx is 2 and a begin of 3 fails.
            val end = m.optInt("end_shape_index", begin)
            if (begin < 0 || end < 0 || begin > maxIdx || end > maxIdx) return false
        }
        return true
    }

    private fun bboxOverlapsSummary(points: List<LatLng>, summary: JSONObject): Boolean {
        val minLat = summary.optDouble("min_lat", Double.NaN)
        val maxLat = summary.optDouble("max_lat", Double.NaN)
        val minLon = summary.optDouble("min_lon", Double.NaN)
        val maxLon = summary.optDouble("max_lon", Double.NaN)
        // If any of the four bounds is absent, the bbox check is skipped and counts as passing.
        if (minLat.isNaN() || maxLat.isNaN() || minLon.isNaN() || maxLon.isNaN()) return true
        val shapeMinLat = points.minOf { it.lat }
        val shapeMaxLat = points.maxOf { it.lat }
        val shapeMinLon = points.minOf { it.lng }
        val shapeMaxLon = points.maxOf { it.lng }
        // Overlap test with 0.05° of slack on every side; a shape lying 0.04° north of max_lat
        // still passes, while one 0.06° north fails.
        return shapeMinLat <= maxLat + BBOX_TOLERANCE_DEG &&
            shapeMaxLat >= minLat - BBOX_TOLERANCE_DEG &&
            shapeMinLon <= maxLon + BBOX_TOLERANCE_DEG &&
            shapeMaxLon >= minLon - BBOX_TOLERANCE_DEG
    }

    fun decodePlausiblePoints(encoded: String): List<LatLng> {
        val trimmed = encoded.trim()
        if (trimmed.isEmpty()) return emptyList()
        for (precision in DECODE_PRECISIONS) {
            // A decode that throws is treated as an empty result, so the next precision is tried
            // instead of propagating the error.
            val decoded = runCatching {
                GuidanceSessionManager.decodePolyline(trimmed, precision)
            }.getOrDefault(emptyList())
            val pts = LatLngValidation.filterPlausible(decoded)
            if (pts.size >= 2) return pts
        }
        // Fewer than two plausible points at both precisions gives an empty list, which
        // shapeQualityOk later rejects.
        return emptyList()
    }

    /**
     * Decodes the shape and returns its points only if they pass [shapeQualityOk]
     * (hop distance, plus maneuver indices and summary bbox when a leg is given); null otherwise.
     */
    fun decodeQualityPoints(
        encoded: String,
        leg: JSONObject? = null,
    ): List<LatLng>? {
        val pts = decodePlausiblePoints(encoded)
        if (!shapeQualityOk(pts, leg)) return null
        return pts
    }

    fun decodesToPlausiblePoints(encoded: String): Boolean =
        decodePlausiblePoints(encoded).size >= 2

    fun decodesToQualityPoints(
        encoded: String,
        leg: JSONObject? = null,
    ): Boolean = decodeQualityPoints(encoded, leg) != null

    /**
     * Geo quality check: at least two points and no hop above [MAX_HOP_DISTANCE_M]. When a leg is
     * given, its maneuver shape indices must lie within the points and its summary bbox must overlap the shape.
     */
    fun shapeQualityOk(
        points: List<LatLng>,
        leg: JSONObject? = null,
    ): Boolean {
        if (points.size < 2) return false
        if (maxHopDistanceMeters(points) > MAX_HOP_DISTANCE_M) return false
        if (leg != null) {
            if (!maneuverIndicesWithinBounds(points, leg)) return false
            val summary = leg.optJSONObject("summary")
            if (summary != null && !bboxOverlapsSummary(points, summary)) return false
        }
        return true
    }

    fun resolveEncodedShape(
        originalEncoded: String?,
        points: List<LatLng>,
        leg: JSONObject? = null,
    ): String {
        // The passed points are re-encoded and validated; originalEncoded plays no part in the
        // result.
        if (!shapeQualityOk(points, leg)) return ""
        val encoded = encode(points)
        // Round-trip check: the fresh encoding must decode back to at least two plausible points
        // before it is returned.
        if (!decodesToPlausiblePoints(encoded)) return ""
        return encoded
    }

    fun encode(coords: List<LatLng>): String {
        var lastLat = 0
        var lastLng = 0
        val result = StringBuilder(coords.size * 8)
        for (coord in coords) {
            // Rounds degrees ×1e6 to the nearest integer, so 59.9139 becomes 59913900; each point
            // then stores only its delta from the previous one, and the first point's delta is
            // taken from zero.
            val lat = Math.rint(coord.lat * 1e6).toInt()
            val lng = Math.rint(coord.lng * 1e6).toInt()
            result.append(encodeSigned(lat - lastLat))
            result.append(encodeSigned(lng - lastLng))
            lastLat = lat
            lastLng = lng
        }
        return result.toString()
    }

    fun maxHopDistanceMeters(points: List<LatLng>): Double {
        // Returning MAX_VALUE means a list with fewer than two points always exceeds the hop
        // limit.
        if (points.size < 2) return Double.MAX_VALUE
        var maxDistance = 0.0
        for (i in 1 until points.size) {
            maxDistance = max(maxDistance, haversineDistanceM(points[i - 1], points[i]))
        }
        return maxDistance
    }

    private fun encodeSigned(value: Int): String {
        // Zigzag mapping folds the sign into the low bit: -1 becomes 1, 1 becomes 2, and -2
        // becomes 3.
        var zigzag = value shl 1
        if (value < 0) zigzag = zigzag.inv()
        val sb = StringBuilder()
        var v = zigzag
        // Emits 5-bit chunks starting with the lowest; every chunk except the last carries the
        // 0x20 continuation bit, and 63 is added to make printable ASCII, so a value of 2 becomes
        // 'A'.
        while (v >= 0x20) {
            sb.append((((v and 0x1f) or 0x20) + 63).toChar())
            v = v shr 5
        }
        sb.append((v + 63).toChar())
        return sb.toString()
    }
}
