/*
 * Turns one prefix leg JSON object into a parsed RouteLeg in four passes: copy and validate the
 * raw leg and its steps, fill in missing maneuver coordinates, pick or build the leg geometry,
 * then wrap and parse it and check the parsed model again. All edits are made to a private copy,
 * so the step loop must finish before the geometry is chosen. The leg's distance and duration are
 * read once and reused as the wrapper route's metrics. Any failure ends the call with an
 * exception, never a partial leg.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.kits.directions.models.RouteLeg
import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.navigation.core.offline.guidance.LatLng
import ai.garvevel.navigation.core.routefetcher.NavigationResponseProcessor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses a **reroute_prefix_leg** JSON object into a [RouteLeg]. The leg is validated, wrapped in a
 * minimal route response and run through [NavigationResponseProcessor.parseNavigationResJson] with
 * strong leg parsing enabled; the parsed leg is then checked for distances, durations and step
 * geometry.
 */
internal object BambooPrefixLegParser {

    fun parseRouteLeg(
        legJson: JSONObject,
        requestParams: RouteRequestParams?,
    ): RouteLeg {
        // Deep copy through a string round trip, so putting geometry and maneuver coordinates
        // below never changes the caller's object.
        val leg = JSONObject(legJson.toString())
        val steps = leg.optJSONArray("steps")
            ?: throw IllegalArgumentException("reroute_prefix_leg steps missing")
        // A present but empty steps array is rejected like a missing one.
        if (steps.length() <= 0) {
            throw IllegalArgumentException("reroute_prefix_leg steps empty")
        }

        val legDistance = requireMetric(leg, "distance", "reroute_prefix_leg")
        val legDuration = requireMetric(leg, "duration", "reroute_prefix_leg")

        // Geometries are kept in step order because the rollup joins them in that order.
        val stepGeometries = ArrayList<String>(steps.length())
        for (i in 0 until steps.length()) {
            val step = steps.getJSONObject(i)
            val label = "reroute_prefix_leg.steps[$i]"
            val geometry = requireGeometry(step, label)
            stepGeometries.add(geometry)
            requireMetric(step, "distance", label)
            requireMetric(step, "duration", label)
            val maneuver = step.optJSONObject("maneuver")
                ?: throw IllegalArgumentException("$label maneuver missing")
            // May write a coordinate into this maneuver, which is a nested object of the copy, so
            // the change travels with the leg into parsing.
            ensureManeuverCoordinate(maneuver, step, geometry, label)
        }

        // An existing leg geometry wins if it decodes to plausible points; otherwise one is built
        // from the already validated step geometries.
        val legGeometry = run {
            val existing = leg.optString("geometry", "").trim()
            if (Polyline6Codec.decodesToPlausiblePoints(existing)) {
                existing
            } else {
                rollupValidatedStepGeometries(stepGeometries)
            }
        }
        // Written back so the leg and the wrapper route carry the same geometry.
        leg.put("geometry", legGeometry)

        val routeJson = JSONObject()
            .put("geometry", legGeometry)
            .put("distance", legDistance)
            .put("duration", legDuration)
            .put("legs", JSONArray().put(leg))
        val wrapped = JSONObject()
            .put("status", "Ok")
            .put("routes", JSONArray().put(routeJson))
        // The wrapper mimics a successful response holding one route with this single leg; the
        // legs of the first parsed route are read.
        val routes = NavigationResponseProcessor.parseNavigationResJson(
            wrapped.toString(),
            requestParams,
            true,
        ).legs()
        // A null or empty leg list is a processing failure, so it throws IllegalStateException
        // instead of IllegalArgumentException.
        val parsed = routes?.firstOrNull()
            ?: throw IllegalStateException("prefix leg parse produced no legs")
        validateParsedLeg(parsed)
        return parsed
    }

    /**
     * Accepts a plain number or an object with a value key, e.g. 12.5 or {"value": 12.5} both give
     * 12.5; zero passes, while NaN, infinity and negatives throw.
     */
    private fun requireMetric(obj: JSONObject, key: String, label: String): Double {
        val raw = obj.opt(key)
        val value = when (raw) {
            is Number -> raw.toDouble()
            is JSONObject -> {
                if (!raw.has("value")) {
                    throw IllegalArgumentException("$label $key.value missing")
                }
                raw.getDouble("value")
            }
            else -> throw IllegalArgumentException("$label $key missing")
        }
        if (!value.isFinite() || value < 0.0) {
            throw IllegalArgumentException("$label $key must be finite and non-negative")
        }
        return value
    }

    private fun requireGeometry(step: JSONObject, label: String): String {
        // Trimmed before decoding, so whitespace alone counts as missing.
        val geometry = step.optString("geometry", "").trim()
        if (!Polyline6Codec.decodesToPlausiblePoints(geometry)) {
            throw IllegalArgumentException("$label geometry missing or invalid")
        }
        return geometry
    }

    private fun ensureManeuverCoordinate(
        maneuver: JSONObject,
        step: JSONObject,
        stepGeometry: String,
        label: String,
    ) {
        // A plausible coordinate already present is left untouched.
        val existing = maneuver.optJSONObject("coordinate")
        if (existing != null && existing.coordinateIsPlausible()) {
            return
        }
        // The first decoded point of the step geometry is preferred; the first intersection's
        // location is used only when the geometry yields no point.
        val fromGeometry = Polyline6Codec.decodePlausiblePoints(stepGeometry).firstOrNull()
        val intersections = step.optJSONArray("intersections")
        val locFromIntersection = intersections?.optJSONObject(0)?.optJSONObject("location")
        val fallback = locFromIntersection?.takeIf { it.coordinateIsPlausible() }

        // Latitude and longitude come from the same source, because both branches test the same
        // conditions in the same order.
        val lat = when {
            fromGeometry != null -> fromGeometry.lat
            fallback != null -> fallback.getDouble("latitude")
            else -> null
        }
        val lng = when {
            fromGeometry != null -> fromGeometry.lng
            fallback != null -> fallback.getDouble("longitude")
            else -> null
        }
        if (lat == null || lng == null || !LatLngValidation.isPlausible(lat, lng)) {
            throw IllegalArgumentException("$label maneuver coordinate unavailable")
        }
        maneuver.put(
            "coordinate",
            JSONObject().put("latitude", lat).put("longitude", lng),
        )
    }

    /**
     * Missing or non-numeric fields become NaN and go through the same plausibility check as real
     * values.
     */
    private fun JSONObject.coordinateIsPlausible(): Boolean {
        val lat = optDouble("latitude", Double.NaN)
        val lng = optDouble("longitude", Double.NaN)
        return LatLngValidation.isPlausible(lat, lng)
    }

    /**
     * Joins step shapes into one line: each step needs at least two points and must start within 3
     * m of the previous step's end; that shared first point is then dropped. Example: steps [p0,
     * p1, p2] and [q0, q1] with q0 1 m from p2 give [p0, p1, p2, q1].
     */
    private fun rollupValidatedStepGeometries(stepGeometries: List<String>): String {
        val seam = ArrayList<LatLng>()
        stepGeometries.forEachIndexed { i, geometry ->
            val pts = Polyline6Codec.decodePlausiblePoints(geometry)
            if (pts.size < 2) {
                throw IllegalArgumentException("reroute_prefix_leg.steps[$i] geometry missing or invalid")
            }
            if (seam.isNotEmpty()) {
                val gap = ShapeAlongProjection.distanceM(seam.last(), pts.first())
                // Written as a negated less-than so a NaN gap is rejected too.
                if (!(gap < 3.0)) {
                    throw IllegalArgumentException("reroute_prefix_leg step geometry seam gap ${gap}m")
                }
                for (j in 1 until pts.size) {
                    seam.add(pts[j])
                }
            } else {
                seam.addAll(pts)
            }
        }
        if (seam.size < 2) {
            throw IllegalArgumentException("reroute_prefix_leg geometry missing or invalid")
        }
        return Polyline6Codec.encode(seam)
    }

    /**
     * Checks the parsed model instead of the JSON: leg and every step need finite distance and
     * duration values, and each step needs a geometry that decodes to plausible points; signs are
     * not checked here.
     */
    private fun validateParsedLeg(leg: RouteLeg) {
        val legDistance = leg.rawDistance()?.value
        if (legDistance == null || !legDistance.isFinite()) {
            throw IllegalArgumentException("parsed prefix leg distance missing")
        }
        if (leg.rawDuration()?.value == null || !leg.rawDuration()!!.value!!.isFinite()) {
            throw IllegalArgumentException("parsed prefix leg duration missing")
        }
        val steps = leg.steps().orEmpty()
        if (steps.isEmpty()) {
            throw IllegalArgumentException("parsed prefix leg steps empty")
        }
        steps.forEachIndexed { i, step: LegStep ->
            if (step.rawDistance()?.value == null || !step.rawDistance()!!.value!!.isFinite()) {
                throw IllegalArgumentException("parsed prefix step $i distance missing")
            }
            if (step.rawDuration()?.value == null || !step.rawDuration()!!.value!!.isFinite()) {
                throw IllegalArgumentException("parsed prefix step $i duration missing")
            }
            val geometry = step.geometry()?.trim().orEmpty()
            if (!Polyline6Codec.decodesToPlausiblePoints(geometry)) {
                throw IllegalArgumentException("parsed prefix step $i geometry missing or invalid")
            }
        }
    }
}
