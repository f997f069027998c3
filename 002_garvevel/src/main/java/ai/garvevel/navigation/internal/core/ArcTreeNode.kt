/*
 * Finds the point on a polyline nearest to a query direction by searching a binary tree of
 * spherical caps, where each cap bounds the segments beneath it. searchNearest goes depth-first
 * and skips any subtree whose cap cannot beat the current best. At a leaf it projects the query
 * onto that one segment. All results go into a shared SnapCandidate, and each leaf reads the
 * candidate's PolylineIndex for unit vectors and prefix distances.
 */
package ai.garvevel.navigation.internal.core

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Angular tolerance in radians, used both for pruning and for deciding that two leaf distances
 * tie.
 */
private const val EPSILON = 1e-12

internal class ArcTreeNode(
    val startIndex: Int,
    val center: Vector3,
    val radius: Double,
    val left: ArcTreeNode?,
    val right: ArcTreeNode?
) {
    /**
     * Gives a lower bound on the angle from the query to anything inside this cap. It takes the
     * angle to the center as atan2(|q×c|, q·c), subtracts the radius and floors the result at
     * zero. For example, a query 0.3 rad from the center with radius 0.1 gives 0.2, and a query
     * inside the cap gives 0.
     */
    fun angularDistance(query: Vector3): Double {
        val dot = query.dot(center).coerceIn(-1.0, 1.0)
        val cross = query.cross(center)
        return (atan2(sqrt(cross.dot(cross)), dot) - radius).coerceAtLeast(0.0)
    }

    fun searchNearest(query: Vector3, best: SnapCandidate) {
        // The EPSILON slack keeps near-tied subtrees reachable, so the tie-break on distance along
        // the line can still pick them.
        if (angularDistance(query) > best.bestDistance + EPSILON) return
        val internalLeft = left
        val internalRight = right
        if (internalLeft == null || internalRight == null) {
            // Leaf: project the query onto this node's segment and keep the result if it is closer.
            // Ties within EPSILON prefer the smaller distance along the line.
            best.index++
            val polyline = best.route
            val segmentEnd = startIndex + 1
            val projection = GeodesicShapeUtils.projectOntoSegment(
                query,
                polyline.unitVectors[startIndex],
                polyline.unitVectors[segmentEnd]
            )
            val distance = GeodesicShapeUtils.angularDistance(query, projection.vector)
            val prefix = polyline.shapePrefixM
            val startAlong = prefix[startIndex]
            // Interpolates the prefix distance linearly by the projection fraction. For example,
            // prefix values 100 and 150 with fraction 0.4 give 120.
            val along = (prefix[segmentEnd] - startAlong) * projection.fraction + startAlong
            val bestDistance = best.bestDistance
            if (distance < bestDistance - EPSILON ||
                abs(distance - bestDistance) <= EPSILON && along < best.distance
            ) {
                best.bestDistance = distance
                best.distance = along
                val normal = with(GeodesicShapeUtils) { projection.vector.normalizedOrNull() }
                // Converts the projected unit vector back to degrees: asin(z) gives the latitude
                // and atan2(y, x) the longitude.
                best.segment = if (normal == null) {
                    LatLng2(0.0, 0.0)
                } else {
                    LatLng2(
                        Math.toDegrees(asin(normal.z.coerceIn(-1.0, 1.0))),
                        GeodesicShapeUtils.wrapLongitude(Math.toDegrees(atan2(normal.y, normal.x)))
                    )
                }
            }
            return
        }
        val leftDistance = internalLeft.angularDistance(query)
        val rightDistance = internalRight.angularDistance(query)
        // Searching the nearer child first tightens bestDistance early, so more of the farther
        // child gets pruned.
        if (leftDistance <= rightDistance) {
            internalLeft.searchNearest(query, best)
            internalRight.searchNearest(query, best)
        } else {
            internalRight.searchNearest(query, best)
            internalLeft.searchNearest(query, best)
        }
    }

}
