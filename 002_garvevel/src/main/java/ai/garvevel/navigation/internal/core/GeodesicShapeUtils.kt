/*
 * Polyline geometry on a spherical Earth whose radius comes from GeometryMetric.
 * cumulativeDistances produces the prefix array, one entry per point and starting at 0, that
 * slicing, interpolation and the uniqueness check all require to match the point count.
 * Along-shape lengths are haversine sums, while positions between vertices are interpolated
 * linearly in latitude and longitude. The uniqueness check converts points to unit vectors,
 * projects onto each great-circle arc by central angle, and scales angles by the Earth radius to
 * get metres.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.GeometryMetric
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal object GeodesicShapeUtils {
    fun projectOntoShape(
        points: List<LatLng2>,
        latitude: Double,
        longitude: Double,
        metric: GeometryMetric,
    ): ProjectionResult {
        // An empty shape yields the query position itself with Double.MAX_VALUE and 0.0 instead of
        // throwing.
        if (points.isEmpty()) return ProjectionResult(LatLng2(latitude, longitude), Double.MAX_VALUE, 0.0)
        // The prefix distances are recomputed on every call, costing one haversine per segment.
        return PolylineIndex(points, cumulativeDistances(points, metric), metric).nearestPoint(latitude, longitude)
    }

    fun cumulativeDistances(points: List<LatLng2>, metric: GeometryMetric): DoubleArray {
        // An empty shape gives a single 0.0, so the array length then differs from the point
        // count; for A, B, C with 100 m and 50 m legs the result is [0, 100, 150].
        if (points.isEmpty()) return doubleArrayOf(0.0)
        val cumulative = DoubleArray(points.size)
        for (i in 1 until points.size) {
            cumulative[i] = cumulative[i - 1] + haversineDistance(points[i - 1], points[i], metric)
        }
        return cumulative
    }

    fun sliceShape(
        points: List<LatLng2>,
        shapePrefixM: DoubleArray,
        shapeStartAlongM: Double,
        shapeEndAlongM: Double,
    ): String {
        if (points.size < 2 || shapePrefixM.size != points.size) return ""
        val total = shapePrefixM.last()
        // Clamping keeps the window inside the shape and never inverted: start 120, end 80 on a
        // 150 m shape becomes 120 to 120, which the next check rejects as empty.
        val start = shapeStartAlongM.coerceIn(0.0, total)
        val end = shapeEndAlongM.coerceIn(start, total)
        if (end - start <= GEOMETRY_EPS_M) return ""

        val sliced = mutableListOf(interpolateAtDistance(points, shapePrefixM, start))
        // Only interior vertices strictly inside the window by more than the epsilon are kept, so
        // a vertex lying on a cut is not repeated next to its interpolated copy.
        for (i in 1 until points.lastIndex) {
            val along = shapePrefixM[i]
            if (along > start + GEOMETRY_EPS_M && along < end - GEOMETRY_EPS_M) sliced.add(points[i])
        }
        sliced.add(interpolateAtDistance(points, shapePrefixM, end))

        // Consecutive points that round to the same 1e-6 degree cell are collapsed, e.g. a cut
        // landing exactly on a vertex.
        val deduped = ArrayList<LatLng2>(sliced.size)
        var previousCode: Pair<Int, Int>? = null
        for (point in sliced) {
            val code = quantize1e6(point)
            if (code != previousCode) {
                deduped.add(point)
                previousCode = code
            }
        }
        if (deduped.size < 2) return ""
        return PolylineCodec.encode(deduped)
    }

    fun interpolateAtDistance(points: List<LatLng2>, shapePrefixM: DoubleArray, alongM: Double): LatLng2 {
        // Throws IllegalArgumentException for fewer than two points or a mismatched prefix array.
        require(points.size >= 2 && shapePrefixM.size == points.size) { "shape geometry invalid" }
        val target = alongM.coerceIn(0.0, shapePrefixM.last())
        if (target <= 0.0) return points.first()
        if (target >= shapePrefixM.last()) return points.last()
        var segment = 0
        // Linear scan to the first segment whose end prefix reaches the target; with prefixes [0,
        // 100, 150] and 120 m it stops at segment 1 with t = 20 / 50 = 0.4.
        while (segment < points.lastIndex && shapePrefixM[segment + 1] < target) segment += 1
        val localDistance = shapePrefixM[segment + 1] - shapePrefixM[segment]
        // A zero-length segment from duplicate points returns its end point instead of dividing by
        // zero.
        if (localDistance <= 0.0) return points[segment + 1]
        val t = ((target - shapePrefixM[segment]) / localDistance).coerceIn(0.0, 1.0)
        val a = points[segment]
        val b = points[segment + 1]
        return LatLng2(a.latitude + (b.latitude - a.latitude) * t, a.longitude + (b.longitude - a.longitude) * t)
    }

    fun checkUniqueProjection(
        points: List<LatLng2>,
        prefixM: DoubleArray,
        currentLatitude: Double,
        currentLongitude: Double,
        metric: GeometryMetric,
    ): UniqueProjectionResult {
        require(points.size >= 2 && prefixM.size == points.size)
        val best = PolylineIndex(points, prefixM, metric).nearestPoint(currentLatitude, currentLongitude)
        val current = current3d(currentLatitude, wrapLongitude(currentLongitude))
        var unique = true
        for (i in 0 until points.lastIndex) {
            val candidate = projectOntoSegment(current, points[i].toUnitVector(), points[i + 1].toUnitVector())
            val candidateRadius = angularDistance(current, candidate.vector) * metric.earthRadiusMeters
            val candidateAlong = prefixM[i] + (prefixM[i + 1] - prefixM[i]) * candidate.fraction
            // A segment is a rival when its closest point is within 3 m of the best residual yet
            // at least 10 m away along the shape; best residual 4 m at 200 m and a segment at 6 m
            // and 850 m gives not unique. The along guard stops the best's own segment from
            // counting.
            if (
                candidateRadius <= best.residualM + UNIQUE_PROJECTION_RADIUS_GUARD_M &&
                abs(candidateAlong - best.alongM) >= UNIQUE_PROJECTION_ALONG_GUARD_M
            ) {
                unique = false
                break
            }
        }
        return UniqueProjectionResult(best, unique)
    }

    fun haversineDistance(a: LatLng2, b: LatLng2, metric: GeometryMetric): Double {
        val lat1 = Math.toRadians(a.latitude)
        val lat2 = Math.toRadians(b.latitude)
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLng = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLat / 2).let { it * it } + cos(lat1) * cos(lat2) * sin(dLng / 2).let { it * it }
        // h is clamped to [0, 1] so rounding cannot push asin outside its domain.
        return 2 * metric.earthRadiusMeters * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /**
     * Returns the closest point on the minor great-circle arc from start to end, plus its fraction
     * of the arc angle.
     */
    internal fun projectOntoSegment(current: Vector3, start: Vector3, end: Vector3): ArcCandidate {
        if (angularDistance(current, start) <= ENDPOINT_EPS_CENTRAL_ANGLE_RAD) return ArcCandidate(start, 0.0)
        if (angularDistance(current, end) <= ENDPOINT_EPS_CENTRAL_ANGLE_RAD) return ArcCandidate(end, 1.0)
        val segmentAngle = angularDistance(start, end)
        // Near-zero or near-antipodal arcs have no well-defined great circle, so the nearer
        // endpoint is used.
        if (segmentAngle <= GEOMETRY_EPS_CENTRAL_ANGLE_RAD || segmentAngle >= Math.PI - GEOMETRY_EPS_CENTRAL_ANGLE_RAD) {
            val startDistance = angularDistance(current, start)
            val endDistance = angularDistance(current, end)
            return if (startDistance <= endDistance) ArcCandidate(start, 0.0) else ArcCandidate(end, 1.0)
        }

        val planeNormal = start.cross(end).normalizedOrNull()
        if (planeNormal == null) {
            val startDistance = angularDistance(current, start)
            val endDistance = angularDistance(current, end)
            return if (startDistance <= endDistance) ArcCandidate(start, 0.0) else ArcCandidate(end, 1.0)
        }

        // Removing the normal component leaves the projection onto the arc's plane; normalising it
        // puts it back on the sphere.
        val closestOnPlane = current - planeNormal * current.dot(planeNormal)
        val orthogonal = closestOnPlane.normalizedOrNull()
        // Null means the position sits at the plane's pole, where every point of the circle is
        // equally far.
        if (orthogonal == null) {
            val startDistance = angularDistance(current, start)
            val endDistance = angularDistance(current, end)
            return if (startDistance <= endDistance) ArcCandidate(start, 0.0) else ArcCandidate(end, 1.0)
        }

        // The projected point and its antipode both lie on the circle; only one whose distances to
        // both ends sum to the arc angle lies on the arc.
        val candidates = listOf(orthogonal, orthogonal * -1.0)
        val matches = candidates.filter { candidate ->
            val signedSum = angularDistance(start, candidate) + angularDistance(candidate, end)
            abs(signedSum - segmentAngle) <= SAME_SIDE_SLACK_RAD
        }
        val projected = matches.firstOrNull()
        // When the foot of the perpendicular falls outside the arc, the nearer endpoint is the
        // closest arc point.
        if (projected == null) {
            val startDistance = angularDistance(current, start)
            val endDistance = angularDistance(current, end)
            return if (startDistance <= endDistance) ArcCandidate(start, 0.0) else ArcCandidate(end, 1.0)
        }

        // The fraction is the share of the arc angle, e.g. 0.3 rad into a 1.2 rad arc gives 0.25.
        val fraction = (angularDistance(start, projected) / segmentAngle).coerceIn(0.0, 1.0)
        return ArcCandidate(projected, fraction)
    }

    private fun LatLng2.toUnitVector(): Vector3 {
        val latitudeRadians = Math.toRadians(latitude.coerceIn(-90.0, 90.0))
        val longitudeRadians = Math.toRadians(wrapLongitude(longitude))
        val cosLatitude = cos(latitudeRadians)
        return Vector3(
            cosLatitude * cos(longitudeRadians),
            cosLatitude * sin(longitudeRadians),
            sin(latitudeRadians),
        )
    }

    private fun current3d(latitude: Double, longitude: Double): Vector3 {
        val latitudeRadians = Math.toRadians(latitude.coerceIn(-90.0, 90.0))
        val longitudeRadians = Math.toRadians(wrapLongitude(longitude))
        val cosLatitude = cos(latitudeRadians)
        return Vector3(
            cosLatitude * cos(longitudeRadians),
            cosLatitude * sin(longitudeRadians),
            sin(latitudeRadians),
        )
    }

    internal fun Vector3.normalizedOrNull(): Vector3? {
        val norm = sqrt(dot(this))
        // Written as a negated comparison so a NaN norm is also rejected.
        if (!(norm > 1e-15)) return null
        val inverse = 1.0 / norm
        return copy(x = x * inverse, y = y * inverse, z = z * inverse)
    }

    private operator fun Vector3.times(scalar: Double): Vector3 = Vector3(x * scalar, y * scalar, z * scalar)

    private operator fun Vector3.minus(other: Vector3): Vector3 = Vector3(x - other.x, y - other.y, z - other.z)

    /**
     * atan2 of the cross-product length and the dot product stays accurate for tiny and near-pi
     * angles, where acos of the dot product loses precision.
     */
    internal fun angularDistance(first: Vector3, second: Vector3): Double {
        val cross = first.cross(second)
        return atan2(sqrt(cross.dot(cross)), first.dot(second).coerceIn(-1.0, 1.0))
    }

    /**
     * Maps any longitude into [-180, 180): 190 gives -170, -190 gives 170, and 180 gives -180.
     */
    internal fun wrapLongitude(longitude: Double): Double {
        var wrapped = (longitude + 180.0) % 360.0
        if (wrapped < 0.0) wrapped += 360.0
        return wrapped - 180.0
    }

    private fun quantize1e6(point: LatLng2): Pair<Int, Int> =
        Pair(Math.rint(point.latitude * 1_000_000.0).toInt(), Math.rint(point.longitude * 1_000_000.0).toInt())

    private const val GEOMETRY_EPS_M = 1e-6
    private const val ENDPOINT_EPS_CENTRAL_ANGLE_RAD = 1e-10
    private const val GEOMETRY_EPS_CENTRAL_ANGLE_RAD = 1e-12
    private const val SAME_SIDE_SLACK_RAD = 1e-9
    /**
     * Metres a rival projection may exceed the best residual by and still count as ambiguous; the
     * along guard below is the minimum separation in metres along the shape.
     */
    private const val UNIQUE_PROJECTION_RADIUS_GUARD_M = 3.0
    private const val UNIQUE_PROJECTION_ALONG_GUARD_M = 10.0
}
