/*
 * Converts a directions route into a Valhalla-style JSON string of the form {"trip": {...}}, with
 * stop locations, one leg object per route leg, and distance and time totals. toValhallaContext
 * reads the route options for locations and hands each leg to buildValhallaLeg. buildValhallaLeg
 * collects leg points through collectLegPoints and decodeStepPoints, then derives shape indices,
 * maneuvers and a bounding-box summary from those points. Missing legs, route options, origin or
 * destination, or a leg that yields fewer than two plausible points, throw
 * IllegalArgumentException.
 */
package ai.garvevel.navigation.core.offline.legacy

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.kits.directions.models.RouteLeg
import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.navigation.core.offline.LatLngValidation
import ai.garvevel.navigation.core.offline.Polyline6Codec
import ai.garvevel.navigation.core.offline.ValhallaRoutePayloadMapper
import ai.garvevel.navigation.core.offline.guidance.GuidanceSessionManager
import ai.garvevel.navigation.core.offline.guidance.LatLng
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Legacy SDK [DirectionsRoute] -> Valhalla `trip` context adapter.
 * Not used on the production reroute path.
 */
@Deprecated("G3: adapter fallback removed from production reroute path")
object DirectionsRouteValhallaContextAdapter {

    /**
     * Builds a JSON object for each leg, sums each leg's summary length (km) and time (s) into the
     * trip summary, and adds the whole-route shape when one can be encoded.
     */
    fun toValhallaContext(route: DirectionsRoute): String {
        val legs = route.legs().orEmpty().filterNotNull()
        // Null legs are dropped before this check, so a list that holds only nulls also fails
        // here.
        require(legs.isNotEmpty()) { "baseRoute must include at least one leg" }

        val routeOptions = route.routeOptions() ?: throw IllegalArgumentException("baseRoute must include routeOptions")
        val locations = buildLocations(routeOptions)
        val valhallaLegs = JSONArray()
        var totalDistanceKm = 0.0
        var totalDurationSec = 0.0

        for (leg in legs) {
            // Every leg receives the full route geometry; it is decoded only when that leg's steps
            // do not give at least two plausible points.
            val legJson = buildValhallaLeg(leg, route.geometry())
            valhallaLegs.put(legJson)
            // Totals are read back from the JSON just built, so they use the same fallback length
            // and time that the leg reports.
            val legSummary = legJson.optJSONObject("summary") ?: JSONObject()
            totalDistanceKm += legSummary.optDouble("length", 0.0)
            totalDurationSec += legSummary.optDouble("time", 0.0)
        }

        val trip = JSONObject().apply {
            put("locations", locations)
            put("legs", valhallaLegs)
            put(
                "summary",
                JSONObject().apply {
                    put("length", totalDistanceKm)
                    put("time", totalDurationSec)
                }
            )
        }

        // A null geometry, or one that re-encodes to a blank string, leaves the trip without a
        // "shape" key.
        route.geometry()?.let { polyline ->
            val shape = encodeRouteGeometry(polyline)
            if (shape.isNotBlank()) {
                trip.put("shape", shape)
            }
        }
        return JSONObject().put("trip", trip).toString()
    }

    private fun buildLocations(routeOptions: RouteRequestParams): JSONArray {
        val origin = routeOptions.origin() ?: throw IllegalArgumentException("baseRoute.routeOptions.origin required")
        val destination = routeOptions.destination()
            ?: throw IllegalArgumentException("baseRoute.routeOptions.destination required")
        // Each stop in the returned order becomes one "break" location, so waypoints appear
        // between origin and destination as that call orders them.
        val stops = ValhallaRoutePayloadMapper.normalizeStopSequence(
            origin,
            destination,
            routeOptions.waypoints()
        )
        return JSONArray().apply {
            stops.forEach { point ->
                put(
                    JSONObject().apply {
                        put("lat", point.latitude())
                        put("lon", point.longitude())
                        put("type", "break")
                    }
                )
            }
        }
    }

    /**
     * Turns one leg into a shape, a summary and a maneuver list whose shape indices point into the
     * leg's joined point list.
     */
    private fun buildValhallaLeg(leg: RouteLeg, routeGeometry: String?): JSONObject {
        val steps = leg.steps().orEmpty().filterNotNull()
        val legPoints = collectLegPoints(steps, routeGeometry)
        require(legPoints.size >= 2) { "baseRoute leg must decode to at least two points" }
        val legDistanceMeters = leg.distance()
        val legDurationSec = leg.duration()
        // Reported distance is in meters: 2500.0 gives 2.5 km. A zero or negative distance falls
        // back to summing the point-to-point hops.
        val legLengthKm = if (legDistanceMeters > 0.0) {
            legDistanceMeters / 1_000.0
        } else {
            estimateLengthKm(legPoints)
        }
        // Without a positive duration, time is one minute per km: 2.5 km gives 150.0 s.
        val legTimeSec = when {
            legDurationSec > 0.0 -> legDurationSec
            else -> legLengthKm * 60.0
        }

        var beginShapeIndex = 0
        var previousLast: LatLng? = null
        val valhallaManeuvers = JSONArray()
        if (steps.isNotEmpty()) {
            for (step in steps) {
                val stepPoints = decodeStepPoints(step)
                // Steps that share their joining vertex advance the index by n-1 for n points;
                // steps of 5 then 3 points span 0..4, then 4..6. A join that is not an exactly
                // equal vertex keeps both points, so it advances the index by one more.
                val last = previousLast
                val joinGap = if (
                    last != null && stepPoints.isNotEmpty() &&
                    (last.lat != stepPoints.first().lat || last.lng != stepPoints.first().lng)
                ) 1 else 0
                // A step with no points leaves previousLast unchanged, so the next join is
                // compared with the last step that did have points.
                if (stepPoints.isNotEmpty()) {
                    previousLast = stepPoints.last()
                }
                // A step with fewer than two points still spans one index when it can. With begin
                // 6 and seven leg points, min(7, 6) = 6, so the step spans 6..6 and never runs
                // past the last index.
                val endShapeIndex = when {
                    stepPoints.size >= 2 -> beginShapeIndex + stepPoints.size - 1 + joinGap
                    else -> max(beginShapeIndex, min(beginShapeIndex + 1, legPoints.size - 1))
                }
                val maneuver = step.maneuver()
                val stepDistanceMeters = step.distance()
                val stepDurationSec = step.duration()
                valhallaManeuvers.put(
                    JSONObject().apply {
                        put("type", mapManeuverType(maneuver.type()))
                        put("instruction", maneuver.instruction().orEmpty().ifBlank { "Continue" })
                        // Step length is converted from meters to km, and a non-positive distance
                        // becomes 0.0. Duration is copied unchanged.
                        put("length", if (stepDistanceMeters > 0.0) stepDistanceMeters / 1_000.0 else 0.0)
                        put("time", stepDurationSec)
                        put("begin_shape_index", beginShapeIndex)
                        put("end_shape_index", endShapeIndex)
                        // Missing bearings are written as 0.0 rather than left out.
                        put("begin_heading", maneuver.bearingBefore() ?: 0.0)
                        put("end_heading", maneuver.bearingAfter() ?: 0.0)
                    }
                )
                // Chains the steps so each maneuver begins at the index where the previous one
                // ended.
                beginShapeIndex = endShapeIndex
            }
        }

        // The loop adds one maneuver per step, so this runs only when the leg has no steps. A
        // single maneuver then covers the whole leg.
        if (valhallaManeuvers.length() == 0) {
            valhallaManeuvers.put(
                JSONObject().apply {
                    put("type", 8)
                    put("instruction", "Continue")
                    put("length", legLengthKm)
                    put("time", legTimeSec)
                    put("begin_shape_index", 0)
                    put("end_shape_index", legPoints.size - 1)
                }
            )
        }

        // The shape is built from the decoded points alone, with no source string passed in.
        val shape = Polyline6Codec.resolveEncodedShape(null, legPoints)
        require(shape.isNotBlank()) { "baseRoute leg shape could not be encoded" }

        return JSONObject().apply {
            put("shape", shape)
            put(
                "summary",
                JSONObject().apply {
                    put("length", legLengthKm)
                    put("time", legTimeSec)
                    // These bounds always have values, because the require above ensures the list
                    // holds at least two points.
                    put("min_lat", legPoints.minOf { it.lat })
                    put("max_lat", legPoints.maxOf { it.lat })
                    put("min_lon", legPoints.minOf { it.lng })
                    put("max_lon", legPoints.maxOf { it.lng })
                }
            )
            put("maneuvers", valhallaManeuvers)
        }
    }

    /**
     * Step points come first. Joined vertices that are exactly equal are kept once, and
     * implausible points are then filtered out. If fewer than two remain, the whole route geometry
     * is decoded instead.
     */
    private fun collectLegPoints(
        steps: List<LegStep>,
        routeGeometry: String?
    ): List<LatLng> {
        if (steps.isNotEmpty()) {
            val stepPoints = mutableListOf<LatLng>()
            steps.forEach { step ->
                val points = decodeStepPoints(step)
                if (points.isNotEmpty()) {
                    if (stepPoints.isEmpty()) {
                        stepPoints.addAll(points)
                    } else {
                        // Skip the shared vertex where consecutive steps join.
                        val last = stepPoints.last()
                        val first = points.first()
                        if (last.lat == first.lat && last.lng == first.lng) {
                            stepPoints.addAll(points.drop(1))
                        } else {
                            stepPoints.addAll(points)
                        }
                    }
                }
            }
            val plausibleSteps = LatLngValidation.filterPlausible(stepPoints)
            if (plausibleSteps.size >= 2) {
                return plausibleSteps
            }
        }
        // A null route geometry gives an empty list, which makes the caller's two-point require
        // fail.
        return routeGeometry?.let { encodeRouteGeometryPoints(it) }.orEmpty()
    }

    /**
     * Blank geometry and decode errors both give an empty list, so a bad step never throws here.
     * Implausible points are removed.
     */
    private fun decodeStepPoints(step: LegStep): List<LatLng> {
        val geometry = step.geometry().orEmpty()
        if (geometry.isBlank()) return emptyList()
        return LatLngValidation.filterPlausible(
            runCatching { GuidanceSessionManager.decodePolyline(geometry) }.getOrDefault(emptyList())
        )
    }

    private fun encodeRouteGeometryPoints(geometry: String): List<LatLng> {
        return LatLngValidation.filterPlausible(
            runCatching { GuidanceSessionManager.decodePolyline(geometry) }.getOrDefault(emptyList())
        )
    }

    /**
     * Re-encodes [geometry] through [Polyline6Codec] for the Valhalla trip shape.
     */
    private fun encodeRouteGeometry(geometry: String): String {
        return Polyline6Codec.resolveEncodedShape(
            geometry,
            encodeRouteGeometryPoints(geometry)
        )
    }

    /**
     * Passes each consecutive pair alone, so each call measures one hop, and the hops are summed.
     * For example, hops of 300 m and 200 m give 0.5 km.
     */
    private fun estimateLengthKm(points: List<LatLng>): Double {
        if (points.size < 2) return 0.0
        var meters = 0.0
        for (idx in 1 until points.size) {
            meters += Polyline6Codec.maxHopDistanceMeters(listOf(points[idx - 1], points[idx]))
        }
        return meters / 1_000.0
    }

    /**
     * Matching ignores case. Null or unknown types map to 8, the same value the no-step fallback
     * maneuver uses.
     */
    private fun mapManeuverType(type: String?): Int {
        return when (type.orEmpty().lowercase()) {
            "depart" -> 1
            "arrive" -> 4
            "turn", "merge", "fork", "roundabout", "rotary", "end of road" -> 10
            else -> 8
        }
    }
}
