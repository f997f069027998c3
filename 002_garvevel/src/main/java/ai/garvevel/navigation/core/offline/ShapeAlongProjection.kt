package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.guidance.LatLng
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Shared Valhalla `shape_along` projection and window-trim utilities.
 */
object ShapeAlongProjection {

    // region Cumulative shape prefix

    /**
     * Cumulative haversine metres for each vertex.
     * `prefix[0] = 0`; an empty shape yields `[0.0]`.
     */
    fun buildShapePrefixM(points: List<LatLng>): DoubleArray {
        // An empty shape still gets one entry, so prefix[0] is always readable and the binary
        // searches never see an empty array.
        if (points.isEmpty()) return doubleArrayOf(0.0)
        val out = DoubleArray(points.size)
        for (i in 1 until points.size) {
            out[i] = out[i - 1] + haversineM(points[i - 1], points[i])
        }
        return out
    }

    // endregion

    // region Binary search helpers

    /** First index i with values[i] >= target. */
    private fun lowerBoundIndex(values: DoubleArray, target: Double): Int {
        var lo = 0
        var hi = values.size - 1
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (values[mid] < target) lo = mid + 1 else hi = mid
        }
        // Unlike a standard lower bound, a target past every value returns the last index rather
        // than size. The array must not be empty.
        return lo.coerceIn(0, values.size - 1)
    }

    /** First index i with values[i] > target (exclusive end). */
    private fun upperBoundIndex(values: DoubleArray, target: Double): Int {
        var lo = 0
        var hi = values.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (values[mid] <= target) lo = mid + 1 else hi = mid
        }
        return lo.coerceAtMost(values.size)
    }

    // endregion

    // region Core projection

    /**
     * Shape-along metres for the foot of perpendicular from (lat, lon) onto the
     * nearest segment of [points].
     */
    fun projectAlongM(points: List<LatLng>, shapePrefixM: DoubleArray, lat: Double, lon: Double): Double {
        if (points.size < 2) return 0.0

        var bestDistM = Double.MAX_VALUE
        var bestShapeM = 0.0

        for (i in 0 until points.size - 1) {
            val a = points[i]
            val b = points[i + 1]
            val segLenM = haversineM(a, b)
            // Zero-length segments, such as repeated vertices, are skipped, so they never win with
            // a meaningless t.
            if (segLenM <= 0.0) continue

            // t is found in flat degree space, with lng as x and lat as y, then scaled by the
            // haversine length. For example, t = 0.5 on a 100 m segment whose prefix is 200 gives
            // 250.
            val t = clamp01(projectScalar(a, b, lat, lon))
            val fLat = a.lat + t * (b.lat - a.lat)
            val fLng = a.lng + t * (b.lng - a.lng)
            val dM = haversineM(LatLng(lat, lon), LatLng(fLat, fLng))
            // Strict < means that on a tie the earlier segment wins.
            if (dM < bestDistM) {
                bestDistM = dM
                bestShapeM = shapePrefixM[i] + t * segLenM
            }
        }
        return bestShapeM
    }

    // endregion

    // region Forward-window trim

    /**
     * 回傳 [anchorAlongM] 到前方（超過 anchor + 30 m）最近一個非接續 step 尾端的距離，
     * 並限制在 0 ~ [defaultForwardM] 之間；找不到時回傳 [defaultForwardM]。
     * 最後一個 step 一律視為 maneuver。
     *
     * @param isContinueStep  路口 i（index step 尾端）是否只是<b>接續同一條路</b>沒
     *   有真正的轉彎；這類 step 不視為 maneuver，可跨過。
     */
    fun forwardWindowCapM(
        stepPrefixM: DoubleArray,
        stepEndM: DoubleArray,
        anchorAlongM: Double,
        defaultForwardM: Int,
        isContinueStep: (Int) -> Boolean,
    ): Double {
        var nextMajorTurnAlongM = -1.0
        for (i in stepEndM.indices) {
            val endM = stepEndM[i]
            // Steps ending behind the anchor or within 30 m ahead of it are ignored, so a maneuver
            // being passed now does not shrink the window.
            if (endM <= anchorAlongM + ANCHOR_AHEAD_MARGIN_M) continue
            // The final step always counts as a maneuver, even when it only continues the road.
            val isContinue = isContinueStep(i) && i != stepEndM.lastIndex
            if (isContinue) continue
            if (nextMajorTurnAlongM < 0.0 || endM < nextMajorTurnAlongM) {
                nextMajorTurnAlongM = endM
            }
        }
        if (nextMajorTurnAlongM < 0.0) return defaultForwardM.toDouble()
        // For example, with anchor 1000, next maneuver at 1200 and default 300, the result is 200.
        // A maneuver at 1400 is capped to 300.
        return (nextMajorTurnAlongM - anchorAlongM).coerceIn(0.0, defaultForwardM.toDouble())
    }

    // endregion

    // region Encode window

    /** Encode the shape fragment for [windowStartM..windowEndM] as Polyline6. */
    fun encodeShapeWindow(
        points: List<LatLng>,
        shapePrefixM: DoubleArray,
        windowStartM: Double,
        windowEndM: Double,
    ): String {
        if (points.size < 2) return ""
        var from = lowerBoundIndex(shapePrefixM, windowStartM)
        var to = upperBoundIndex(shapePrefixM, windowEndM)
        // When the window falls between vertices or past the end, at least one vertex is kept,
        // starting from the lower bound.
        if (to <= from) to = (from + 1).coerceAtMost(points.size)
        // Widen to two vertices, shifting back when at the end. For example, with 5 points and
        // from = 4, the result is from = 3, to = 5.
        if (to - from < 2) {
            from = (to - 2).coerceAtLeast(0)
            to = (from + 2).coerceAtMost(points.size)
        }
        val slice = points.subList(from, to)
        return if (slice.size >= 2) Polyline6Codec.encode(slice) else ""
    }

    // endregion

    // region Private geometry helpers

    private fun projectScalar(a: LatLng, b: LatLng, lat: Double, lon: Double): Double {
        val ax = a.lng
        val ay = a.lat
        val bx = b.lng
        val by = b.lat
        val dx = bx - ax
        val dy = by - ay
        val denom = dx * dx + dy * dy
        if (denom <= 0.0) return 0.0
        val px = lon - ax
        val py = lat - ay
        return (px * dx + py * dy) / denom
    }

    private fun clamp01(t: Double): Double = t.coerceIn(0.0, 1.0)

    private fun haversineM(a: LatLng, b: LatLng): Double {
        // Mean Earth radius in metres.
        val r = 6_371_000.0
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lng - a.lng)
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
        // Clamping h guards sqrt and asin against rounding slightly outside 0..1.
        val c = 2 * asin(sqrt(h.coerceIn(0.0, 1.0)))
        return r * c
    }

    private const val ANCHOR_AHEAD_MARGIN_M = 30.0

    // endregion
}
