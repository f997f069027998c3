/*
 * Checks an assembled route for structural soundness and throws IllegalArgumentException from
 * require at the first rule that fails. It runs the merged-route shape check first. It then walks
 * every leg, step and intersection in order, so the message names the exact position of the first
 * bad element.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute

object RouteAssemblyValidator {
    /**
     * A null expectedLegCount skips the leg-count check. Any other value must equal legs.size
     * exactly, so expecting 2 legs against an assembled 3 fails.
     */
    fun validate(route: DirectionsRoute, expectedLegCount: Int? = null) {
        RerouteShapeValidator.validateMergedDirectionsRoute(route)
        // A null legs list is treated as empty and is therefore rejected, like a route with zero
        // legs.
        val legs = route.legs() ?: emptyList()
        require(legs.isNotEmpty()) { "assembled route has no legs" }
        if (expectedLegCount != null) {
            require(legs.size == expectedLegCount) {
                "assembled route has ${legs.size} legs; expected $expectedLegCount"
            }
        }
        legs.forEachIndexed { legIndex, leg ->
            val steps = leg.steps() ?: emptyList()
            require(steps.isNotEmpty()) { "assembled leg $legIndex has no steps" }
            steps.forEachIndexed { stepIndex, step ->
                require(step.distance().isFinite() && step.distance() >= 0.0) {
                    "assembled leg $legIndex step $stepIndex distance invalid"
                }
                require(step.duration().isFinite() && step.duration() >= 0.0) {
                    "assembled leg $legIndex step $stepIndex duration invalid"
                }
                val maneuver = step.maneuver().location()
                require(LatLngValidation.isPlausible(maneuver.latitude(), maneuver.longitude())) {
                    "assembled leg $legIndex step $stepIndex maneuver coordinate invalid"
                }
                // Every step needs at least one intersection, each with a plausible location and
                // at least one bearing, because entry, in and out are all checked against the
                // bearings list.
                val intersections = step.intersections() ?: emptyList()
                require(intersections.isNotEmpty()) {
                    "assembled leg $legIndex step $stepIndex intersections empty"
                }
                intersections.forEachIndexed { intersectionIndex, intersection ->
                    val location = intersection.location()
                    require(LatLngValidation.isPlausible(location.latitude(), location.longitude())) {
                        "assembled leg $legIndex step $stepIndex intersection $intersectionIndex location invalid"
                    }
                    val bearings = intersection.bearings() ?: emptyList()
                    require(bearings.isNotEmpty()) {
                        "assembled leg $legIndex step $stepIndex intersection $intersectionIndex bearings empty"
                    }
                    // Entry, in and out are optional and are checked only when present. Entry must
                    // pair one-to-one with bearings, so three bearings need exactly three entry
                    // flags.
                    intersection.entry()?.let { entry ->
                        require(entry.size == bearings.size) {
                            "assembled leg $legIndex step $stepIndex intersection $intersectionIndex entry/bearings mismatch"
                        }
                    }
                    // The index is narrowed with toInt before the range check, so with three
                    // bearings only 0 to 2 pass and 3 fails. Out below follows the same rule.
                    intersection.`in`()?.let { inIndex ->
                        val value = inIndex.toInt()
                        require(value in bearings.indices) {
                            "assembled leg $legIndex step $stepIndex intersection $intersectionIndex in out of range"
                        }
                    }
                    intersection.out()?.let { outIndex ->
                        val value = outIndex.toInt()
                        require(value in bearings.indices) {
                            "assembled leg $legIndex step $stepIndex intersection $intersectionIndex out out of range"
                        }
                    }
                }
            }
        }
    }
}
