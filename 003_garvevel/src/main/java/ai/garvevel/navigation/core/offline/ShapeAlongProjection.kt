/*
 * Maps a latitude/longitude onto a route polyline. It finds the nearest point on the shape, how
 * far the query lies from it, and how many metres along the route that point sits. It can also cut
 * a metre window of the shape back into a polyline6 string. Metre positions come from a cumulative
 * haversine prefix array that projection, interpolation and window encoding all share, and which
 * must match the point list in length. Projection turns each vertex into a unit vector, builds a
 * tree of spherical caps over the segments, and searches it branch-and-bound, solving each
 * surviving segment exactly on the sphere.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.guidance.LatLng
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Projects a query point onto the planned route's decoded shape geometry and
 * returns the cumulative metres along the entire route.
 *
 *  - Compute per-point shape prefix cumulative-distance array
 *  - For each segment, do an on-segment projection on the unit sphere with
 *    endpoint fallback when no point on the minor arc can be found
 *  - Pick the segment with the smallest spherical residual, tie-break on
 *    smallest cumulative distance
 */
object ShapeAlongProjection {

    /**
     * Result of projecting a query point onto the route shape.
     * @property point the closest point on the shape (in lat/lng degrees)
     * @property residualM the cross-track / spherical distance from the query
     *   to [point], in metres
     * @property alongM cumulative metres from the route start to [point]
     */
    data class ProjectionResult(
        val point: LatLng,
        val residualM: Double,
        val alongM: Double,
    )

    /**
     * Project a query coordinate onto a precomputed shape. Returns the
     * closest point on the route shape, the residual distance, and the
     * cumulative shape metres. If [points] is empty the result has
     * `residualM = Double.MAX_VALUE` and `alongM = 0.0`.
     */
    fun projectOnto(
        points: List<LatLng>,
        lat: Double,
        lon: Double,
    ): ProjectionResult {
        if (points.isEmpty()) {
            return ProjectionResult(
                point = LatLng(lat, lon),
                residualM = Double.MAX_VALUE,
                alongM = 0.0,
            )
        }
        /**
         * Builds the prefix array and the whole cap tree again on every call. A single-point shape
         * is handled inside projectWithStats, which gives it alongM 0.
         */
        return SegmentIndex(points, buildShapePrefixM(points)).project(lat, lon)
    }

    /** Cumulative metres at each shape index. `prefix[0] == 0`. */
    fun buildShapePrefixM(points: List<LatLng>): DoubleArray {
        // An empty list yields a one-element array whose size does not match points, so
        // encodeShapeWindow returns "" for it and pointAtAlong rejects it.
        if (points.isEmpty()) return doubleArrayOf(0.0)
        val prefix = DoubleArray(points.size)
        // Example: three points 100 m apart give [0, 100, 200]. The last entry is the total route
        // length, which later clamps use as the upper limit.
        for (i in 1 until points.size) {
            prefix[i] = prefix[i - 1] + distanceM(points[i - 1], points[i])
        }
        return prefix
    }

    /**
     * Encode the part of the shape between [windowStartM] and [windowEndM] as a
     * polyline6 string: the interpolated start point, every original vertex
     * strictly inside the window, and the interpolated end point. Returns an
     * empty string for invalid geometry or an empty window.
     */
    fun encodeShapeWindow(
        points: List<LatLng>,
        shapePrefixM: DoubleArray,
        windowStartM: Double,
        windowEndM: Double,
    ): String {
        if (points.size < 2 || shapePrefixM.size != points.size) return ""
        // Start is clamped into the route, and end may not fall below start, so a reversed window
        // collapses to zero length and returns "".
        val start = windowStartM.coerceIn(0.0, shapePrefixM.last())
        val end = windowEndM.coerceIn(start, shapePrefixM.last())
        if (end - start <= 1e-6) return ""
        val windowPoints = ArrayList<LatLng>()
        windowPoints.add(pointAtAlong(points, shapePrefixM, start))
        // Only interior vertices are scanned, because the interpolated points stand in for both
        // ends. Vertices within 1e-6 m of either boundary are skipped so they do not duplicate
        // those points. Example: prefix [0, 100, 200, 300] with window 50..250 gives the point at
        // 50, the vertices at 100 and 200, then the point at 250.
        for (index in 1 until points.lastIndex) {
            val cumulative = shapePrefixM[index]
            if (cumulative > start + 1e-6 && cumulative < end - 1e-6) {
                windowPoints.add(points[index])
            }
        }
        windowPoints.add(pointAtAlong(points, shapePrefixM, end))
        return Polyline6Codec.encode(windowPoints)
    }

    /** Geographic point at [alongM], interpolating within the containing shape segment. */
    fun pointAtAlong(
        points: List<LatLng>,
        shapePrefixM: DoubleArray,
        alongM: Double,
    ): LatLng {
        require(points.size >= 2 && shapePrefixM.size == points.size) {
            "shape geometry invalid"
        }
        // Out-of-range values snap to the first or last vertex rather than failing.
        val clamped = alongM.coerceIn(0.0, shapePrefixM.last())
        if (clamped <= 0.0) return points.first()
        if (clamped >= shapePrefixM.last()) return points.last()
        var index = 0
        // Linear scan for the first segment whose end prefix reaches the target. Example: prefix
        // [0, 100, 300] with alongM 200 stops at index 1, giving fraction (200 − 100) / 200 = 0.5.
        while (index < points.lastIndex && shapePrefixM[index + 1] < clamped) index++
        val segmentStart = shapePrefixM[index]
        val segmentLength = shapePrefixM[index + 1] - segmentStart
        // Repeated vertices make zero-length segments, and returning the end vertex avoids
        // dividing by zero.
        if (segmentLength <= 0.0) return points[index + 1]
        val fraction = ((clamped - segmentStart) / segmentLength).coerceIn(0.0, 1.0)
        val start = points[index]
        val end = points[index + 1]
        // Interpolates linearly in degrees, not along the great circle.
        return LatLng(
            lat = start.lat + fraction * (end.lat - start.lat),
            lng = start.lng + fraction * (end.lng - start.lng),
        )
    }

    /** Great-circle distance between two LatLng points in metres. */
    fun distanceM(a: LatLng, b: LatLng): Double {
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLng = Math.toRadians(b.lng - a.lng)
        // Haversine term. The coerceIn on the next step keeps rounding from pushing it outside the
        // domain of asin.
        val h = sin(dLat / 2).let { it * it } +
            cos(lat1) * cos(lat2) * sin(dLng / 2).let { it * it }
        val c = 2 * asin(sqrt(h.coerceIn(0.0, 1.0)))
        // Same radius as sphericalEarthRadiusM, so prefix metres and projection residuals share
        // one scale.
        return 6_371_000.0 * c
    }

    /**
     * Route-path index for repeated projections on one immutable shape. The
     * tree stores spherical bounding caps, and an exact branch-and-bound
     * traversal returns the closest point over all segments.
     */
    class SegmentIndex(
        private val points: List<LatLng>,
        private val shapePrefixM: DoubleArray,
    ) {
        /**
         * Each vertex becomes a unit vector once, and tree building and every segment evaluation
         * reuse it.
         */
        private val vectors: List<Vector3> = points.map(::toUnitVector)
        /**
         * Segments are numbered by their start vertex, so the root spans segments 0 until
         * lastIndex. With fewer than two points there are no segments and root stays null.
         */
        private val root: Node? = if (points.size >= 2) buildNode(0, points.lastIndex) else null

        private fun buildNode(startSegment: Int, endSegmentExclusive: Int): Node {
            // A leaf holds one segment. Its cap is centred on the normalised midpoint of the
            // endpoints and reaches the farther one.
            if (endSegmentExclusive - startSegment == 1) {
                val start = vectors[startSegment]
                val end = vectors[startSegment + 1]
                // For antipodal endpoints the sum vanishes, so the centre falls back to start and
                // the radius becomes π, covering the whole sphere.
                val prospectiveCenter = normalized(start + end) ?: start
                val radius = maxOf(
                    angle(prospectiveCenter, start),
                    angle(prospectiveCenter, end),
                )
                return Node(
                    startSegment = startSegment,
                    endSegmentExclusive = endSegmentExclusive,
                    center = prospectiveCenter,
                    radiusRad = radius,
                )
            }

            // ushr yields the correct midpoint even if the sum overflows into the sign bit.
            val middle = (startSegment + endSegmentExclusive) ushr 1
            val left = buildNode(startSegment, middle)
            val right = buildNode(middle, endSegmentExclusive)
            val prospectiveCenter =
                normalized(left.center + right.center) ?: left.center
            // By the triangle inequality, a cap around the new centre that reaches each child
            // centre plus that child's radius contains both child caps. π already means the whole
            // sphere, so larger values are cut.
            val radius = maxOf(
                angle(prospectiveCenter, left.center) + left.radiusRad,
                angle(prospectiveCenter, right.center) + right.radiusRad,
            ).coerceAtMost(PI)
            return Node(
                startSegment = startSegment,
                endSegmentExclusive = endSegmentExclusive,
                center = prospectiveCenter,
                radiusRad = radius,
                left = left,
                right = right,
            )
        }

        fun project(lat: Double, lon: Double): ProjectionResult =
            projectWithStats(lat, lon).projection

        fun projectWithStats(lat: Double, lon: Double): IndexedProjectionResult {
            if (points.isEmpty()) {
                return IndexedProjectionResult(
                    ProjectionResult(LatLng(lat, lon), Double.MAX_VALUE, 0.0),
                    evaluatedSegments = 0,
                )
            }
            if (points.size == 1) {
                val queryPoint = LatLng(lat, lon)
                return IndexedProjectionResult(
                    ProjectionResult(points[0], distanceM(queryPoint, points[0]), 0.0),
                    evaluatedSegments = 0,
                )
            }

            // Only reached with two or more points, so the root below is non-null.
            val query = toUnitVector(LatLng(lat, normalizeLongitude(lon)))
            val best = SearchBest()
            requireNotNull(root).search(query, best)
            return IndexedProjectionResult(
                ProjectionResult(
                    point = best.point,
                    residualM = best.angleRad * sphericalEarthRadiusM,
                    alongM = best.alongM,
                ),
                evaluatedSegments = best.evaluatedSegments,
            )
        }

        private class Node(
            val startSegment: Int,
            val endSegmentExclusive: Int,
            val center: Vector3,
            val radiusRad: Double,
            val left: Node? = null,
            val right: Node? = null,
        ) {
            /**
             * Every point inside the cap is at least this far from the query. The bound is zero
             * when the query lies inside the cap.
             */
            fun lowerBound(query: Vector3): Double =
                (angle(query, center) - radiusRad).coerceAtLeast(0.0)

            fun search(query: Vector3, best: SearchBest) {
                // The epsilon lets subtrees that could tie the best angle still reach consider, so
                // the earliest-along tie-break sees them.
                if (lowerBound(query) > best.angleRad + ANGLE_EPSILON) return
                val leftNode = left
                val rightNode = right
                if (leftNode != null && rightNode != null) {
                    // Visit the closer child first so the bound tightens sooner.
                    if (leftNode.lowerBound(query) <= rightNode.lowerBound(query)) {
                        leftNode.search(query, best)
                        rightNode.search(query, best)
                    } else {
                        rightNode.search(query, best)
                        leftNode.search(query, best)
                    }
                } else {
                    // Leaves span exactly one segment, so startSegment identifies it.
                    best.consider(startSegment, query)
                }
            }
        }

        /**
         * An inner class, so it can read the enclosing index's vectors, points and prefix array.
         */
        private inner class SearchBest {
            /**
             * Starting at MAX_VALUE makes the first considered segment always win, because angles
             * never exceed π. The initial point is only a placeholder until then.
             */
            var angleRad: Double = Double.MAX_VALUE
            var alongM: Double = 0.0
            var point: LatLng = points.first()
            var evaluatedSegments: Int = 0

            fun consider(segmentIndex: Int, query: Vector3) {
                evaluatedSegments++
                val start = vectors[segmentIndex]
                val end = vectors[segmentIndex + 1]
                val candidate = closestOnMinorArc(query, start, end)
                val candidateAngle = angle(query, candidate.vector)
                val segmentLength =
                    shapePrefixM[segmentIndex + 1] - shapePrefixM[segmentIndex]
                // The fraction is an angular share of the arc, scaled by that segment's haversine
                // length.
                val candidateAlong =
                    shapePrefixM[segmentIndex] + candidate.fraction * segmentLength
                val improvesAngle = candidateAngle < angleRad - ANGLE_EPSILON
                // Within ANGLE_EPSILON, the candidate earlier along the route is kept, so a route
                // that passes the same spot twice reports the first pass.
                val tiedAngleButEarlier =
                    abs(candidateAngle - angleRad) <= ANGLE_EPSILON &&
                        candidateAlong < alongM
                if (improvesAngle || tiedAngleButEarlier) {
                    angleRad = candidateAngle
                    alongM = candidateAlong
                    point = fromUnitVector(candidate.vector)
                }
            }
        }
    }

    data class IndexedProjectionResult(
        val projection: ProjectionResult,
        val evaluatedSegments: Int,
    )

    private data class Vector3(
        val x: Double,
        val y: Double,
        val z: Double,
    ) {
        operator fun plus(other: Vector3) = Vector3(x + other.x, y + other.y, z + other.z)
        operator fun times(scale: Double) = Vector3(x * scale, y * scale, z * scale)
        fun dot(other: Vector3) = x * other.x + y * other.y + z * other.z
        fun cross(other: Vector3) =
            Vector3(
                y * other.z - z * other.y,
                z * other.x - x * other.z,
                x * other.y - y * other.x,
            )

        fun norm() = sqrt(dot(this))
    }

    private data class ArcCandidate(
        val vector: Vector3,
        val fraction: Double,
    )

    private fun closestOnMinorArc(query: Vector3, start: Vector3, end: Vector3): ArcCandidate {
        /**
         * Queries almost on a vertex snap to it, which skips the plane projection where the
         * vectors nearly coincide.
         */
        if (angle(query, start) <= VERTEX_SNAP_EPSILON) return ArcCandidate(start, 0.0)
        if (angle(query, end) <= VERTEX_SNAP_EPSILON) return ArcCandidate(end, 1.0)

        val segmentAngle = angle(start, end)
        /**
         * Near zero or π the two endpoints do not fix a unique great circle, so only the endpoints
         * are compared.
         */
        if (segmentAngle <= ANGLE_EPSILON || segmentAngle >= PI - ANGLE_EPSILON) {
            return endpointCandidate(query, start, end)
        }

        val normal = normalized(start.cross(end)) ?: return endpointCandidate(query, start, end)
        /**
         * Removes the query's component along the plane normal, leaving its projection onto the
         * great circle's plane. Normalising that gives the nearest point on the full circle.
         */
        val projection = query + normal * (-query.dot(normal))
        val projected = normalized(projection) ?: return endpointCandidate(query, start, end)
        val antipode = projected * -1.0
        /**
         * Tests the projected point and then its antipode. The first one whose angles to both ends
         * add up to the segment angle lies on the minor arc.
         */
        val candidate = listOf(projected, antipode).firstOrNull { candidate ->
            val aroundCandidate =
                angle(start, candidate) + angle(candidate, end)
            abs(aroundCandidate - segmentAngle) <= ARC_EPSILON
        } ?: return endpointCandidate(query, start, end)

        /**
         * Example: with a 0.02 rad segment and the candidate 0.005 rad from start, the fraction is
         * 0.25.
         */
        val fraction = (angle(start, candidate) / segmentAngle).coerceIn(0.0, 1.0)
        return ArcCandidate(candidate, fraction)
    }

    private fun endpointCandidate(
        query: Vector3,
        start: Vector3,
        end: Vector3,
    ): ArcCandidate =
        if (angle(query, start) <= angle(query, end)) {
            // Equal distances choose start.
            ArcCandidate(start, 0.0)
        } else {
            ArcCandidate(end, 1.0)
        }

    private fun normalized(vector: Vector3): Vector3? {
        val length = vector.norm()
        // Returns null for near-zero vectors, so each caller supplies its own fallback.
        return if (length > 1e-15) vector * (1.0 / length) else null
    }

    /**
     * The atan2 of the cross-product length and the dot product stays accurate near 0 and π, where
     * acos of the dot product loses precision.
     */
    private fun angle(a: Vector3, b: Vector3): Double =
        atan2(a.cross(b).norm(), a.dot(b).coerceIn(-1.0, 1.0))

    private fun normalizeLongitude(longitude: Double): Double {
        // Wraps into [-180, 180). Example: 190 becomes 370 % 360 = 10, minus 180 gives -170, and
        // -190 becomes -10, plus 360 gives 350, minus 180 gives 170.
        var normalized = (longitude + 180.0) % 360.0
        if (normalized < 0) normalized += 360.0
        return normalized - 180.0
    }

    private fun toUnitVector(point: LatLng): Vector3 {
        // Latitude is clamped, so inputs beyond the poles map onto a pole.
        val latitude = Math.toRadians(point.lat.coerceIn(-90.0, 90.0))
        val longitude = Math.toRadians(normalizeLongitude(point.lng))
        val cosLatitude = cos(latitude)
        return Vector3(
            x = cosLatitude * cos(longitude),
            y = cosLatitude * sin(longitude),
            z = sin(latitude),
        )
    }

    private fun fromUnitVector(vector: Vector3): LatLng {
        // A zero vector has no direction, so it maps to (0, 0).
        val unit = normalized(vector) ?: return LatLng(0.0, 0.0)
        val latitude = Math.toDegrees(asin(unit.z.coerceIn(-1.0, 1.0)))
        val longitude = normalizeLongitude(Math.toDegrees(atan2(unit.y, unit.x)))
        return LatLng(latitude, longitude)
    }

    private const val sphericalEarthRadiusM = 6_371_000.0
    /**
     * Epsilons are in radians. Times the radius, 1e-12 is about 6.4 µm, 1e-9 is about 6.4 mm, and
     * 1e-10 is about 0.64 mm.
     */
    private const val ANGLE_EPSILON = 1e-12
    private const val ARC_EPSILON = 1e-9
    private const val VERTEX_SNAP_EPSILON = 1e-10
}
