/*
 * Validates an assembled DirectionsRoute and stops at the first broken rule by throwing
 * IllegalArgumentException from require or requireNotNull. validateRoute walks each leg, then each
 * step in order. The first leg is treated as active and gets the strictest checks: annotations, a
 * duration rollup and bearing agreement. Two variables carried from step to step, the previous
 * step's end point and its exit bearing, link each step to the one before it. validateStepGuidance
 * checks trigger distances for every step, and computeBearing supplies headings for the inactive
 * legs.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.navigation.core.offline.GeometryMetric
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Holds no state, so every call checks only the route passed to it.
 */
object RouteValidator2 {
    // Checks an assembled route for consistent legs, annotations, step geometry, bearings and guidance triggers.
    fun validateRoute(route: DirectionsRoute, expectedLegCount: Int, metric: GeometryMetric) {
        // Runs before any check below, so a failure in validateMergedRoute takes precedence over
        // the checks in this method.
        RouteValidator.validateMergedRoute(route)
        val legs = route.legs().orEmpty()
        require(legs.isNotEmpty()) { "assembled route has no legs" }
        require(legs.size == expectedLegCount) {
            "assembled route has ${legs.size} legs; expected $expectedLegCount"
        }
        // Only index 0 counts as active, so the annotation, rollup and bearing rules that depend
        // on active apply to the first leg alone.
        legs.forEachIndexed { legIndex, leg ->
            val active = legIndex == 0
            val distance = requireNotNull(leg.rawDistance().value) {
                "assembled leg $legIndex distance missing"
            }.toDouble()
            val duration = requireNotNull(leg.rawDuration().value) {
                "assembled leg $legIndex duration missing"
            }.toDouble()
            require(distance.isFinite() && distance >= 0) {
                "assembled leg $legIndex distance invalid"
            }
            require(duration.isFinite() && duration >= 0) {
                "assembled leg $legIndex duration invalid"
            }
            val steps = leg.steps().orEmpty()
            require(steps.isNotEmpty()) { "assembled leg $legIndex has no steps" }
            // Number of non-degenerate segments over all step geometries; annotation axes must match it.
            val segmentCount = steps.sumOf { step ->
                PolylineCodec.decode(step.geometry().orEmpty()).zipWithNext()
                    .mapNotNull { (a, b) ->
                        val segmentDistance = GeodesicShapeUtils.haversineDistance(a, b, metric)
                        if (segmentDistance.isFinite() && segmentDistance > 0.0) {
                            EffectiveGeometrySegment(a, b, segmentDistance)
                        } else {
                            null
                        }
                    }.size
            }
            val legAnnotation = leg.annotation()
            // The active leg must carry an annotation. On other legs a missing annotation skips
            // the axis checks entirely.
            require(!active || legAnnotation != null) { "assembled active leg annotation missing" }
            legAnnotation?.let { annotation ->
                listOf("distance" to annotation.distance(),
                    "duration" to annotation.duration(),
                    "speed" to annotation.speed()).forEach { (name, axis) ->
                    if (axis == null) {
                        // An axis may be missing only on an inactive leg. This guarantees the
                        // duration axis that is unwrapped further down exists.
                        require(!active) {
                            "assembled active leg annotation $name missing"
                        }
                    } else {
                        // An axis must have exactly one entry per non-degenerate segment counted
                        // above.
                        require(axis.size == segmentCount) {
                            "assembled leg $legIndex annotation $name axis mismatch"
                        }
                        require(axis.all { it.isFinite() && it >= 0 }) {
                            "assembled leg $legIndex annotation $name contains invalid values"
                        }
                    }
                }
                // Congestion must be absent on the active leg. On other legs, when present, it
                // must match the segment count, but its values are not range-checked.
                annotation.congestion()?.let { congestion ->
                    require(!active) {
                        "assembled active leg annotation congestion must be cleared"
                    }
                    require(congestion.size == segmentCount) {
                        "assembled leg $legIndex annotation congestion axis mismatch"
                    }
                }
                if (active) {
                    // The leg duration must equal the sum of its per-segment durations within
                    // 0.01. For example, 120.0 against [40, 50, 30.005], which sums to 120.005,
                    // passes.
                    val durationAxisSum = requireNotNull(annotation.duration()).sum()
                    require(durationAxisSum.isFinite() && abs(duration - durationAxisSum) <= 0.01) {
                        "assembled active leg duration does not equal segment rollup"
                    }
                }
            }
            // These two are reset for each leg, so seam and bearing continuity are never checked
            // across legs.
            var previousStructuralEnd: LatLng2? = null
            var sameOrExitBearing: Double? = null
            steps.forEachIndexed { stepIndex, step ->
                require(step.distance().isFinite() && step.distance() >= 0) {
                    "assembled leg $legIndex step $stepIndex distance invalid"
                }
                require(step.duration().isFinite() && step.duration() >= 0) {
                    "assembled leg $legIndex step $stepIndex duration invalid"
                }
                val maneuverLocation = step.maneuver().location()
                // Rejects latitudes beyond ±90, longitudes beyond ±180, and any point within
                // 0.000001 degrees of latitude 0, longitude 0.
                require(!(abs(maneuverLocation.latitude()) > 90.0) &&
                    !(abs(maneuverLocation.longitude()) > 180.0) &&
                    !(abs(maneuverLocation.latitude()) < 0.000001 &&
                        abs(maneuverLocation.longitude()) < 0.000001)) {
                    "assembled leg $legIndex step $stepIndex maneuver coordinate invalid"
                }
                val maneuverPoint = LatLng2(maneuverLocation.latitude(), maneuverLocation.longitude())
                // Absent bearings are skipped, and each bearing that is present must lie in [0,
                // 360).
                listOfNotNull(
                    step.maneuver().bearingBefore(),
                    step.maneuver().bearing(),
                    step.maneuver().bearingAfter())
                    .forEach { value ->
                        require(value.isFinite() && value >= 0.0 && value < 360.0) {
                            "assembled leg $legIndex step $stepIndex maneuver heading invalid"
                        }
                    }
                // An arrive maneuver is allowed only on the last step of the leg.
                require(!step.maneuver().type().equals("arrive", ignoreCase = true) ||
                        stepIndex == steps.lastIndex) {
                    "assembled leg $legIndex step $stepIndex is an intermediate arrival"
                }
                val geometry = PolylineCodec.decode(step.geometry().orEmpty())
                if (geometry.size < 2) {
                    // Only a final arrive step may carry a sparse (single point or empty) geometry.
                    require(stepIndex == steps.lastIndex &&
                            step.maneuver().type().equals("arrive", ignoreCase = true)) {
                        "assembled leg $legIndex step $stepIndex geometry invalid"
                    }
                    require(step.intersections().orEmpty().isEmpty()) {
                        "assembled leg $legIndex final sparse arrive has intersections"
                    }
                    require(step.distance() <= 0.000001 && step.duration() <= 0.000001) {
                        "assembled leg $legIndex final sparse arrive metrics are nonzero"
                    }
                    // With empty geometry the maneuver point itself is used, so the 3 m check just
                    // below compares the point with itself.
                    val point = geometry.firstOrNull() ?: maneuverPoint
                    require(GeodesicShapeUtils.haversineDistance(point, maneuverPoint, metric) <= 3.0) {
                        "assembled leg $legIndex final sparse arrive point is invalid"
                    }
                    // Copied to a local val so the null check smart-casts; a var captured by the
                    // lambda cannot be smart-cast.
                    val previous = previousStructuralEnd
                    require(previous == null || GeodesicShapeUtils.haversineDistance(
                        previous, point, metric) <= 3.0) {
                        "assembled leg $legIndex final arrive is detached from preceding geometry"
                    }
                    // Unlike the full-geometry path below, this bearing_before check runs on
                    // inactive legs too.
                    step.maneuver().bearingBefore()?.let { incoming ->
                        sameOrExitBearing?.let { previousBearing ->
                            val diff = abs(incoming - previousBearing) % 360.0
                            require(minOf(diff, 360.0 - diff) <= 30.0) {
                                "assembled leg $legIndex step $stepIndex bearing_before conflicts with predecessor geometry"
                            }
                        }
                    }
                    validateStepGuidance(legIndex, stepIndex, step.distance(), step)
                    // Acts as continue. The carried end point and bearing are left as they were,
                    // which does no harm because this is the leg's last step.
                    return@forEachIndexed
                }
                // The maneuver must sit within 3 m of where the step's geometry starts.
                require(GeodesicShapeUtils.haversineDistance(maneuverPoint, geometry.first(), metric) <= 3.0) {
                    "assembled leg $legIndex step $stepIndex maneuver is not at geometry start"
                }
                // Each step must start within 3 m of where the previous structural step ended, so
                // consecutive steps join without gaps.
                previousStructuralEnd?.let { previous ->
                    require(GeodesicShapeUtils.haversineDistance(previous, geometry.first(), metric) <= 3.0) {
                        "assembled leg $legIndex step $stepIndex seam is not continuous"
                    }
                }
                val segments = RouteStepAligner.buildSegments(geometry, metric)
                // The geometry has at least two points here, yet every segment built from it may
                // still have zero length.
                val stoppedTerminal = segments.sumOf { it.distanceM } <= 0.000001
                if (stoppedTerminal) {
                    // Zero-length step: keeps the previous exit bearing and skips bearing checks.
                    require(step.distance() <= 0.000001 && step.duration() <= 0.000001) {
                        "assembled leg $legIndex step $stepIndex zero-length structural metrics are nonzero"
                    }
                    // The end point advances but sameOrExitBearing keeps the last real heading, so
                    // a zero-length step is skipped over for bearing continuity.
                    previousStructuralEnd = geometry.last()
                    validateStepGuidance(legIndex, stepIndex, step.distance(), step)
                    return@forEachIndexed
                }
                // The active leg uses RouteStepAligner headings. Other legs use computeBearing,
                // and requireNotNull throws if it finds no segment longer than 0.000001.
                val entry = if (active) {
                    RouteStepAligner.computeHeading(geometry, true, metric)
                } else {
                    requireNotNull(computeBearing(geometry, true, metric))
                }
                val exit = if (active) {
                    RouteStepAligner.computeHeading(geometry, false, metric)
                } else {
                    requireNotNull(computeBearing(geometry, false, metric))
                }
                // Published bearings are compared with geometry only on the active leg. On other
                // legs the entry heading is computed but never compared.
                if (active) {
                    // bearing_after is compared with the entry heading of this step's own
                    // geometry, with a 30-degree tolerance.
                    step.maneuver().bearingAfter()?.let { published ->
                        val diff = abs(published - entry) % 360.0
                        require(minOf(diff, 360.0 - diff) <= 30.0) {
                            "assembled leg $legIndex step $stepIndex bearing_after conflicts with geometry"
                        }
                    }
                    step.maneuver().bearingBefore()?.let { published ->
                        sameOrExitBearing?.let { previous ->
                            val diff = abs(published - previous) % 360.0
                            require(minOf(diff, 360.0 - diff) <= 30.0) {
                                "assembled leg $legIndex step $stepIndex bearing_before conflicts with predecessor geometry"
                            }
                        }
                    }
                }
                previousStructuralEnd = geometry.last()
                // The exit heading becomes the reference for the next step's bearing_before.
                sameOrExitBearing = exit
                validateStepGuidance(legIndex, stepIndex, step.distance(), step)
            }
        }
        // The route-level congestion and roadInfo axes must both be absent after assembly.
        require(route.congestion().isNullOrEmpty()) {
            "assembled route congestion axis must be cleared"
        }
        require(route.roadInfo() == null) {
            "assembled route roadInfo axis must be cleared"
        }
        // The route duration must equal the sum of the leg durations within 0.01. Leg durations
        // were already required non-null inside the loop.
        val routeDurationFromLegs = legs.sumOf {
            requireNotNull(it.rawDuration().value).toDouble()
        }
        require(abs(route.duration().toDouble() - routeDurationFromLegs) <= 0.01) {
            "assembled route duration does not equal leg rollup"
        }
    }

    // Voice and banner triggers must lie within the step and be non-increasing (distance remaining).
    fun validateStepGuidance(activeLeg: Int, step: Int, stepDistance: Double, data: LegStep) {
        // Starting at positive infinity means the first trigger is checked only against the step's
        // range.
        var previousVoiceDistance = Double.POSITIVE_INFINITY
        data.voiceInstructions().orEmpty().forEachIndexed { index, instruction ->
            val distance = DistanceConverter.toMeters(
                instruction.distanceAlongGeometry(),
                instruction.unit())
            // A trigger must fall in [0, stepDistance + 0.05] metres. Voice distances are first
            // converted from their own unit, while banner distances below are used as they stand.
            require(distance.isFinite() && distance in 0.0..stepDistance + 0.05) {
                "assembled leg $activeLeg step $step voice $index trigger is out of range"
            }
            // Triggers must not increase, with a 0.05 tolerance. For example, with stepDistance
            // 100, the sequence 100.03, 60, 60.04 passes, but 60 followed by 61 fails because 61
            // exceeds 60.05.
            require(distance <= previousVoiceDistance + 0.05) {
                "assembled leg $activeLeg step $step voice guidance is not ordered"
            }
            previousVoiceDistance = distance
        }
        var previousBannerDistance = Double.POSITIVE_INFINITY
        data.bannerInstructions().orEmpty().forEachIndexed { index, instruction ->
            val distance = instruction.distanceAlongGeometry()
            require(distance.isFinite() && distance in 0.0..stepDistance + 0.05) {
                "assembled leg $activeLeg step $step banner $index trigger is out of range"
            }
            require(distance <= previousBannerDistance + 0.05) {
                "assembled leg $activeLeg step $step banner guidance is not ordered"
            }
            previousBannerDistance = distance
        }
    }

    // Bearing in degrees of the first (or, when start is false, the last) non-degenerate segment; null if none.
    fun computeBearing(points: List<LatLng2>, start: Boolean, metric: GeometryMetric): Double? {
        // asReversed puts the last pair first, but each pair keeps its forward order, so the
        // result is the direction of travel along the final segment.
        val ordered = points.zipWithNext().run { if (start) this else asReversed() }
        // Segments of 0.000001 or less are skipped. If every segment is that short, or there are
        // fewer than two points, the method returns null.
        val (a,b) = ordered.firstOrNull { (a,b) ->
            GeodesicShapeUtils.haversineDistance(a, b, metric) > 0.000001
        } ?: return null
        val lat1 = Math.toRadians(a.latitude)
        // Longitudes stay in degrees here because only their difference is converted to radians.
        val lon1 = a.longitude
        val lat2 = Math.toRadians(b.latitude)
        val lon2 = b.longitude
        val deltaLon = Math.toRadians(lon2 - lon1)
        // Uses the initial great-circle bearing formula. For example, a = (0, 0) and b = (0, 1)
        // give x = 0 and y > 0, so atan2 yields 90, meaning due east.
        val y = sin(deltaLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(deltaLon)
        // atan2 yields values in (-180, 180], and negative values are shifted up by 360 so the
        // result is measured clockwise from north.
        return Math.toDegrees(atan2(y, x)).let { if (it >= 0.0) it else it + 360.0 }
    }

}
