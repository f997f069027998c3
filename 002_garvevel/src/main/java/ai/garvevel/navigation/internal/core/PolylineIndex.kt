/*
 * Snaps a coordinate onto a polyline. Construction turns every point into a unit vector on the
 * sphere and builds a balanced ArcTreeNode tree over consecutive segments. nearestPoint converts
 * the query the same way and runs the tree search with a SnapCandidate. It returns the snapped
 * coordinate, the angular distance in meters, and the distance along the line taken from
 * shapePrefixM. That array is indexed by point, so it needs one entry per point.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.GeometryMetric
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

internal class PolylineIndex(
    val points: List<LatLng2>,
    val shapePrefixM: DoubleArray,
    val metric: GeometryMetric
) {
    /**
     * Latitude is clamped and longitude is wrapped into [-180, 180) before conversion. For
     * example, 190 becomes (370 % 360) − 180 = −170.
     */
    val unitVectors = points.map { geographicCoordinateDegrees ->
        val latitude = Math.toRadians(geographicCoordinateDegrees.latitude.coerceIn(-90.0, 90.0))
        var wrappedLongitude = (geographicCoordinateDegrees.longitude + 180.0) % 360.0
        if (wrappedLongitude < 0.0) {
            wrappedLongitude += 360.0
        }
        val longitude = Math.toRadians(wrappedLongitude - 180.0)
        val cosinesLatitude = cos(latitude)
        Vector3(
            cosinesLatitude * cos(longitude),
            cosinesLatitude * sin(longitude),
            sin(latitude)
        )
    }
    /**
     * With fewer than two points there is no segment, so the tree is absent and nearestPoint
     * handles those cases directly.
     */
    val root: ArcTreeNode? = if (points.size >= 2) {
        buildNode(startIndex = 0, endIndex = points.lastIndex)
    } else {
        null
    }

    fun nearestPoint(lat: Double, lng: Double): ProjectionResult {
        // An empty polyline returns the query itself, at distance Double.MAX_VALUE and 0 along.
        val result = if (points.isEmpty()) {
            ProjectionResult(
                point = LatLng2(lat, lng),
                residualM = Double.MAX_VALUE,
                alongM = 0.0
            ).let { IndexedProjectionResult(it, 0) }
        } else if (points.size == 1) {
            ProjectionResult(
                point = points[0],
                residualM = GeodesicShapeUtils.haversineDistance(LatLng2(lat, lng), points[0], metric),
                alongM = 0.0
            ).let { IndexedProjectionResult(it, 0) }
        } else {
            // Wraps the query longitude the same way as the stored unit vectors, so both sides use
            // the same range.
            var wrappedLng = (lng + 180.0) % 360.0
            if (wrappedLng < 0.0) {
                wrappedLng += 360.0
            }
            val latitude = Math.toRadians(lat.coerceIn(-90.0, 90.0))
            var longitudeDegrees = (wrappedLng - 180.0 + 180.0) % 360.0
            if (longitudeDegrees < 0.0) {
                longitudeDegrees += 360.0
            }
            val longitude = Math.toRadians(longitudeDegrees - 180.0)
            val cosinesLatitude = cos(latitude)
            val query = Vector3(
                cos(longitude) * cosinesLatitude,
                sin(longitude) * cosinesLatitude,
                sin(latitude)
            )
            val best = SnapCandidate(this)
            // The root is non-null here because this branch needs at least two points.
            requireNotNull(root).searchNearest(query, best)
            IndexedProjectionResult(
                projection = ProjectionResult(
                    point = best.segment,
                    residualM = best.bestDistance * metric.earthRadiusMeters,
                    alongM = best.distance
                ),
                evaluatedSegments = best.index
            )
        }
        // Only the projection is returned, and the segment index is dropped.
        return result.projection
    }

    /**
     * Each leaf covers exactly one segment [i, i+1]. The children share the middle index, so every
     * segment is covered once. For example, 0..4 splits into 0..2 and 2..4, then into 0..1, 1..2,
     * 2..3 and 3..4.
     */
    private fun buildNode(startIndex: Int, endIndex: Int): ArcTreeNode {
        if (endIndex - startIndex == 1) {
            val start = unitVectors[startIndex]
            val end = unitVectors[startIndex + 1]
            val sum = Vector3(start.x + end.x, start.y + end.y, start.z + end.z)
            val sumLength = sqrt(sum.dot(sum))
            // The center is the normalized midpoint of the two endpoints. Antipodal endpoints sum
            // to nearly zero, so the start is used instead. The radius is the larger endpoint
            // angle, so the cap covers both ends.
            val center = if (sumLength > 1e-15) {
                val inverse = 1.0 / sumLength
                Vector3(sum.x * inverse, sum.y * inverse, sum.z * inverse)
            } else {
                start
            }
            val startCross = center.cross(start)
            val endCross = center.cross(end)
            val radius = max(
                atan2(sqrt(startCross.dot(startCross)), center.dot(start).coerceIn(-1.0, 1.0)),
                atan2(sqrt(endCross.dot(endCross)), center.dot(end).coerceIn(-1.0, 1.0))
            )
            return ArcTreeNode(startIndex, center, radius, null, null)
        }
        // Halves the sum with an unsigned shift, so a sum that overflows Int still gives the right
        // middle index.
        val middleIndex = (startIndex + endIndex) ushr 1
        val left = buildNode(startIndex, middleIndex)
        val right = buildNode(middleIndex, endIndex)
        val sum = Vector3(
            left.center.x + right.center.x,
            left.center.y + right.center.y,
            left.center.z + right.center.z
        )
        val sumLength = sqrt(sum.dot(sum))
        val center = if (sumLength > 1e-15) {
            val inverse = 1.0 / sumLength
            Vector3(sum.x * inverse, sum.y * inverse, sum.z * inverse)
        } else {
            left.center
        }
        val leftCross = center.cross(left.center)
        val rightCross = center.cross(right.center)
        // For each child, the angle between centers plus that child's radius is enough for the
        // parent cap to contain it. The result is capped at PI, which is the whole sphere.
        val radius = max(
            atan2(sqrt(leftCross.dot(leftCross)), center.dot(left.center).coerceIn(-1.0, 1.0)) + left.radius,
            atan2(sqrt(rightCross.dot(rightCross)), center.dot(right.center).coerceIn(-1.0, 1.0)) + right.radius
        ).coerceAtMost(PI)
        return ArcTreeNode(startIndex, center, radius, left, right)
    }
}
