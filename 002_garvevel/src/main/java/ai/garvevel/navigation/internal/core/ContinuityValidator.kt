/*
 * Checks that a native corridor continuity proof agrees with geometry the SDK measures itself,
 * throwing IllegalArgumentException with a stage-specific message at the first failure.
 * validateContinuity derives the prefix shape from the leg and temporary terminal step, and takes
 * the reference shape from the requirement. It cuts a tail window from each between bound
 * endpoints and rejects windows that revisit or cross themselves. It then projects each window
 * onto the other to measure lateral offset, backtrack and terminal heading. Finally it requires
 * the proof's own reported figures to cover those measurements within small tolerances.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.RouteLeg
import ai.garvevel.navigation.core.offline.GeometryMetric
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

internal object ContinuityValidator {
    fun validateContinuity(
        prefixLeg: RouteLeg,
        terminalStep: TemporaryTerminalStep,
        requirement: CorridorContinuityProofRequirement,
        proof: CorridorContinuityProof,
        metric: GeometryMetric
    ) {
        require(!proof.edgeSequenceMatch) { "continuity edge-sequence mode is unsupported" }
        require(proof.proofSource == "corridor_geometry") {
            "continuity proof source is unsupported"
        }
        val prefix =
            PolylineCodec.encode(
                RouteStepAligner.joinStepGeometries(
                    RouteStepAligner.extractTerminalStep(prefixLeg, terminalStep, metric).coordinates,
                    metric
                )
            )
        val reference = PolylineCodec.encode(requirement.referenceGeometry)
        // Both shapes need at least two points before cumulative distances and last() are taken.
        require(prefix.size >= 2 && reference.size >= 2) {
            "continuity axis geometry is invalid"
        }
        val prefixDistances = GeodesicShapeUtils.cumulativeDistances(prefix, metric)
        val referenceDistances = GeodesicShapeUtils.cumulativeDistances(reference, metric)
        val prefixLength = prefixDistances.last()
        val referenceLength = referenceDistances.last()
        // The prefix start is searched only between prefix length minus 1.05 times the reference
        // length and prefix length minus 0.95 times it. Example: a 1000 m prefix and a 200 m
        // reference give 790 m to 810 m.
        val cutback = 0.95.coerceAtLeast(0.0) * referenceLength
        val start = (prefixLength - referenceLength * 1.05).coerceAtLeast(0.0)
        // Start is clamped at 0 and end is kept just below the prefix end. Example: a 100 m prefix
        // and a 200 m reference give start 0 and end -90, so the check below fails.
        val end = (prefixLength - cutback).coerceAtMost(prefixLength - 1e-6)
        require(end > start) { "continuity length window is invalid" }
        // Projecting only inside that window stops a nearby point elsewhere on the prefix from
        // binding the proof's start.
        val prefixStart =
            projectWithinRange(
                prefix,
                prefixDistances,
                start,
                end,
                proof.prefixStartCoordinate.latitude,
                proof.prefixStartCoordinate.longitude,
                metric
            )
        val prefixAlong = prefixStart.projection.alongM
        val startResidual = prefixStart.projection.residualM
        require(prefixStart.unique) { "prefix continuity endpoints are ambiguous" }
        // The start must lie strictly within 3 m, and the prefix must end strictly within 3 m of
        // the proof's terminal and at most 3 m from the rejoin coordinate.
        require(
            startResidual < 3.0
        ) { "prefix continuity start is outside lateral tolerance" }
        require(
            GeodesicShapeUtils.haversineDistance(
                prefix.last(),
                LatLng2(
                    proof.prefixTerminalCoordinate.latitude,
                    proof.prefixTerminalCoordinate.longitude
                ),
                metric
            ) < 3.0
        ) {
            "prefix continuity terminal is outside lateral tolerance"
        }
        // Requires a non-empty stretch between the projected start and the prefix end, which then
        // becomes the prefix window.
        require(prefixLength > prefixAlong) {
            "prefix continuity interval is not monotonic"
        }
        require(
            GeodesicShapeUtils.haversineDistance(
                prefix.last(),
                LatLng2(
                    requirement.rejoinCoordinate.latitude,
                    requirement.rejoinCoordinate.longitude
                ),
                metric
            ) <= 3.0
        ) {
            "prefix continuity terminal does not reach the rejoin coordinate"
        }
        val prefixRouteWindow =
            PolylineCodec.encode(
                GeodesicShapeUtils.sliceShape(
                    prefix,
                    prefixDistances,
                    prefixAlong,
                    prefixLength
                )
            )
        // The reference window runs from the projection of the requirement's start coordinate to
        // that of the rejoin coordinate. Each endpoint must match one place on the whole reference
        // within 3 m, with the rejoin beyond the start.
        val referenceStart =
            GeodesicShapeUtils.checkUniqueProjection(
                reference,
                referenceDistances,
                requirement.referenceStartCoordinate.latitude,
                requirement.referenceStartCoordinate.longitude,
                metric
            )
        val referenceEnd =
            GeodesicShapeUtils.checkUniqueProjection(
                reference,
                referenceDistances,
                requirement.rejoinCoordinate.latitude,
                requirement.rejoinCoordinate.longitude,
                metric
            )
        require(referenceStart.unique && referenceEnd.unique) {
            "reference continuity endpoints are ambiguous"
        }
        require(
            referenceStart.projection.residualM <= 3.0 &&
                referenceEnd.projection.residualM <= 3.0
        ) {
            "reference continuity endpoints do not bind to frozen geometry"
        }
        require(
            referenceEnd.projection.alongM > referenceStart.projection.alongM
        ) {
            "reference continuity interval is not monotonic"
        }
        val referenceRouteWindow =
            PolylineCodec.encode(
                GeodesicShapeUtils.sliceShape(
                    reference,
                    referenceDistances,
                    referenceStart.projection.alongM,
                    referenceEnd.projection.alongM
                )
            )
        // Each sliced window must still have at least two points for the segment tests and
        // final-segment bearings below.
        require(
            prefixRouteWindow.size >= 2 &&
                referenceRouteWindow.size >= 2
        ) { "continuity window geometry is invalid" }
        // A window is rejected if any non-adjacent vertices lie within 3 m, or any non-adjacent
        // segments cross or overlap.
        require(
            !hasSelfIntersection(prefixRouteWindow, metric) &&
                !hasSelfIntersection(referenceRouteWindow, metric)
        ) { "continuity geometry is repeated, looping, or self-intersecting" }
        // Projecting in both directions catches a window that strays where the other has no
        // vertices. Lateral is the worse of the two passes, while the backtrack figure comes only
        // from the prefix-onto-reference pass.
        val forward =
            measureLateralWindow(prefixRouteWindow, referenceRouteWindow, metric)
        val reverse =
            measureLateralWindow(referenceRouteWindow, prefixRouteWindow, metric)
        val sdkLateral = max(forward.maxLateralM, reverse.maxLateralM)
        val sdkBacktrack = forward.maxBacktrackM
        // The reverse pass's backtrack is still bounded at 1 m through its monotonic flag.
        require(forward.unique && reverse.unique) {
            "continuity window projection is ambiguous"
        }
        require(forward.monotonic && reverse.monotonic) {
            "continuity window projection is not monotonic"
        }
        require(
            sdkLateral <= 3.0
        ) { "continuity window exceeds lateral tolerance" }
        require(
            sdkBacktrack <= 1.0
        ) { "continuity window exceeds backtrack tolerance" }
        // Heading is the bearing of each window's final segment, that is, the direction of arrival
        // at the rejoin end.
        val prefixHeading =
            initialBearing(
                prefixRouteWindow[prefixRouteWindow.size - 2],
                prefixRouteWindow.last()
            )
        val referenceHeading =
            initialBearing(
                referenceRouteWindow[referenceRouteWindow.size - 2],
                referenceRouteWindow.last()
            )
        // Folds the bearing difference into 0..180 degrees. Example: 359 and 2 give |((357 + 540)
        // % 360) - 180| = |177 - 180| = 3.
        val headingDelta = abs(((prefixHeading - referenceHeading + 540.0) % 360.0) - 180.0)
        require(
            headingDelta <= 5.0
        ) { "continuity window exceeds terminal-heading tolerance" }
        // The proof's heading delta must match the SDK value within 0.5 degrees either way.
        require(abs(proof.incomingHeadingDeltaDeg - headingDelta) <= 0.5) {
            "native continuity heading evidence does not match SDK measurement"
        }
        // Lateral and backtrack evidence need only reach the SDK value minus 0.2 m, and
        // overstating passes. Example: an SDK lateral of 2.5 m passes with native 2.4 m but fails
        // with native 2.2 m.
        val evidenceToleranceM = 0.2
        require(
            proof.maxLateralDeviationM + evidenceToleranceM >= sdkLateral
        ) {
            "native continuity lateral evidence does not cover SDK measurement: " +
                "native=${proof.maxLateralDeviationM}m sdk=${sdkLateral}m " +
                "tolerance=${evidenceToleranceM}m"
        }
        require(
            proof.maxBacktrackM + evidenceToleranceM >= sdkBacktrack
        ) {
            "native continuity backtrack evidence does not cover SDK measurement: " +
                "native=${proof.maxBacktrackM}m sdk=${sdkBacktrack}m " +
                "tolerance=${evidenceToleranceM}m"
        }
    }

    /**
     * Projects a coordinate onto only the stretch of the shape between startM and endM, and
     * reports the along-distance on the full shape.
     */
    private fun projectWithinRange(
        points: List<LatLng2>,
        shapePrefixM: DoubleArray,
        startM: Double,
        endM: Double,
        latitude: Double,
        longitude: Double,
        metric: GeometryMetric
    ): ProjectionMatch {
        require(points.size >= 2 && shapePrefixM.size == points.size)
        val totalM = shapePrefixM.last()
        // Both bounds are clamped into the shape and the end cannot precede the start; a range of
        // 1e-6 m or less throws.
        val rangeStart = startM.coerceIn(0.0, totalM)
        val rangeEnd = endM.coerceIn(rangeStart, totalM)
        require(rangeEnd - rangeStart > 1e-6) { "projection range is empty" }
        // The window is the interpolated point at rangeStart, every interior vertex strictly
        // inside the range, and the interpolated point at rangeEnd. The shape's own first and last
        // vertices are never added directly.
        val window = mutableListOf(GeodesicShapeUtils.pointAtDistance(points, shapePrefixM, rangeStart))
        for (i in 1 until points.lastIndex) {
            val along = shapePrefixM[i]
            if (along > rangeStart && along < rangeEnd) {
                window.add(points[i])
            }
        }
        window.add(GeodesicShapeUtils.pointAtDistance(points, shapePrefixM, rangeEnd))
        // Distances are recomputed for the window, so window along-distance starts at 0. Example:
        // rangeStart 790 m and a match 12 m into the window give alongM 802 m.
        val projected =
            GeodesicShapeUtils.checkUniqueProjection(
                window,
                GeodesicShapeUtils.cumulativeDistances(window, metric),
                latitude,
                longitude,
                metric
            )
        // Along-distance is shifted back from the clipped window onto the full shape.
        return ProjectionMatch(
            ShapeProjection(
                projected.projection.point,
                projected.projection.residualM,
                rangeStart + projected.projection.alongM
            ),
            projected.unique
        )
    }

    /**
     * Projects every route vertex onto the reference, tracking the largest lateral residual and
     * the largest drop in along-distance between consecutive vertices.
     */
    private fun measureLateralWindow(
        route: List<LatLng2>,
        reference: List<LatLng2>,
        metric: GeometryMetric
    ): RouteAlignment {
        val distances = GeodesicShapeUtils.cumulativeDistances(reference, metric)
        // previous stays -1 until the first vertex is projected, so the first vertex adds no
        // backtrack.
        var previous = -1.0
        var maximumLateral = 0.0
        var maximumBacktrack = 0.0
        route.forEach { coordinate ->
            val projected =
                GeodesicShapeUtils.checkUniqueProjection(
                    reference,
                    distances,
                    coordinate.latitude,
                    coordinate.longitude,
                    metric
                )
            // A single ambiguous vertex ends the pass with infinite lateral and backtrack, which
            // fails every tolerance.
            if (!projected.unique) {
                return RouteAlignment(
                    unique = false,
                    monotonic = false,
                    maxLateralM = Double.POSITIVE_INFINITY,
                    maxBacktrackM = Double.POSITIVE_INFINITY
                )
            }
            maximumLateral = max(maximumLateral, projected.projection.residualM)
            // Backtrack is the previous along-distance minus the current one, and forward progress
            // is negative, so max with 0 ignores it. Example: 40 m then 39.4 m gives 0.6 m.
            if (previous >= 0.0) {
                maximumBacktrack =
                    max(maximumBacktrack, previous - projected.projection.alongM)
            }
            previous = projected.projection.alongM
        }
        // An empty route yields unique, monotonic and zero figures.
        return RouteAlignment(
            unique = true,
            monotonic = maximumBacktrack <= 1.0,
            maxLateralM = maximumLateral,
            maxBacktrackM = maximumBacktrack
        )
    }

    /**
     * Reports true when the route revisits itself. It first looks for near-coincident non-adjacent
     * vertices, then for proper crossings or collinear overlaps of non-adjacent segments in a
     * local planar approximation.
     */
    private fun hasSelfIntersection(route: List<LatLng2>, metric: GeometryMetric): Boolean {
        // Coincident non-adjacent vertices form an ambiguous, revisited continuity window.
        for (i in route.indices) {
            // j starts at i + 2, so a vertex is never compared with itself or its direct
            // neighbour.
            for (j in i + 2 until route.size) {
                if (GeodesicShapeUtils.haversineDistance(route[i], route[j], metric) <= 3.0) {
                    return true
                }
            }
        }

        // Cross product of (first - origin) and (second - origin) with longitudes scaled by the mean latitude.
        fun cross(meanLatitude: Double, origin: LatLng2, first: LatLng2, second: LatLng2): Double {
            val firstX = cos(meanLatitude) * first.longitude - cos(meanLatitude) * origin.longitude
            return (second.latitude - origin.latitude) * firstX -
                (cos(meanLatitude) * second.longitude - cos(meanLatitude) * origin.longitude) *
                (first.latitude - origin.latitude)
        }

        // j is at least i + 2, so the two segments never share a vertex, and j stops before
        // lastIndex so j + 1 stays in range.
        for (i in 0 until route.lastIndex) {
            for (j in i + 2 until route.lastIndex) {
                val a = route[i]
                val b = route[i + 1]
                val c = route[j]
                val d = route[j + 1]
                // Longitudes are scaled by the cosine of the four points' mean latitude, so
                // east-west and north-south degree spans are roughly comparable.
                val meanLatitude =
                    Math.toRadians((a.latitude + b.latitude + c.latitude + d.latitude) / 4.0)
                val abc = cross(meanLatitude, a, b, c)
                val abd = cross(meanLatitude, a, b, d)
                val cda = cross(meanLatitude, c, d, a)
                val cdb = cross(meanLatitude, c, d, b)
                // Strictly opposite orientations on both pairs mean a proper crossing; the 1e-12
                // margin keeps touching or degenerate cases out of this branch.
                if (abc * abd < -1e-12 && cda * cdb < -1e-12) return true
                val collinear =
                    abs(abc) <= 1e-12 &&
                    abs(abd) <= 1e-12 &&
                    abs(cda) <= 1e-12 &&
                    abs(cdb) <= 1e-12
                // When all four orientations are effectively zero the segments lie on one line,
                // and they count as intersecting if their scaled-longitude and latitude ranges
                // overlap.
                if (collinear) {
                    val ax = cos(meanLatitude) * a.longitude
                    val bx = cos(meanLatitude) * b.longitude
                    val cx = cos(meanLatitude) * c.longitude
                    val dx = cos(meanLatitude) * d.longitude
                    if (max(min(ax, bx), min(cx, dx)) <= min(max(ax, bx), max(cx, dx)) &&
                        max(min(a.latitude, b.latitude), min(c.latitude, d.latitude)) <=
                        min(max(a.latitude, b.latitude), max(c.latitude, d.latitude))
                    ) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Great-circle initial bearing from first to second, in degrees.
     */
    private fun initialBearing(first: LatLng2, second: LatLng2): Double {
        val firstLat = Math.toRadians(first.latitude)
        val secondLat = Math.toRadians(second.latitude)
        val deltaLon = Math.toRadians(second.longitude - first.longitude)
        val rawBearing =
            atan2(
                sin(deltaLon) * cos(secondLat),
                cos(firstLat) * sin(secondLat) - sin(firstLat) * cos(secondLat) * cos(deltaLon)
            )
        // Adding 360 before the remainder maps atan2's negative results into 0..360, for example
        // -90 to 270.
        return (rawBearing * 180.0 / 3.141592653589793 + 360.0) % 360.0
    }
}
