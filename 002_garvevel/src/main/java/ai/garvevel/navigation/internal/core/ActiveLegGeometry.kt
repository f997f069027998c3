/*
 * Joins the decoded geometries of a leg's steps into one polyline with cumulative distances. For
 * each step it records the start and end point, the point index range and the distances along the
 * line. Consecutive step shapes share their seam point, so each step after the first appends its
 * points minus the first. Invalid input fails through require with an IllegalArgumentException.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.RouteLeg
import ai.garvevel.navigation.core.offline.GeometryMetric

internal object ActiveLegGeometry {
    fun buildActiveLegGeometry(
        leg: RouteLeg,
        metric: GeometryMetric,
    ): RouteGeometryIndex {
        // Null steps are treated as empty and then rejected.
        val steps = leg.steps() ?: emptyList()
        require(steps.isNotEmpty()) { "active leg steps empty" }

        val points = arrayListOf<LatLng2>()
        // These start as null or -1; every branch of the loop fills its step's slot, so all are
        // set once the loop finishes.
        val stepStart = ArrayList(MutableList<LatLng2?>(steps.size) { null })
        val stepEnd = ArrayList(MutableList<LatLng2?>(steps.size) { null })
        val sStart = IntArray(steps.size) { -1 }
        val sEnd = IntArray(steps.size) { -1 }

        steps.forEachIndexed { idx, step ->
            val geometry = step.geometry()?.trim()
            val isTerminal = idx == steps.lastIndex
            val stepPoints = PolylineCodec.decode(geometry ?: "")
            // Missing or blank geometry also lands here, since it decodes to fewer than two
            // points.
            if (stepPoints.size < 2) {
                // Only a terminal arrive step may lack geometry; it sits on the last decoded point.
                val maneuverType = step.maneuver()?.type()
                // Any other step in this state fails, and so does a null maneuver type; "arrive"
                // is matched ignoring case.
                require(isTerminal && maneuverType.equals("arrive", ignoreCase = true)) {
                    "active leg step $idx geometry missing or invalid"
                }
                require(points.isNotEmpty()) { "active leg terminal arrive has no preceding geometry" }
                stepStart[idx] = points.last()
                stepEnd[idx] = points.last()
                // Both indices point at the same last point, so the arrive step's start and end
                // distances are equal.
                sStart[idx] = points.lastIndex
                sEnd[idx] = points.lastIndex
            } else {
                stepStart[idx] = stepPoints.first()
                stepEnd[idx] = stepPoints.last()

                if (points.isEmpty()) {
                    sStart[idx] = 0
                    points.addAll(stepPoints)
                } else if (points.last() == stepPoints.first()) {
                    // On an exact seam match the duplicate point is dropped, and the step starts
                    // at the shared index.
                    sStart[idx] = points.lastIndex
                    points.addAll(stepPoints.drop(1))
                } else {
                    // A gap of up to 3.0 is bridged by dropping the step's first point, so the
                    // step starts at the previous last point.
                    val gap = GeodesicShapeUtils.haversineDistance(points.last(), stepPoints.first(), metric)
                    require(gap <= 3.0) {
                        "active leg step $idx geometry has a $gap m seam gap"
                    }
                    sStart[idx] = points.lastIndex
                    points.addAll(stepPoints.drop(1))
                }
                // The end index is read after appending, so it covers this step's last point.
                sEnd[idx] = points.lastIndex
            }
        }

        require(points.size >= 2) { "active leg geometry not decodable" }
        val cumulative = GeodesicShapeUtils.cumulativeDistances(points, metric)
        val geometryIndex = PolylineIndex(points, cumulative, metric)

        // Distances are looked up at the stored indices, so a step spanning indices 4 to 9 has a
        // length of cumulative[9] minus cumulative[4].
        val stepStartAlong = DoubleArray(steps.size) { idx -> cumulative[sStart[idx]] }
        val stepEndAlong = DoubleArray(steps.size) { idx -> cumulative[sEnd[idx]] }

        return RouteGeometryIndex(
            metric,
            steps,
            points,
            cumulative,
            geometryIndex,
            stepStart,
            stepEnd,
            sStart,
            sEnd,
            stepStartAlong,
            stepEndAlong,
        )
    }
}
