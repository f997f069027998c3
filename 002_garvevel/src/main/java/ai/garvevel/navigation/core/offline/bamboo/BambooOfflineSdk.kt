/*
 * Converts a Valhalla-style route response into this SDK's route JSON, and answers trace and batch
 * requests on top of a raw engine request. navigationFromRouteJson decodes the trip shape and
 * turns each leg's maneuvers into steps with re-encoded geometry, modifiers, intersections, lanes
 * and voice prompts. It then post-processes the step list in a fixed order: roundabout bearings,
 * merged instructions, the arrive prompt, and a final voice sort. report and postTripRoute build a
 * lat/lon shape payload, send it through requestRaw and reshape the reply. batchSubmit and
 * batchQuery share a process-wide cache keyed by a random track id.
 */
package ai.garvevel.navigation.core.offline.bamboo

import ai.garvevel.navigation.core.offline.ActionType
import ai.garvevel.navigation.core.offline.LatLngValidation
import ai.garvevel.navigation.core.offline.OfflineNavigationEngine
import ai.garvevel.navigation.core.offline.OfflineNavigationSdk
import ai.garvevel.navigation.core.offline.Polyline6Codec
import ai.garvevel.navigation.core.offline.ValhallaTripShape
import ai.garvevel.navigation.core.offline.guidance.GuidanceSessionManager
import ai.garvevel.navigation.core.offline.guidance.LatLng
import ai.garvevel.navigation.core.routefetcher.DrivingSideUtils
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Raw requests go to the rawRequest lambda when it is given, otherwise to the engine if it is an
 * OfflineNavigationEngine. resources supplies the optional wayList used for road shield image
 * URLs. The class keeps no mutable state of its own apart from the shared BatchCache.
 */
class BambooOfflineSdk(
    private val engine: OfflineNavigationSdk,
    private val rawRequest: (suspend (ActionType, String) -> String)? = null,
    private val resources: BambooResources? = null,
) {
    /**
     * Throws IllegalArgumentException before any leg is processed when the resolved trip shape is
     * blank or decodes to fewer than two points. Summary length is in kilometres, so a length of
     * 2.5 becomes a distance of 2500.0 metres. A missing summary gives 0.0 for both distance and
     * duration. The response always holds exactly one route.
     */
    suspend fun navigationFromRouteJson(routeJson: String, options: BambooOptions = BambooOptions()): String {
        val routeRoot = JSONObject(routeJson)
        val trip = routeRoot.optJSONObject("trip") ?: JSONObject()
        val tripShape = ValhallaTripShape.resolveShape(trip)
        if (tripShape.isBlank()) throw IllegalArgumentException("Valhalla route missing valid trip shape")
        val tripPoints = ValhallaTripShape.decodeRoutePoints(trip)
        if (tripPoints.size < 2) throw IllegalArgumentException("Valhalla route shape has no plausible coordinates")

        val legs = trip.optJSONArray("legs") ?: JSONArray()
        // Legs that carry no shape of their own fall back to this raw trip "shape" string, not to
        // the resolved tripShape used for the route geometry.
        val tripShapeString = trip.optString("shape", "")
        val summary = trip.optJSONObject("summary") ?: JSONObject()
        val distanceMeters = summary.optDouble("length", 0.0) * 1000.0
        val durationSeconds = summary.optDouble("time", 0.0)

        val bambooLegs = JSONArray()
        // Entries that are not objects are skipped, so the output can hold fewer legs than the
        // input.
        for (i in 0 until legs.length()) {
            val leg = legs.optJSONObject(i) ?: continue
            bambooLegs.put(legToBambooGoLeg(leg, trip, tripShapeString, options))
        }

        val route = JSONObject()
        route.put("geometry", tripShape)
        route.put("distance", distanceMeters)
        route.put("duration", durationSeconds)
        route.put("legs", bambooLegs)

        val result = JSONObject()
        result.put("status", "Ok")
        result.put("routes", JSONArray().put(route))
        return result.toString()
    }

    /**
     * Sends the decoded shape to a trace-attributes request and summarizes the returned edges,
     * echoing original_shape unchanged as the single geometry entry. Throws when original_shape is
     * missing or empty. A reply without edges yields zero totals and empty per-class and
     * per-region maps.
     */
    suspend fun report(requestJson: String): String {
        val reqObj = JSONObject(requestJson)
        val originalShape = reqObj.optString("original_shape", "")
        val shapeType = reqObj.optString("original_shape_type", "polyline6")
        if (originalShape.isEmpty()) throw IllegalArgumentException("original_shape is required")

        // Only the exact value "polyline6" selects 1e6 precision; any other shape type, including
        // a misspelled one, decodes at 1e5.
        val shapeFactor = if (shapeType == "polyline6") 1000000.0 else 100000.0
        val latlngs = GuidanceSessionManager.decodePolyline(originalShape, shapeFactor)
        val shapeArray = JSONArray()
        for (latlng in latlngs) {
            shapeArray.put(JSONObject().put("lat", latlng.lat).put("lon", latlng.lng))
        }

        val payload = JSONObject()
        payload.put("shape", shapeArray)
        // Costing defaults to "auto" when the request has no mode.
        payload.put("costing", reqObj.optString("mode", "auto"))

        // Failures from requestRaw, such as having no raw request capability, propagate to the
        // caller unchanged.
        val raw = requestRaw(ActionType.TRACE_ATTRIBUTES, payload.toString())
        val valhallaResponse = JSONObject(raw)
        val result = JSONObject()
        result.put("status", "Ok")
        result.put("geometry", JSONArray().put(originalShape))

        val edges = valhallaResponse.optJSONArray("edges") ?: JSONArray()
        result.put("road_summary", JSONArray().put(buildRoadSummary(edges)))
        result.put("mileage", JSONArray().put(buildMileage(edges)))

        return result.toString()
    }

    /**
     * Map-matches "lat,lon|lat,lon" waypoints through a trace-route request. It returns the
     * matched encoded shape, with distance always 0.0. A missing trip, missing legs or empty shape
     * produce a "Failed" response with a null route instead of an exception. Only an empty
     * waypoints string throws.
     */
    suspend fun postTripRoute(requestJson: String): String {
        val reqObj = JSONObject(requestJson)
        val coordinateStr = reqObj.optString("waypoints", "")
        if (coordinateStr.isEmpty()) throw IllegalArgumentException("waypoints is required")

        var geometry = reqObj.optString("geometry", "polyline6")
        // "geojson" is not produced here, so it is served as polyline6. Only "polyline" later
        // selects polyline5, and every other value selects polyline6.
        if (geometry == "geojson") geometry = "polyline6"

        // Pairs that do not parse are dropped silently, so a string with no valid pair still sends
        // an empty shape.
        val waypoints = parseCoordinates(coordinateStr)
        val shapeArray = JSONArray()
        for (point in waypoints) {
            shapeArray.put(JSONObject().put("lat", point.first).put("lon", point.second))
        }

        val payload = JSONObject()
        payload.put("shape", shapeArray)
        payload.put("costing", reqObj.optString("mode", "auto"))
        payload.put("shape_format", if (geometry == "polyline") "polyline5" else "polyline6")

        val raw = requestRaw(ActionType.TRACE_ROUTE, payload.toString())
        val trip = JSONObject(raw).optJSONObject("trip")
        val legs = trip?.optJSONArray("legs")
        val legShape = if (trip == null || legs == null) null else legs.optJSONObject(0)
        // The shape comes from the first leg. The trip-level shape is used only when that leg
        // exists but has no "shape" key.
        val encoded = if (trip == null || legShape == null) "" else legShape.optString("shape", trip.optString("shape", ""))

        val response = JSONObject()
        if (encoded.isEmpty()) {
            response.put("status", "Failed")
            response.put("route", JSONObject.NULL)
            response.put("error_msg", "Could not match the trace")
            return response.toString()
        }

        response.put("status", "Ok")
        response.put("route", JSONObject().put("geometry", encoded).put("distance", 0.0))
        return response.toString()
    }

    /**
     * Never runs the requests. It stores one "failure"/"unsupported" entry per request under a new
     * random track id, then reports "pending". Because the cache is filled before returning, an
     * immediate batchQuery with that id already gets status "success".
     */
    fun batchSubmit(requestJson: String): String {
        val reqObj = JSONObject(requestJson)
        val requests = reqObj.optJSONArray("requests") ?: JSONArray()
        val trackId = UUID.randomUUID().toString()
        val emptyResponses = JSONArray()
        for (i in 0 until requests.length()) {
            emptyResponses.put(JSONObject().put("status", "failure").put("error", "unsupported"))
        }
        BatchCache.put(
            trackId,
            JSONObject().put("status", "success").put("responses", emptyResponses),
        )
        return JSONObject().put("status", "pending").put("track_id", trackId).toString()
    }

    /**
     * An unknown track id returns "pending" with an empty responses array, the same shape a caller
     * would expect while waiting. Cached entries are never removed.
     */
    fun batchQuery(trackId: String): String {
        return BatchCache.get(trackId)?.toString()
            ?: JSONObject().put("status", "pending").put("responses", JSONArray()).toString()
    }

    /**
     * The lambda takes priority even when the engine could also serve raw requests. Throws
     * IllegalStateException when neither path is available.
     */
    private suspend fun requestRaw(action: ActionType, payloadJson: String): String {
        val lambda = rawRequest
        if (lambda != null) return lambda(action, payloadJson)
        val navEngine = engine
        if (navEngine is OfflineNavigationEngine) return navEngine.requestRaw(action, payloadJson)
        throw IllegalStateException(
            "BambooOfflineSdk requires raw request capability; pass OfflineNavigationEngine or provide rawRequest lambda",
        )
    }

    /**
     * A blank shape yields an empty list. A later step conversion then fails in
     * encodeStepGeometry, so only a leg with no maneuvers survives a blank shape. A non-blank
     * shape that decodes to fewer than two plausible points throws, naming legLabel.
     */
    private fun decodeLegShapePoints(shape: String, legLabel: String): List<LatLng> {
        if (shape.isBlank()) return emptyList()
        val points = Polyline6Codec.decodePlausiblePoints(shape)
        if (points.size >= 2) return LatLngValidation.filterPlausible(points)
        throw IllegalArgumentException("Leg shape undecodable for $legLabel")
    }

    /**
     * Post-processing runs in a fixed order. Bearings are set first, then instructions are merged
     * while each voice list is still in the descending order buildVoiceInstructions produced. Next
     * the arrive prompt is inserted, and every list is re-sorted last.
     */
    private fun legToBambooGoLeg(
        leg: JSONObject,
        trip: JSONObject,
        tripShape: String,
        options: BambooOptions,
    ): JSONObject {
        val maneuvers = leg.optJSONArray("maneuvers") ?: JSONArray()
        // A leg without its own shape is cut by maneuver indexes against the whole trip shape.
        val legShapeStr = leg.optString("shape", tripShape)
        val shapePoints = decodeLegShapePoints(legShapeStr, "leg")
        // For a multi-leg trip, a leg without a summary reports the whole trip's length and time.
        val legSummary = leg.optJSONObject("summary") ?: trip.optJSONObject("summary") ?: JSONObject()
        val lengthKm = legSummary.optDouble("length", 0.0)
        val timeS = legSummary.optDouble("time", 0.0)

        val steps = JSONArray()
        val stepDistances = ArrayList<Int>()
        for (i in 0 until maneuvers.length()) {
            val maneuver = maneuvers.optJSONObject(i) ?: continue
            val step = stepToBambooGoStep(maneuver, shapePoints, options)
            steps.put(step)
            // Distances are truncated metres. Indexes line up with steps only while every maneuver
            // entry is an object, because a skipped entry adds to neither list.
            stepDistances.add(step.optJSONObject("distance")?.optInt("value", 0) ?: 0)
        }

        applyRoundaboutBearing(steps)
        mergeLinkedInstructions(steps, stepDistances, options)
        insertArriveVoiceInstruction(steps, stepDistances, options)

        for (i in 0 until steps.length()) {
            val m = steps.optJSONObject(i)?.optJSONObject("maneuver") ?: continue
            val voice = m.optJSONArray("voice_instruction") ?: JSONArray()
            // Re-sorting every step, not only the one given the arrive prompt, guarantees each
            // voice list ends in descending distance order.
            m.put("voice_instruction", sortVoiceByDistanceDesc(voice))
        }

        val legJson = JSONObject()
        // Truncates to whole metres: 0.4567 km gives 456.
        legJson.put("distance", JSONObject().put("value", (lengthKm * 1000).toInt()))
        legJson.put("duration", JSONObject().put("value", timeS.toInt()))
        legJson.put("steps", steps)

        // Start and end locations are omitted when the shape decoded to nothing.
        shapePoints.firstOrNull()?.let { legJson.put("start_location", JSONObject().put("latitude", it.lat).put("longitude", it.lng)) }
        shapePoints.lastOrNull()?.let { legJson.put("end_location", JSONObject().put("latitude", it.lat).put("longitude", it.lng)) }
        return legJson
    }

    /**
     * Builds one output step from a maneuver. Its start point must be plausible, or the method
     * throws.
     */
    private fun stepToBambooGoStep(
        maneuver: JSONObject,
        shapePoints: List<LatLng>,
        options: BambooOptions,
    ): JSONObject {
        var instruction = maneuver.optString("instruction", "")
        var displayInstruction = maneuver.optString("verbal_pre_transition_instruction", "")
        val transitionAlert = maneuver.optString("verbal_transition_alert_instruction", "")
        val postTransition = maneuver.optString("verbal_post_transition_instruction", "")
        // Fallback order for the main instruction is: instruction, verbal pre-transition,
        // transition alert, post-transition. When all are blank it stays "" here and becomes
        // "Continue" further down.
        if (instruction.isBlank()) {
            instruction = when {
                displayInstruction.isNotBlank() -> displayInstruction
                transitionAlert.isNotBlank() -> transitionAlert
                postTransition.isNotBlank() -> postTransition
                else -> ""
            }
        }
        // The display text must differ from the main instruction. Example: instruction blank,
        // pre-transition "Turn left" and alert "Turn left" give instruction "Turn left". The
        // display text then skips both and takes the post-transition text if it differs, else "".
        if (displayInstruction.isBlank() || displayInstruction == instruction) {
            displayInstruction = when {
                transitionAlert.isNotBlank() && transitionAlert != instruction -> transitionAlert
                postTransition.isNotBlank() && postTransition != instruction -> postTransition
                else -> ""
            }
        }

        val beginIndex = maneuver.optInt("begin_shape_index", 0)
        val endIndex = maneuver.optInt("end_shape_index", 0)
        // Indexes are clamped into the shape. With 5 points, begin 3 and end 9 give safeBegin 3
        // and safeEnd 4, so the segment is points 3..4. Reversed indexes still give the points
        // between them in forward order.
        val safeBegin = beginIndex.coerceIn(0, (shapePoints.size - 1).coerceAtLeast(0))
        val safeEnd = endIndex.coerceIn(0, (shapePoints.size - 1).coerceAtLeast(0))
        val segment = when {
            shapePoints.isEmpty() -> emptyList()
            safeEnd >= safeBegin -> shapePoints.subList(safeBegin, safeEnd + 1)
            else -> shapePoints.subList(safeEnd, safeBegin + 1)
        }
        // The segment is empty only when shapePoints is empty, and then every candidate in these
        // chains is null.
        val fallbackStart = segment.firstOrNull() ?: shapePoints.getOrNull(safeBegin) ?: shapePoints.firstOrNull()
        val fallbackEnd = segment.lastOrNull() ?: shapePoints.getOrNull(safeEnd) ?: shapePoints.lastOrNull()

        val geometry = encodeStepGeometry(segment, fallbackStart, fallbackEnd)
        val rawManeuverType = maneuver.optInt("type", 0)
        val bearingBefore = extractBearingBefore(maneuver)
        val bearingAfter = extractBearingAfter(maneuver)

        val maneuverType = mapManeuverType(rawManeuverType)
        val maneuverModifier = mapModifier(maneuver, maneuverType, bearingBefore, bearingAfter)
        // Clamped at zero so the voice distance passed on below is never negative.
        val maneuverDistance = maxOf(0, (maneuver.optDouble("length", 0.0) * 1000).toInt())
        val safeInstruction = if (instruction.isBlank()) "Continue" else instruction
        // The instruction text can override the modifier derived from Valhalla data, using the
        // "Continue" default when no text was found.
        val finalModifier = alignModifierWithInstruction(safeInstruction, maneuverType, maneuverModifier)

        val voice = if (options.enableVoiceInstruction) {
            buildVoiceInstructions(maneuverDistance, maneuverType, finalModifier, safeInstruction, options)
        } else JSONArray()

        val dto = JSONObject()
        dto.put("geometry", geometry)
        dto.put("distance", JSONObject().put("value", (maneuver.optDouble("length", 0.0) * 1000).toInt()))
        dto.put("duration", JSONObject().put("value", maneuver.optDouble("time", 0.0).toInt()))
        val streetNames = maneuver.optJSONArray("street_names")
        val stepName = streetNames?.optString(0) ?: ""
        val reference = extractReference(maneuver)
        dto.put("name", stepName)
        // A missing or unusable drive_side falls back to the cached driving side, then to "right".
        dto.put("driving_side", resolveDrivingSide(maneuver.optString("drive_side", "")))
        dto.put("intersections", adaptIntersections(maneuver, fallbackStart, bearingAfter, finalModifier))
        if (reference.isNotBlank()) dto.put("reference", reference)
        // road_shield_type is always present, as an empty object when there is no reference.
        dto.put("road_shield_type", buildRoadShield(reference))
        fallbackStart?.let { dto.put("start_location", JSONObject().put("latitude", it.lat).put("longitude", it.lng)) }
        fallbackEnd?.let { dto.put("end_location", JSONObject().put("latitude", it.lat).put("longitude", it.lng)) }

        val maneuverObj = JSONObject()
        maneuverObj.put("bearing_before", bearingBefore)
        maneuverObj.put("bearing_after", bearingAfter)
        // Every step needs a plausible start coordinate; otherwise the whole route conversion
        // fails here.
        val manCoord = fallbackStart?.takeIf { LatLngValidation.isPlausible(it.lat, it.lng) }
            ?: throw IllegalArgumentException("Step maneuver missing plausible coordinate")
        maneuverObj.put("coordinate", JSONObject().put("latitude", manCoord.lat).put("longitude", manCoord.lng))
        // The raw indexes are reported, not the clamped ones used to cut the geometry.
        maneuverObj.put("begin_shape_index", beginIndex)
        maneuverObj.put("end_shape_index", endIndex)
        maneuverObj.put("maneuver_type", maneuverType)
        maneuverObj.put("modifier", finalModifier)
        // Starts at 0 and is overwritten only by applyRoundaboutBearing for a matched roundabout
        // entry and exit pair.
        maneuverObj.put("bearing", 0)
        maneuverObj.put("instruction", safeInstruction)
        maneuverObj.put("display_instruction", displayInstruction)
        maneuverObj.put("voice_instruction", voice)
        val roundaboutCount = getRoundaboutCount(maneuverType, maneuver)
        // getRoundaboutCount returns at least 1 for roundabout types, so the field appears on
        // those steps and on no others.
        if (roundaboutCount > 0) maneuverObj.put("roundabout_count", roundaboutCount)
        maneuverObj.put(
            "muted",
            isMutedManeuver(maneuverType, finalModifier, bearingBefore, bearingAfter, safeInstruction, stepName),
        )
        dto.put("maneuver", maneuverObj)
        return dto
    }

    /**
     * begin_heading wins whenever the key exists. If it is not numeric, this falls back to
     * bearing_before, then to 0.
     */
    private fun extractBearingBefore(maneuver: JSONObject): Int =
        if (maneuver.has("begin_heading")) {
            maneuver.optInt("begin_heading", maneuver.optInt("bearing_before", 0))
        } else {
            maneuver.optInt("bearing_before", 0)
        }

    private fun extractBearingAfter(maneuver: JSONObject): Int =
        if (maneuver.has("end_heading")) {
            maneuver.optInt("end_heading", maneuver.optInt("bearing_after", 0))
        } else {
            maneuver.optInt("bearing_after", 0)
        }

    /**
     * Maps the numeric maneuver type to the string type the rest of the class switches on. Any
     * unlisted number, including 0 for a missing type, becomes "turn".
     */
    private fun mapManeuverType(type: Int): String = when (type) {
        1, 2, 3 -> "depart"
        4, 5, 6 -> "arrive"
        7 -> "new name"
        8 -> "continue"
        22 -> "continue"
        9, 10, 11, 12, 13, 14, 15, 16 -> "turn"
        17 -> "on ramp"
        18 -> "on ramp"
        19 -> "on ramp"
        20 -> "off ramp"
        21 -> "off ramp"
        23 -> "fork"
        24 -> "fork"
        25, 37, 38 -> "merge"
        26 -> "roundabout"
        27 -> "exit roundabout"
        28, 29, 30, 31, 32, 33, 34, 35, 36 -> "notification"
        else -> "turn"
    }

    /**
     * Precedence: an explicit modifier (normalized), then side_of_street for depart or arrive,
     * then a type-derived modifier, then the heading change. Examples of the last: 90→180 gives
     * diff 90, "right". 350→10 gives 20, "straight". 10→200 gives 190, "uturn".
     */
    private fun mapModifier(maneuver: JSONObject, type: String, bearingBefore: Int, bearingAfter: Int): String {
        val modifier = maneuver.optString("modifier", "").trim()
        if (modifier.isNotBlank()) return normalizeModifier(modifier)
        val sideOfStreet = maneuver.optString("side_of_street", "").trim()
        if ((type == "arrive" || type == "depart") && sideOfStreet.isNotBlank()) {
            // Any side-of-street value other than left or right is reported as straight.
            return if (sideOfStreet == "left" || sideOfStreet == "right") sideOfStreet else "straight"
        }
        // Types listed in inferModifierFromValhallaType never reach the heading comparison, even
        // when their headings disagree.
        inferModifierFromValhallaType(maneuver.optInt("type", -1))?.let { return it }
        // Fall back to the turn angle between the incoming and outgoing headings
        val diff = (bearingAfter - bearingBefore + 360) % 360
        if (diff <= 20 || diff >= 340) return "straight"
        return when {
            diff < 45 -> "slight right"
            diff < 135 -> "right"
            diff < 170 -> "sharp right"
            diff <= 190 -> "uturn"
            diff < 225 -> "sharp left"
            diff < 315 -> "left"
            else -> "slight left"
        }
    }

    /**
     * Returns null for unlisted types so that mapModifier falls through to the heading comparison.
     */
    private fun inferModifierFromValhallaType(type: Int): String? = when (type) {
        9 -> "slight right"; 10 -> "right"; 11 -> "sharp right"
        12, 13 -> "uturn"; 14 -> "sharp left"; 15 -> "left"
        16 -> "slight left"; 18 -> "right"; 19 -> "left"
        20 -> "right"; 21 -> "left"; 23 -> "right"; 24 -> "left"
        8, 22 -> "straight"; 25, 17 -> "straight"
        2 -> "right"; 3 -> "left"; else -> null
    }

    /**
     * Only directional types are adjusted. The instruction's direction replaces the current
     * modifier when they point to opposite sides or the current one is straight. "slight right"
     * with "Turn left onto Main St" becomes "left". "slight left" with the same text is kept.
     */
    private fun alignModifierWithInstruction(
        instruction: String,
        maneuverType: String,
        currentModifier: String,
    ): String {
        if (!isDirectionalManeuverType(maneuverType)) return currentModifier
        val inferred = inferModifierFromInstruction(instruction) ?: return currentModifier
        return if (isModifierConflict(currentModifier, inferred)) inferred else currentModifier
    }

    private fun isDirectionalManeuverType(type: String): Boolean = when (type) {
        "turn", "merge", "fork", "on ramp", "off ramp", "continue", "new name", "arrive" -> true
        else -> false
    }

    /**
     * Both sides are normalized first. Any unrecognized current modifier normalizes to "straight",
     * so it always counts as conflicting. "uturn" against "left" is not a conflict.
     */
    private fun isModifierConflict(current: String, inferred: String): Boolean {
        val c = normalizeModifier(current)
        val i = normalizeModifier(inferred)
        if (c == i) return false
        val leftRight = ("left" in c && "right" in i) || ("right" in c && "left" in i)
        return leftRight || c == "straight"
    }

    /**
     * Returns null for blank text or text with no known phrase, leaving the modifier unchanged.
     */
    private fun inferModifierFromInstruction(instruction: String): String? {
        if (instruction.isBlank()) return null
        // Only the first clause of a chained instruction ("..., then ...") decides the direction
        val intent = instruction.lowercase().replace(",", ".")
            .split(". then", " then ", " and then ").firstOrNull()?.trim() ?: return null
        // The first match wins, so "Make a sharp left" yields "sharp left" rather than "left".
        // "Continue" text yields "straight" only when no direction phrase appeared earlier.
        return when {
            "u-turn" in intent || "uturn" in intent -> "uturn"
            "sharp left" in intent || "hard left" in intent -> "sharp left"
            "sharp right" in intent || "hard right" in intent -> "sharp right"
            "slight left" in intent || "keep left" in intent || "bear left" in intent -> "slight left"
            "slight right" in intent || "keep right" in intent || "bear right" in intent -> "slight right"
            "on the left" in intent || "on your left" in intent -> "left"
            "on the right" in intent || "on your right" in intent -> "right"
            "turn left" in intent || " left onto" in intent -> "left"
            "turn right" in intent || " right onto" in intent -> "right"
            "continue" in intent || "straight" in intent -> "straight"
            else -> null
        }
    }

    /**
     * Unknown strings, including blank ones, map to "straight".
     */
    private fun normalizeModifier(raw: String): String = when (raw.lowercase()) {
        "left" -> "left"
        "right" -> "right"
        "straight" -> "straight"
        "uturn", "uturn left", "uturn right" -> "uturn"
        "sharp left", "hard left" -> "sharp left"
        "sharp right", "hard right" -> "sharp right"
        "slight left" -> "slight left"
        "slight right" -> "slight right"
        "u-turn" -> "uturn"
        "continue" -> "straight"
        else -> "straight"
    }

    private fun getRoundaboutCount(type: String, maneuver: JSONObject): Int {
        // Only "roundabout" is ever produced by mapManeuverType among these names.
        if (type != "roundabout" && type != "roundabout turn" && type != "rotary") return 0
        // The exit count is read from roundabout_exit_count, then exit_count, then exit. Zero or a
        // negative value is reported as 1.
        val raw = maneuver.optInt("roundabout_exit_count", maneuver.optInt("exit_count", maneuver.optInt("exit", 0)))
        return if (raw <= 0) 1 else raw
    }

    /**
     * True means the step gets no prompts. "new name" is spoken only for uturn or sharp turns. The
     * listed types are silent only when straight. Every other type, such as "depart" or
     * "notification", is always silent.
     */
    private fun skipVoiceInstruction(type: String, modifier: String): Boolean = when (type) {
        "new name" -> modifier !in listOf("uturn", "sharp left", "sharp right")
        "arrive", "exit roundabout", "roundabout",
        "exit rotary", "on ramp", "roundabout turn", "rotary", "off ramp", "continue", "fork", "turn", "merge", "end of road" -> modifier == "straight"
        else -> true
    }

    /**
     * Builds one prompt per distance from getDistanceArray. Example: metric, 640 m, advance 150
     * gives [640, 150, 50]. These become "In 640 meters, Turn left", "In 150 meters, Turn left"
     * and a bare "Turn left". Arrive steps get only the bare prompt at 50 m or 160 ft.
     */
    private fun buildVoiceInstructions(
        distanceMeters: Int,
        maneuverType: String,
        modifier: String,
        instruction: String,
        options: BambooOptions,
    ): JSONArray {
        val voice = JSONArray()
        if (instruction.isBlank() || skipVoiceInstruction(maneuverType, modifier)) return voice
        val useMetric = options.unit == UnitSystem.METRIC
        val unit = if (useMetric) "meters" else "feet"
        val distances = if (maneuverType == "arrive") {
            listOf(if (useMetric) 50 else 160)
        } else {
            getDistanceArray(distanceMeters, options, useMetric)
        }
        for (d in distances) {
            // The closest prompt is spoken without a distance prefix
            val text = if ((useMetric && d == 50) || (!useMetric && d == 160)) {
                instruction
            } else {
                val displayUnit = if (useMetric) "meters" else "feet"
                "In $d $displayUnit, $instruction"
            }
            voice.put(JSONObject().put("distance_along_geometry", d).put("unit", unit).put("instruction", text))
        }
        return voice
    }

    /**
     * Returns distances in descending order in the chosen unit, or an empty list for short steps.
     * Imperial converts at 3.28 feet per metre. Values of 1000 or more round down to hundreds,
     * others to tens. Example: 400 m imperial → 1312 → 1300, then [1300, 500, 160]. A 60 m metric
     * step gives an empty list.
     */
    private fun getDistanceArray(distanceMeters: Int, options: BambooOptions, useMetric: Boolean): List<Int> {
        val multiplier = if (useMetric) 1.0 else 3.28
        val normalized = (distanceMeters * multiplier).roundToInt()
        val distance = if (normalized >= 1000) normalized / 100 * 100 else normalized / 10 * 10
        val distances = ArrayList<Int>()
        if (useMetric) {
            // Options can raise but never lower the advance distance below 150 m or 500 ft.
            val advance = maxOf(150, options.voiceInstructionAdvanceDistanceMeters)
            if (distance >= advance + 100) distances.add(distance)
            if (distance >= advance) distances.add(advance)
            if (distance >= 70) distances.add(50)
        } else {
            val advance = maxOf(500, options.voiceInstructionAdvanceDistanceFeet)
            if (distance >= advance + 330) distances.add(distance)
            if (distance >= advance) distances.add(advance)
            if (distance >= 230) distances.add(160)
        }
        return distances
    }

    /**
     * A step's instruction absorbs the next step's instruction when the step's own length, the
     * distance to the next maneuver, is within the threshold for the next maneuver's kind. The
     * kinds are arrive, U-turn or any other. Example with a 50 m turn threshold and a 40 m step:
     * "Turn right" and "Turn left onto B St" become "Turn right, then turn left onto B St".
     */
    private fun mergeLinkedInstructions(
        steps: JSONArray,
        stepDistances: List<Int>,
        options: BambooOptions,
    ) {
        for (i in 0 until steps.length() - 1) {
            val currentStep = steps.optJSONObject(i) ?: continue
            val nextStep = steps.optJSONObject(i + 1) ?: continue
            val currentManeuver = currentStep.optJSONObject("maneuver") ?: continue
            val nextManeuver = nextStep.optJSONObject("maneuver") ?: continue
            val nextDistance = stepDistances.getOrNull(i) ?: 0
            val nextType = nextManeuver.optString("maneuver_type", "")
            val nextModifier = nextManeuver.optString("modifier", "")
            val shouldMerge = (
                nextDistance <= options.mergeTurnDistanceMeters &&
                    nextType != "arrive" && nextModifier != "uturn"
                ) || (
                nextDistance <= options.mergeUTurnDistanceMeters &&
                    nextType != "arrive" && nextModifier == "uturn"
                ) || (
                nextDistance <= options.mergeArriveDistanceMeters &&
                    nextType == "arrive"
                )
            if (!shouldMerge) continue
            val currentInstruction = currentManeuver.optString("instruction", "")
            // This reads the next step before its own iteration edits it, so merged text never
            // chains across three steps.
            val nextInstruction = nextManeuver.optString("instruction", "")
            if (currentInstruction.isBlank() || nextInstruction.isBlank()) continue
            currentManeuver.put("instruction", "$currentInstruction, then ${lowerFirst(nextInstruction)}")
            val voice = currentManeuver.optJSONArray("voice_instruction") ?: JSONArray()
            // The last entry is the closest prompt because lists are still descending here.
            // optJSONObject returns the stored object, so editing it changes the step in place.
            if (voice.length() > 0) {
                val lastVoice = voice.optJSONObject(voice.length() - 1) ?: JSONObject()
                lastVoice.put("instruction", "${lastVoice.optString("instruction", currentInstruction)}, then ${lowerFirst(nextInstruction)}")
            }
        }
    }

    /**
     * Adds one "You will arrive" prompt to the last step at which the running total counted back
     * from the last step reaches 200 m. It does nothing when the step distances sum to less than
     * 200 or that step has no maneuver.
     */
    private fun insertArriveVoiceInstruction(
        steps: JSONArray,
        stepDistances: List<Int>,
        options: BambooOptions,
    ) {
        if (steps.length() == 0) return
        val useMetric = options.unit == UnitSystem.METRIC
        val minArriveDistance = 200
        val totalDistance = stepDistances.sum()
        if (totalDistance < minArriveDistance) return

        // Add the prompt to the step whose cumulative distance from the destination reaches the threshold
        var distanceSum = 0
        for (i in stepDistances.indices.reversed()) {
            distanceSum += stepDistances.getOrNull(i) ?: 0
            if (distanceSum < minArriveDistance) continue
            val maneuver = steps.optJSONObject(i)?.optJSONObject("maneuver") ?: return
            val promptText = if (useMetric) "In 200 meters, You will arrive" else "In 650 feet, You will arrive"
            val promptDistance = if (useMetric) {
                // The prompt sits 200 minus the distance after this step along the step.
                // Distances [300, 150, 120] give step 1 at 200 − 120 = 80 m. In imperial this
                // becomes 262 ft (80 × 3.28, rounded), and the result is never below 1.
                minArriveDistance - (distanceSum - (stepDistances.getOrNull(i) ?: 0))
            } else {
                ((minArriveDistance - (distanceSum - (stepDistances.getOrNull(i) ?: 0))) * 3.28).roundToInt()
            }
            val voice = maneuver.optJSONArray("voice_instruction") ?: JSONArray()
            val prompt = JSONObject()
                .put("distance_along_geometry", maxOf(1, promptDistance))
                .put("unit", if (useMetric) "meters" else "feet")
                .put("instruction", promptText)
            voice.put(prompt)
            maneuver.put("voice_instruction", sortVoiceByDistanceDesc(voice))
            return
        }
    }

    /**
     * Only the first character changes: "Keep Left" becomes "keep Left".
     */
    private fun lowerFirst(text: String): String {
        if (text.isBlank()) return text
        return text[0].lowercaseChar() + text.substring(1)
    }

    /**
     * Entries that are not objects are dropped. A missing distance counts as 0, which puts the
     * entry last. The sort is stable, so equal distances keep their order.
     */
    private fun sortVoiceByDistanceDesc(input: JSONArray): JSONArray {
        val items = ArrayList<JSONObject>()
        for (i in 0 until input.length()) {
            val obj = input.optJSONObject(i) ?: continue
            items.add(obj)
        }
        if (items.size > 1) {
            items.sortByDescending { it.optInt("distance_along_geometry", 0) }
        }
        val sorted = JSONArray()
        for (obj in items) sorted.put(obj)
        return sorted
    }

    /**
     * Pairs each exit step with the most recent entry step before it and writes the same computed
     * bearing to both. Fields are read from the already converted steps. The pairing is cleared
     * after use, so a second exit without a new entry gets no bearing.
     */
    private fun applyRoundaboutBearing(steps: JSONArray) {
        var lastEnterStepIndex = -1
        for (i in 0 until steps.length()) {
            val step = steps.optJSONObject(i) ?: continue
            val maneuver = step.optJSONObject("maneuver") ?: continue
            val type = maneuver.optString("maneuver_type", "")
            if (type == "rotary" || type == "roundabout") {
                lastEnterStepIndex = i
                continue
            }
            if (type == "exit rotary" || type == "exit roundabout") {
                val enterStep = if (lastEnterStepIndex >= 0) steps.optJSONObject(lastEnterStepIndex) else null
                val enterManeuver = enterStep?.optJSONObject("maneuver")
                if (enterStep != null && enterManeuver != null) {
                    val geometry = enterStep.optString("geometry", "")
                    val bearing = calcBearing(
                        geometry,
                        maneuver.optInt("bearing_after", 0),
                        enterManeuver.optInt("bearing_before", 0),
                        resolveDrivingSide(step.optString("driving_side", "right")),
                    )
                    maneuver.put("bearing", bearing)
                    enterManeuver.put("bearing", bearing)
                    lastEnterStepIndex = -1
                }
            }
        }
    }

    // Angle travelled through the roundabout, mirrored to match the driving side and the geometry's turn direction
    private fun calcBearing(geometry: String, bearingAfter: Int, bearingBefore: Int, drivingSide: String): Int {
        // Example: before 0 and after 90 give (0 + 540 − 90) % 360 = 90. Left-hand traffic mirrors
        // this to 270.
        var entry = (bearingBefore + 540 - bearingAfter) % 360
        if (drivingSide == "left") entry = 360 - entry
        // A geometry that fails to decode, or yields fewer than two points, makes the exit heading
        // serve as the geometry heading.
        val points = runCatching { Polyline6Codec.decodePlausiblePoints(geometry) }.getOrDefault(emptyList())
        val geoBearing = if (points.size >= 2) calculateBearing(points.first(), points.last()) else bearingAfter.toDouble()
        val diff = (360 + geoBearing - bearingBefore) % 360
        // Right side example: geometry bearing 45 against before 0 gives diff 45. With entry 90
        // both are under 180, so there is no conflict and 90 is kept.
        val conflict = if (drivingSide == "right") (diff > 180 && entry < 180) || (diff < 180 && entry > 180)
        else (diff > 180 && entry > 180) || (diff < 180 && entry < 180)
        if (conflict) entry = 360 - entry
        return entry
    }

    /**
     * Order: the given side, then the cached driving side, then "right". Both are compared trimmed
     * and lowercased.
     */
    private fun resolveDrivingSide(rawDrivingSide: String?): String {
        val side = rawDrivingSide?.trim()?.lowercase() ?: ""
        if (side == "left" || side == "right") return side
        val cached = DrivingSideUtils.getCachedDrivingSide()?.trim()?.lowercase() ?: ""
        return if (cached == "left" || cached == "right") cached else "right"
    }

    /**
     * Initial great-circle bearing from one point to another in degrees clockwise from north, in
     * [0, 360).
     */
    private fun calculateBearing(from: LatLng, to: LatLng): Double {
        val lat1 = Math.toRadians(from.lat)
        val lat2 = Math.toRadians(to.lat)
        val dLon = Math.toRadians(to.lng - from.lng)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    /**
     * Copies each source intersection, replacing an implausible position with the step start.
     * Throws when neither is plausible. Missing bearings default to [bearingAfter], and missing
     * in/out indexes to 0. With no source intersections, a single one is built at the step start,
     * using the maneuver's lanes.
     */
    private fun adaptIntersections(
        maneuver: JSONObject,
        start: LatLng?,
        bearingAfter: Int,
        finalModifier: String,
    ): JSONArray {
        val coordinate = start?.takeIf { LatLngValidation.isPlausible(it.lat, it.lng) }
        val intersections = maneuver.optJSONArray("intersections")
        val output = JSONArray()
        if (intersections != null && intersections.length() > 0) {
            for (i in 0 until intersections.length()) {
                val src = intersections.optJSONObject(i) ?: continue
                val rawLat = src.optDouble("lat", Double.NaN)
                val rawLng = src.optDouble("lon", Double.NaN)
                val lat = if (LatLngValidation.isPlausible(rawLat, rawLng)) rawLat else coordinate?.lat
                val lng = if (LatLngValidation.isPlausible(rawLat, rawLng)) rawLng else coordinate?.lng
                if (lat == null || lng == null || !LatLngValidation.isPlausible(lat, lng)) {
                    throw IllegalArgumentException("Intersection missing plausible location")
                }
                // A present but empty bearings array is copied as is; the default applies only
                // when the key is absent.
                val bearings = src.optJSONArray("bearings") ?: JSONArray().put(bearingAfter)
                val classes = src.optJSONArray("classes") ?: JSONArray()
                val entry = src.optJSONArray("entry") ?: JSONArray()
                val inIndex = src.optInt("in", 0)
                val outIndex = src.optInt("out", 0)
                val item = JSONObject()
                item.put("location", JSONObject().put("latitude", lat).put("longitude", lng))
                item.put("bearings", bearings)
                item.put("classes", classes)
                item.put("entry", entry)
                item.put("intersection_in", inIndex)
                item.put("intersection_out", outIndex)
                item.put("lanes", adaptLanes(src.optJSONArray("lanes"), finalModifier))
                output.put(item)
            }
            return output
        }
        val lat = coordinate?.lat
        val lng = coordinate?.lng
        if (lat == null || lng == null) throw IllegalArgumentException("Intersection missing plausible location")
        val item = JSONObject()
        item.put("location", JSONObject().put("latitude", lat).put("longitude", lng))
        item.put("bearings", JSONArray().put(bearingAfter))
        item.put("classes", JSONArray())
        item.put("entry", JSONArray())
        item.put("intersection_in", 0)
        item.put("intersection_out", 0)
        item.put("lanes", adaptLanes(maneuver.optJSONArray("lanes"), finalModifier))
        output.put(item)
        return output
    }

    /**
     * A lane is valid when any indication equals the final modifier, or is left or right for a
     * U-turn. A source "active" flag overrides that, then a source "valid" flag. Example: ["left",
     * "straight"] with modifier "left" gives valid true.
     */
    private fun adaptLanes(lanes: JSONArray?, finalModifier: String): JSONArray {
        if (lanes == null) return JSONArray()
        val output = JSONArray()
        for (i in 0 until lanes.length()) {
            val laneSrc = lanes.optJSONObject(i) ?: continue
            val indications = laneSrc.optJSONArray("directions")
                ?: laneSrc.optJSONArray("indications")
                ?: JSONArray()
            val normalizedIndications = JSONArray()
            var valid = false
            for (j in 0 until indications.length()) {
                val raw = indications.optString(j, "")
                // Unrecognized indications normalize to "" and are left out of the output list.
                val normalized = normalizeLaneIndication(raw)
                if (normalized.isNotBlank()) {
                    normalizedIndications.put(normalized)
                    if (normalized == finalModifier || (finalModifier == "uturn" && (normalized == "left" || normalized == "right"))) {
                        valid = true
                    }
                }
            }
            output.put(
                JSONObject()
                    .put("indications", normalizedIndications)
                    .put(
                        "valid",
                        laneSrc.optBoolean("active", laneSrc.optBoolean("valid", valid)),
                    ),
            )
        }
        return output
    }

    /**
     * "none" and "straight" are kept in lowercase; any other unlisted value becomes "".
     */
    private fun normalizeLaneIndication(indication: String): String = when (indication.lowercase()) {
        "sharp right", "sharp_right" -> "sharp right"
        "right" -> "right"
        "slight right", "slight_right" -> "slight right"
        "u_turn", "uturn", "u-turn" -> "uturn"
        "sharp left", "sharp_left" -> "sharp left"
        "left" -> "left"
        "slight left", "slight_left" -> "slight left"
        "straight", "none" -> indication.lowercase()
        else -> ""
    }

    /**
     * Order: the first sign ref, then the first exit number, then the maneuver's "ref", then "".
     */
    private fun extractReference(maneuver: JSONObject): String {
        val sign = maneuver.optJSONObject("sign")
        if (sign != null) {
            val refs = sign.optJSONArray("refs")
            if (refs != null && refs.length() > 0) {
                return refs.optString(0, "")
            }
            val exits = sign.optJSONArray("exit_numbers")
            if (exits != null && exits.length() > 0) {
                return exits.optString(0, "")
            }
        }
        return maneuver.optString("ref", "")
    }

    /**
     * Returns an empty object for a blank reference. The label is always the reference, and
     * image_url is added only for a non-blank wayList entry under that exact key.
     */
    private fun buildRoadShield(reference: String): JSONObject {
        if (reference.isBlank()) return JSONObject()
        val wayList = resources?.wayList
        val imageUrl = when {
            wayList == null -> ""
            wayList.has(reference) -> wayList.optString(reference, "")
            else -> ""
        }
        val shield = JSONObject().put("label", reference)
        if (imageUrl.isNotBlank()) shield.put("image_url", imageUrl)
        return shield
    }

    /**
     * True only for an unnamed slight fork whose raw heading difference is under 10 and whose text
     * mentions "fork". Example: 90 → 95, "Keep left at the fork", no name gives muted. The
     * difference is not wrapped, so 355 → 5 counts as 350.
     */
    private fun isMutedManeuver(
        type: String,
        modifier: String,
        bearingBefore: Int,
        bearingAfter: Int,
        instruction: String,
        stepName: String,
    ): Boolean {
        if (stepName.isNotBlank()) return false
        if (type != "fork") return false
        if (modifier != "slight left" && modifier != "slight right") return false
        if (abs(bearingBefore - bearingAfter) >= 10) return false
        return instruction.contains("fork", ignoreCase = true)
    }

    /**
     * Order of preference: the plausible segment when it spans some distance, else its first point
     * padded to a short line. Failing that, a straight line between distinct endpoints no more
     * than 80 m apart, else one endpoint padded. Throws when nothing plausible remains or the
     * straight line would be longer.
     */
    private fun encodeStepGeometry(
        seg: List<LatLng>,
        fallbackStart: LatLng?,
        fallbackEnd: LatLng?,
    ): String {
        val coords = LatLngValidation.filterPlausible(seg)
        val start = fallbackStart?.takeIf { LatLngValidation.isPlausible(it.lat, it.lng) }
        val end = fallbackEnd?.takeIf { LatLngValidation.isPlausible(it.lat, it.lng) }
        if (coords.size >= 2 && hasNonZeroSpan(coords)) return encodePolyline6(coords)
        // Points that are all within 1e-7 degrees of each other collapse to the first one plus a
        // padded second point.
        if (coords.size >= 1) return encodePolyline6(ensureNonZeroStepLine(coords))
        if (start != null && end != null && (start.lat != end.lat || start.lng != end.lng)) {
            if (haversineDistanceMeters(start, end) <= MAX_STEP_FALLBACK_STRAIGHT_LINE_METERS) {
                return encodePolyline6(listOf(start, end))
            }
            throw IllegalArgumentException("Step geometry fallback exceeds max straight-line distance")
        }
        if (start != null) return encodePolyline6(ensureNonZeroStepLine(listOf(start).map { it }))
        if (end != null) return encodePolyline6(ensureNonZeroStepLine(listOf(end).map { it }))
        throw IllegalArgumentException("Step geometry has no plausible coordinates")
    }

    // Pads a degenerate line with a second point offset slightly in latitude
    private fun ensureNonZeroStepLine(points: List<LatLng>): List<LatLng> {
        val source = LatLngValidation.filterPlausible(points)
        if (source.size >= 2 && hasNonZeroSpan(source)) return source
        val base = source.firstOrNull() ?: throw IllegalArgumentException("Step geometry has no plausible coordinates")
        val epsilon = 1e-5
        val lat = when {
            // The offset of 1e-5 degrees of latitude is about 1.1 m. It goes south only at the
            // north-pole limit, so the padded point stays within range.
            base.lat >= 89.99999 -> base.lat - epsilon
            base.lat <= -89.99999 -> base.lat + epsilon
            else -> base.lat + epsilon
        }
        return listOf(base, LatLng(lat, base.lng))
    }

    private fun hasNonZeroSpan(points: List<LatLng>): Boolean {
        if (points.size < 2) return false
        val first = points.first()
        // Each point is compared with the first point only, using a 1e-7 degree tolerance.
        return points.drop(1).any { abs(it.lat - first.lat) > 1e-7 || abs(it.lng - first.lng) > 1e-7 }
    }

    /**
     * Great-circle distance using a mean Earth radius of 6,371 km.
     */
    private fun haversineDistanceMeters(a: LatLng, b: LatLng): Double {
        val radius = 6371000.0
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLng = Math.toRadians(b.lng - a.lng)
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
        val c = 2 * asin(sqrt(h))
        return radius * c
    }

    // Encoded polyline with 1e6 precision, delta-encoded against the previous point
    private fun encodePolyline6(coords: List<LatLng>): String {
        val out = StringBuilder(coords.size * 8)
        var lastLat = 0
        var lastLng = 0
        for (p in coords) {
            // Rounds to the nearest millionth of a degree: 12.3456789 becomes 12345679. The first
            // point is encoded against 0, later ones as deltas.
            val lat = round(p.lat * 1e6).toInt()
            val lng = round(p.lng * 1e6).toInt()
            out.append(encodeSigned(lat - lastLat))
            out.append(encodeSigned(lng - lastLng))
            lastLat = lat
            lastLng = lng
        }
        return out.toString()
    }

    private fun encodeSigned(v: Int): String {
        // Shifts left and inverts negatives so the sign lands in the lowest bit: 3 becomes 6 and
        // −3 becomes 5.
        val x = if (v < 0) ((v shl 1).inv()) else (v shl 1)
        return encodeUnsigned(x)
    }

    private fun encodeUnsigned(v0: Int): String {
        val sb = StringBuilder()
        var v = v0
        // Emits 5-bit chunks, lowest first, setting 0x20 on every chunk but the last and adding 63
        // to each. A value of 6 is a single character with code 69.
        while (v >= 0x20) {
            sb.append((((0x20 or (v and 0x1F)) + 63).toChar()))
            v = v shr 5
        }
        sb.append((v + 63).toChar())
        return sb.toString()
    }

    /**
     * Totals edge lengths in the units the trace reply uses and sets a flag when any edge is toll,
     * bridge, tunnel or roundabout. Lengths are summed per road_class key. Duration and
     * toll_distance are always 0.0, and the segment arrays are always empty.
     */
    private fun buildRoadSummary(edges: JSONArray): JSONObject {
        var totalDistance = 0.0
        var hasToll = false
        var hasBridge = false
        var hasTunnel = false
        var hasRoundabout = false
        val roadClasses = JSONObject()

        for (i in 0 until edges.length()) {
            val edge = edges.optJSONObject(i) ?: continue
            val length = edge.optDouble("length", 0.0)
            totalDistance += length
            if (edge.optBoolean("toll", false)) hasToll = true
            if (edge.optBoolean("bridge", false)) hasBridge = true
            if (edge.optBoolean("tunnel", false)) hasTunnel = true
            if (edge.optBoolean("roundabout", false)) hasRoundabout = true
            val roadClass = edge.optString("road_class", "")
            if (roadClass.isNotEmpty()) {
                // Edges without a road class still count toward the total distance but toward no
                // class.
                roadClasses.put(roadClass, roadClasses.optDouble(roadClass, 0.0) + length)
            }
        }

        val summary = JSONObject()
        summary.put("has_toll", hasToll)
        summary.put("has_bridge", hasBridge)
        summary.put("has_tunnel", hasTunnel)
        summary.put("has_roundabout", hasRoundabout)
        summary.put("duration", 0.0)
        summary.put("distance", totalDistance)
        summary.put("toll_distance", 0.0)
        summary.put("road_class", roadClasses)

        return JSONObject()
            .put("summary", summary)
            .put("segment", JSONObject().put("road_class", JSONArray()).put("max_speed", JSONArray()))
    }

    /**
     * Sums edge lengths per state and per country. Edges lacking either field are grouped under
     * "unknown"; the segment arrays are always empty.
     */
    private fun buildMileage(edges: JSONArray): JSONObject {
        val stateMileage = JSONObject()
        val countryMileage = JSONObject()
        for (i in 0 until edges.length()) {
            val edge = edges.optJSONObject(i) ?: continue
            val length = edge.optDouble("length", 0.0)
            val state = edge.optString("state", "unknown")
            val country = edge.optString("country", "unknown")
            stateMileage.put(state, stateMileage.optDouble(state, 0.0) + length)
            countryMileage.put(country, countryMileage.optDouble(country, 0.0) + length)
        }
        return JSONObject()
            .put("summary", JSONObject().put("state", stateMileage).put("country", countryMileage))
            .put("segment", JSONObject().put("state", JSONArray()).put("country", JSONArray()))
    }

    /**
     * Parses "lat,lon" pairs separated by "|". Entries without exactly two comma-separated parts,
     * or with non-numeric parts, are dropped. "1.0,2.0|bad|3,4" gives [(1.0, 2.0), (3.0, 4.0)]. No
     * range check is applied.
     */
    private fun parseCoordinates(str: String): List<Pair<Double, Double>> =
        str.split("|").mapNotNull {
            val parts = it.split(",")
            if (parts.size != 2) {
                null
            } else {
                val lat = parts[0].trim().toDoubleOrNull()
                val lon = parts[1].trim().toDoubleOrNull()
                if (lat == null || lon == null) null else Pair(lat, lon)
            }
        }

    /**
     * A single map shared by every instance in the process. ConcurrentHashMap allows puts and gets
     * from different threads, and entries are never evicted.
     */
    private object BatchCache {
        private val map = ConcurrentHashMap<String, JSONObject>()
        fun put(trackId: String, result: JSONObject) { map[trackId] = result }
        fun get(trackId: String): JSONObject? = map[trackId]
    }

    private companion object {
        /**
         * The longest straight line, in metres, encodeStepGeometry will draw between a step's
         * endpoints when the segment itself has no plausible points.
         */
        private const val MAX_STEP_FALLBACK_STRAIGHT_LINE_METERS = 80.0
    }
}
