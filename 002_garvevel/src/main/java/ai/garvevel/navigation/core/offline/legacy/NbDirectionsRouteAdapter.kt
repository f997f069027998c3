/*
 * Converts a Valhalla route JSON response, optionally paired with a BambooNav JSON payload, into a
 * DirectionsRoute with legs, steps, maneuvers, voice and banner instructions filled in.
 * buildDirectionsRoute first validates the trip shape and builds request options. It then hands
 * the legs to buildRouteLegs, which tries the BambooNav leg at the same index and falls back to
 * that leg's Valhalla maneuvers when the BambooNav leg is absent, empty or fails the continuity
 * check. Both step builders share the same helpers: modifiers are normalized and reconciled with
 * instruction wording, and driving side falls back to a cached value. Each step's polyline is also
 * forced to at least two distinct plausible points. The object keeps no mutable state of its own
 * and only reads the platform access key and the cached driving side.
 */
package ai.garvevel.navigation.core.offline.legacy

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.IntersectionLanes
import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.kits.directions.models.RouteLeg
import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.kits.directions.models.StepIntersection
import ai.garvevel.kits.directions.models.StepManeuver
import ai.garvevel.kits.directions.models.instruction.BannerComponents
import ai.garvevel.kits.directions.models.instruction.BannerInstructions
import ai.garvevel.kits.directions.models.instruction.BannerText
import ai.garvevel.kits.directions.models.instruction.VoiceInstructions
import ai.garvevel.kits.directions.models.literals.Coordinate
import ai.garvevel.kits.directions.models.literals.Distance
import ai.garvevel.kits.directions.models.literals.Duration
import ai.garvevel.kits.geojson.Point
import ai.garvevel.maps.Garvevel
import ai.garvevel.navigation.core.offline.LatLngValidation
import ai.garvevel.navigation.core.offline.ValhallaRoadInfoParser
import ai.garvevel.navigation.core.offline.ValhallaTripShape
import ai.garvevel.navigation.core.offline.guidance.GuidanceSessionManager
import ai.garvevel.navigation.core.offline.guidance.LatLng
import ai.garvevel.navigation.core.routefetcher.DrivingSideUtils

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a [DirectionsRoute] from Valhalla route JSON, preferring BambooNav steps and geometry
 * when a valid BambooNav payload is supplied and falling back to Valhalla maneuvers otherwise.
 */
@Deprecated(message = "G3: replaced by OfflineDirectionsResponseParser")
object NbDirectionsRouteAdapter {

    /**
     * Largest allowed distance between consecutive points inside one BambooNav step; a longer hop
     * makes findStepSequenceIssue reject the whole BambooNav leg.
     */
    private const val MAX_BAMBOO_STEP_INTERNAL_HOP_METERS = 2000.0
    /**
     * Largest allowed gap between the last point of one BambooNav step and the first point of the
     * next; exceeding it also sends the leg to the Valhalla fallback.
     */
    private const val MAX_BAMBOO_STEP_BOUNDARY_GAP_METERS = 80.0

    /**
     * Pairs Valhalla legs with BambooNav legs purely by array index, so BambooNav leg i is only
     * ever considered for Valhalla leg i, and a missing BambooNav entry at that index yields null
     * and the Valhalla fallback.
     */
    private fun buildRouteLegs(valhallaLegs: JSONArray, bambooNavJson: String?): List<RouteLeg> {
        val bambooLegs = parseBambooLegs(bambooNavJson)
        val legs = mutableListOf<RouteLeg>()
        for (i in 0 until valhallaLegs.length()) {
            // A null entry is skipped while i keeps advancing, so later legs still match BambooNav
            // legs at their original positions.
            val leg = valhallaLegs.optJSONObject(i) ?: continue
            val summary = leg.optJSONObject("summary") ?: JSONObject()
            // Valhalla length is in kilometres and time in seconds; a length of 2.5 becomes 2500.0
            // m, and missing summary fields give 0.0.
            val distanceM = (summary.optDouble("length", 0.0) * 1000.0)
            val durationS = summary.optDouble("time", 0.0)
            val rawLegShape = leg.optString("shape", "")
            // A malformed or empty shape string yields an empty point list instead of an
            // exception; the plausibility filter then runs on whatever was decoded.
            val decodedLegPoints = runCatching {
                GuidanceSessionManager.decodePolyline(rawLegShape)
            }.getOrDefault(emptyList())
            val legPoints = LatLngValidation.filterPlausible(decodedLegPoints)

            // buildLegStepsFromBambooGo returns null when there is no BambooNav leg or steps
            // array, no step objects, or a continuity problem; only then are Valhalla maneuvers
            // used. Either builder can still throw IllegalArgumentException from geometry or
            // coordinate resolution, and nothing in this object catches it.
            val steps = buildLegStepsFromBambooGo(bambooLegs.optJSONObject(i), legPoints, i)
                ?: buildLegStepsFromValhalla(leg, legPoints, i)

            legs.add(
                RouteLeg.builder()
                    .summary("")
                    .rawDistance(Distance().also { it.value = distanceM })
                    .rawDuration(Duration().also { it.value = durationS })
                    .steps(steps)
                    .build(),
            )
        }
        return legs
    }

    /**
     * Reads only the first route of the payload. Blank input, unparsable JSON, or missing
     * routes/legs all give an empty array, which makes every later optJSONObject(i) lookup return
     * null.
     */
    private fun parseBambooLegs(bambooNavJson: String?): JSONArray {
        if (bambooNavJson.isNullOrBlank()) return JSONArray()
        return runCatching {
            JSONObject(bambooNavJson).optJSONArray("routes")?.optJSONObject(0)
                ?.optJSONArray("legs") ?: JSONArray()
        }.getOrElse { JSONArray() }
    }

    /**
     * Builds one LegStep per BambooNav step object and returns null rather than an empty list, so
     * the caller's elvis operator switches to the Valhalla builder.
     */
    private fun buildLegStepsFromBambooGo(
        bambooLeg: JSONObject?,
        routePoints: List<LatLng>,
        legIndex: Int,
    ): List<LegStep>? {
        if (bambooLeg == null) return null
        val stepsJson = bambooLeg.optJSONArray("steps") ?: return null
        val steps = mutableListOf<LegStep>()

        for (i in 0 until stepsJson.length()) {
            val step = stepsJson.optJSONObject(i) ?: continue
            val maneuver = step.optJSONObject("maneuver") ?: JSONObject()

            val instruction = maneuver.optString("instruction", "")
            val displayInstruction = maneuver.optString("display_instruction", "")
            // Resolution order is instruction, then display_instruction, then the literal
            // "Continue". The maneuver still stores the raw, possibly blank, instruction and
            // display_instruction; only banners and the synthesized voice use the resolved text.
            val finalInstruction = instruction.ifBlank { displayInstruction }
                .ifBlank { "Continue" }

            // A missing coordinate object or field becomes 0.0; this position is not checked for
            // plausibility here and is reused as the intersection location.
            val coordinate = Coordinate.builder()
                .latitude(
                    maneuver.optJSONObject("coordinate")?.optDouble("latitude", 0.0) ?: 0.0,
                )
                .longitude(
                    maneuver.optJSONObject("coordinate")?.optDouble("longitude", 0.0) ?: 0.0,
                )
                .name("")
                .build()

            val distanceMeters = step.optJSONObject("distance")?.optDouble("value", 0.0) ?: 0.0
            val durationSeconds = step.optJSONObject("duration")?.optDouble("value", 0.0) ?: 0.0
            // Default announcement point is 20% of the step, at least 1 m and at most 1 m short of
            // the step end. For 100 m: min(99, 20) = 20, then max(1, 20) = 20. For 3 m: min(2,
            // 0.6) = 0.6, raised to 1.0. Steps of 2 m or less get 0.0.
            val fallbackVoiceDistance = if (distanceMeters > 2.0) {
                max(1.0, min(distanceMeters - 1.0, distanceMeters * 0.2))
            } else {
                0.0
            }

            // Unknown or missing maneuver types collapse to "turn", which also makes the modifier
            // eligible for instruction-based correction.
            val stepType = normalizeStepType(maneuver.optString("maneuver_type", "turn"))
            val modifier = alignModifierWithInstruction(
                instruction = finalInstruction,
                maneuverType = stepType,
                currentModifier = maneuver.optString("modifier", ""),
            )

            val voiceArr = maneuver.optJSONArray("voice_instruction")
            // When the payload has no voice entries, one announcement of the resolved instruction
            // is synthesized at fallbackVoiceDistance, so each step has at least one voice and one
            // banner instruction.
            val parsedVoice = parseVoiceInstructions(voiceArr)
                .ifEmpty {
                    listOf(
                        VoiceInstructions.builder()
                            .distanceAlongGeometry(fallbackVoiceDistance)
                            .announcement(finalInstruction)
                            .unit("meters")
                            .build(),
                    )
                }

            // The bearing field falls back to bearing_before, and that to 0.0.
            val stepManeuver = StepManeuver.builder()
                .coordinate(coordinate)
                .instruction(instruction)
                .displayInstruction(displayInstruction)
                .voiceInstructions(parsedVoice)
                .bearingBefore(maneuver.optDouble("bearing_before", 0.0))
                .bearingAfter(maneuver.optDouble("bearing_after", 0.0))
                .bearing(
                    maneuver.optDouble(
                        "bearing",
                        maneuver.optDouble("bearing_before", 0.0),
                    ),
                )
                .type(stepType)
                .modifier(modifier)
                .muted(false)
                .build()

            // One BannerText with a single text component is shared by every banner instruction of
            // this step.
            val bannerText = BannerText.builder()
                .text(finalInstruction)
                .instruction(finalInstruction)
                .components(
                    listOf(
                        BannerComponents.builder()
                            .type("text")
                            .text(finalInstruction)
                            .build(),
                    ),
                )
                .type(stepType)
                .modifier(modifier)
                .build()

            val geometry = step.optString("geometry", "")
            // Keeps the BambooNav polyline when it decodes to two or more distinct points.
            // Otherwise it slices the Valhalla leg shape using the maneuver's begin/end shape
            // indices, which default to 0 when absent, and then tries the maneuver coordinate.
            val safeGeometry = buildReplaySafeStepGeometry(
                bambooStepGeometry = geometry,
                maneuver = maneuver,
                routePoints = routePoints,
                sourceTag = "bamboo leg=$legIndex step=$i",
            )

            // Each step gets one synthetic intersection at the maneuver coordinate, with
            // bearing_after read as an int as its only bearing, entry allowed, in and out index 0,
            // and empty lanes and classes. It also gets one banner per voice instruction at that
            // voice instruction's distance.
            steps.add(
                LegStep.builder()
                    .rawDistance(Distance().also { it.value = distanceMeters })
                    .rawDuration(Duration().also { it.value = durationSeconds })
                    .geometry(safeGeometry)
                    .name(step.optString("name", ""))
                    .mode("driving")
                    .drivingSide(resolveDrivingSide(step.optString("driving_side", "")))
                    .maneuver(stepManeuver)
                    .intersections(
                        listOf(
                            StepIntersection.builder()
                                .rawLocation(coordinate)
                                .bearings(listOf(maneuver.optInt("bearing_after", 0)))
                                .entry(listOf(true))
                                .`in`(0)
                                .out(0)
                                .classes(emptyList())
                                .lanes(emptyList())
                                .build(),
                        ),
                    )
                    .voiceInstructions(parsedVoice)
                    .bannerInstructions(
                        parsedVoice.map { vi ->
                            BannerInstructions.builder()
                                .distanceAlongGeometry(
                                    vi.distanceAlongGeometry() ?: fallbackVoiceDistance,
                                )
                                .primary(bannerText)
                                .build()
                        },
                    )
                    .build(),
            )
        }

        // A steps array holding only non-object entries produces no steps and is rejected.
        if (steps.isEmpty()) return null

        // The issue text is discarded; any continuity problem rejects the entire BambooNav leg,
        // not just the offending step.
        val stepIssue = findStepSequenceIssue(steps)
        return if (stepIssue != null) null else steps
    }

    /**
     * Entries that are not objects are skipped; a missing distance gives 0.0 and missing text
     * gives an empty announcement.
     */
    private fun parseVoiceInstructions(voiceArr: JSONArray?): List<VoiceInstructions> {
        if (voiceArr == null || voiceArr.length() == 0) return emptyList()
        val instructions = mutableListOf<VoiceInstructions>()
        for (vi in 0 until voiceArr.length()) {
            val voice = voiceArr.optJSONObject(vi) ?: continue
            val rawUnit = voice.optString("unit", "meters").trim().lowercase()
            // Only "feet" or "foot", in any case and with surrounding spaces ignored, map to
            // "feet"; every other value, including an absent one, becomes "meters".
            val unit = when (rawUnit) {
                "feet", "foot" -> "feet"
                else -> "meters"
            }

            instructions.add(
                VoiceInstructions.builder()
                    .distanceAlongGeometry(voice.optDouble("distance_along_geometry", 0.0))
                    .announcement(voice.optString("instruction", ""))
                    .unit(unit)
                    .build(),
            )
        }
        // Sorted farthest-first, so distances 50, 400 and 200 come out as 400, 200, 50.
        return instructions.sortedByDescending { it.distanceAlongGeometry() }
    }

    /**
     * The first location becomes the origin, the last the destination, and only interior locations
     * become waypoints. With one location, origin and destination are the same point. With none,
     * both are (0, 0) because missing lon/lat default to 0.0.
     */
    private fun buildRouteOptions(trip: JSONObject): RouteRequestParams {
        val locations = trip.optJSONArray("locations") ?: JSONArray()

        val first = locations.optJSONObject(0) ?: JSONObject()
        val last = (if (locations.length() > 0) locations.optJSONObject(locations.length() - 1) else null)
            ?: JSONObject()

        val origin = Point.fromLngLat(first.optDouble("lon", 0.0), first.optDouble("lat", 0.0))
        val destination = Point.fromLngLat(last.optDouble("lon", 0.0), last.optDouble("lat", 0.0))

        val waypoints = mutableListOf<Point>().apply {
            // Two locations give no waypoints; four locations add indices 1 and 2, and non-object
            // entries are skipped.
            if (locations.length() > 2) {
                for (i in 1 until locations.length() - 1) {
                    val wp = locations.optJSONObject(i) ?: continue
                    add(Point.fromLngLat(wp.optDouble("lon", 0.0), wp.optDouble("lat", 0.0)))
                }
            }
        }

        // simulation is always true, and polyline6 matches the 1e6 precision encodePolyline6 uses
        // for rebuilt step geometry.
        return RouteRequestParams.builder()
            .key(resolveRequestKey())
            .origin(origin)
            .destination(destination)
            .waypoints(waypoints)
            .mode("driving")
            .geometry("polyline6")
            .overview("full")
            .simulation(true)
            .build()
    }

    /**
     * An exception from getAccessKey counts as no key. Null, blank, or "offline" in any casing all
     * return the lowercase "offline"; any other key is returned unchanged.
     */
    private fun resolveRequestKey(): String {
        val key = runCatching { Garvevel.getAccessKey() }.getOrNull()
        return if (key.isNullOrBlank() || key.equals("offline", ignoreCase = true)) {
            "offline"
        } else {
            key
        }
    }

    private fun buildLegStepsFromValhalla(
        leg: JSONObject,
        routePoints: List<LatLng>,
        legIndex: Int,
    ): List<LegStep> {
        // A missing maneuvers array gives an empty list rather than null, so the leg can end up
        // with no steps.
        val maneuvers = leg.optJSONArray("maneuvers") ?: return emptyList()
        val steps = mutableListOf<LegStep>()

        for (i in 0 until maneuvers.length()) {
            val maneuver = maneuvers.optJSONObject(i) ?: continue
            // Unlike the BambooNav path, a present but empty instruction stays empty here;
            // "Continue" applies only when the field is absent.
            val instruction = maneuver.optString("instruction", "Continue")
            val verbal = maneuver.optString("verbal_pre_transition_instruction", "")

            // Clamped into the shape's index range. With an empty shape the range is 0..0, and
            // resolveStepCoordinate then finds no point and uses the maneuver's coordinate object.
            val beginIdx = maneuver.optInt("begin_shape_index", 0)
                .coerceIn(0, max(0, routePoints.size - 1))
            val coordinate = resolveStepCoordinate(beginIdx, routePoints, maneuver)

            // Headings come from begin_heading/end_heading when present, otherwise
            // bearing_before/bearing_after, otherwise 0.0.
            val bearingBefore = extractBearingBefore(maneuver)
            val bearingAfter = extractBearingAfter(maneuver)

            val valhallaType = maneuver.optInt("type", -1)
            // The numeric type is mapped to a step type name first; the missing-type default of -1
            // maps to "turn".
            val stepType = normalizeStepType(mapValhallaTypeToManeuver(valhallaType))
            // Modifier precedence is explicit modifier field, then the type-based hint, then
            // bearing difference; the result is then checked against the instruction text.
            val modifier = alignModifierWithInstruction(
                instruction = instruction,
                maneuverType = stepType,
                currentModifier = resolveValhallaModifier(
                    maneuver = maneuver,
                    valhallaType = valhallaType,
                    bearingBefore = bearingBefore,
                    bearingAfter = bearingAfter,
                ),
            )

            // displayInstruction holds the verbal pre-transition text and bearing reuses the
            // before-heading. The maneuver's own voice list stays empty; the step-level list
            // carries the default announcement.
            val stepManeuver = StepManeuver.builder()
                .coordinate(coordinate)
                .instruction(instruction)
                .displayInstruction(verbal)
                .bearingBefore(bearingBefore)
                .bearingAfter(bearingAfter)
                .bearing(bearingBefore)
                .type(stepType)
                .modifier(modifier)
                .voiceInstructions(emptyList<VoiceInstructions>())
                .muted(false)
                .build()

            // Kilometres to metres, so a length of 0.35 gives 350.0 m.
            val distanceMeters = maneuver.optDouble("length", 0.0) * 1000.0
            val durationSeconds = maneuver.optDouble("time", 0.0)
            // An empty BambooNav geometry makes the helper slice the leg shape between
            // begin_shape_index and end_shape_index first.
            val safeGeometry = buildReplaySafeStepGeometry(
                bambooStepGeometry = "",
                maneuver = maneuver,
                routePoints = routePoints,
                sourceTag = "valhalla leg=$legIndex step=$i",
            )

            val bannerText = BannerText.builder()
                .text(instruction)
                .instruction(instruction)
                .components(
                    listOf(
                        BannerComponents.builder()
                            .type("text")
                            .text(instruction)
                            .build(),
                    ),
                )
                .type(stepType)
                .modifier(modifier)
                .degrees(null)
                .drivingSide(resolveDrivingSide(maneuver.optString("drive_side", "")))
                .build()

            // Announcement point is 20% of the step length with a 1 m floor and no upper cap: 350
            // m gives 70 m, and 2 m gives 1.0 m. The banner instruction reuses the same distance.
            val defaultVoiceDistance = max(1.0, distanceMeters * 0.2)
            val defaultVoice = VoiceInstructions.builder()
                .distanceAlongGeometry(defaultVoiceDistance)
                .announcement(instruction)
                .ssmlAnnouncement(null)
                .unit("metric")
                .build()

            // bearingAfter.toInt() truncates toward zero, so 89.9 becomes 89.
            val stepIntersection = StepIntersection.builder()
                .rawLocation(coordinate)
                .bearings(listOf(bearingAfter.toInt()))
                .entry(listOf(true))
                .`in`(0)
                .out(0)
                .classes(emptyList())
                .lanes(emptyList())
                .build()

            // The step name is the first entry of street_names, or empty when that array is
            // missing.
            steps.add(
                LegStep.builder()
                    .rawDistance(Distance().also { it.value = distanceMeters })
                    .rawDuration(Duration().also { it.value = durationSeconds })
                    .geometry(safeGeometry)
                    .name(maneuver.optJSONArray("street_names")?.optString(0, "") ?: "")
                    .ref(null)
                    .roadShield(null)
                    .mode("driving")
                    .drivingSide(resolveDrivingSide(maneuver.optString("drive_side", "")))
                    .maneuver(stepManeuver)
                    .intersections(listOf(stepIntersection))
                    .voiceInstructions(listOf(defaultVoice))
                    .bannerInstructions(
                        listOf(
                            BannerInstructions.builder()
                                .distanceAlongGeometry(defaultVoice.distanceAlongGeometry() ?: 0.0)
                                .primary(bannerText)
                                .secondary(null)
                                .sub(null)
                                .view(null)
                                .build(),
                        ),
                    )
                    .build(),
            )
        }

        return steps
    }

    private fun normalizeStepType(rawType: String): String {
        val t = rawType.trim().lowercase()
        return when (t) {
            "exit rotary", "roundabout turn", "rotary", "roundabout",
            "turn", "notification", "exit roundabout", "end of road",
            "new name", "arrive", "on ramp", "depart", "off ramp",
            "continue", "fork", "merge",
            -> t
            else -> "turn"
        }
    }

    private fun mapValhallaTypeToManeuver(type: Int): String = when (type) {
        26 -> "roundabout"
        27 -> "exit roundabout"
        1, 2, 3 -> "depart"
        4, 5, 6 -> "arrive"
        else -> "turn"
    }

    private fun resolveValhallaModifier(
        maneuver: JSONObject,
        valhallaType: Int,
        bearingBefore: Double,
        bearingAfter: Double,
    ): String {
        // Prefer explicit Valhalla modifier, then infer from maneuver type, then geometry bearings.
        val explicit = maneuver.optString("modifier", "").trim()
        // Normalizing maps values such as "hard left" to "sharp left" and turns unrecognized text
        // into "straight".
        if (explicit.isNotBlank()) return normalizeModifier(explicit)

        inferModifierFromValhallaType(valhallaType)?.let { return it }

        // Clockwise heading change folded into 0..360. Before 350 and after 80 gives 90, which is
        // "right"; before 10 and after 300 gives 290, which is "left". The bands mirror each
        // other, with 170..190 treated as a U-turn.
        val delta = ((bearingAfter - bearingBefore + 360.0) % 360.0)
        return when {
            delta <= 20.0 || delta >= 340.0 -> "straight"
            delta < 45.0 -> "slight right"
            delta < 135.0 -> "right"
            delta < 170.0 -> "sharp right"
            delta <= 190.0 -> "uturn"
            delta < 225.0 -> "sharp left"
            delta < 315.0 -> "left"
            else -> "slight left"
        }
    }

    /**
     * Only directional types are corrected; other types such as roundabout or depart just get
     * their modifier normalized. For current "left" with "Turn right onto Main St" the result is
     * "right"; for "straight" with "Keep left" it is "slight left".
     */
    private fun alignModifierWithInstruction(
        instruction: String,
        maneuverType: String,
        currentModifier: String,
    ): String {
        if (!isDirectionalManeuverType(maneuverType)) {
            return normalizeModifier(currentModifier)
        }
        val normalizedCurrent = normalizeModifier(currentModifier)
        // When the text gives no directional clue, the normalized server value is kept.
        val instructionModifier = inferModifierFromInstruction(instruction) ?: return normalizedCurrent
        // Keep same turn family; fix obvious left/right mismatches from server metadata.
        if (normalizedCurrent.contains("left") && instructionModifier.contains("right") ||
            normalizedCurrent.contains("right") && instructionModifier.contains("left")
        ) {
            return instructionModifier
        }
        // Keep non-straight for explicit turn phrases while server said generic continue.
        if (normalizedCurrent == "straight") {
            return instructionModifier
        }
        return normalizedCurrent
    }

    /**
     * Includes arrive but not depart or any roundabout/rotary type.
     */
    private fun isDirectionalManeuverType(type: String): Boolean = when (type) {
        "turn", "new name", "continue", "fork", "merge", "off ramp", "on ramp",
        "arrive",
        -> true
        else -> false
    }

    /**
     * Reads only the first clause, so a later "then turn right" cannot override the current
     * maneuver. Commas become periods first: "Turn left, then turn right" splits on ". then" to
     * "turn left" and yields "left". Checks run in order, so "turn sharp left" matches "sharp
     * left" before "turn left", and "Continue, then turn left" yields "straight".
     */
    private fun inferModifierFromInstruction(instruction: String): String? {
        if (instruction.isBlank()) return null
        val raw = instruction.lowercase()
            .replace(",", ".")
        val firstSegment = raw.split(". then", " then ", " and then ").firstOrNull()?.trim() ?: return null
        return when {
            "u-turn" in firstSegment || "uturn" in firstSegment -> "uturn"
            "sharp left" in firstSegment || "hard left" in firstSegment -> "sharp left"
            "sharp right" in firstSegment || "hard right" in firstSegment -> "sharp right"
            "slight left" in firstSegment || "keep left" in firstSegment || "bear left" in firstSegment -> "slight left"
            "slight right" in firstSegment || "keep right" in firstSegment || "bear right" in firstSegment -> "slight right"
            "on the left" in firstSegment || "on your left" in firstSegment -> "left"
            "on the right" in firstSegment || "on your right" in firstSegment -> "right"
            "turn left" in firstSegment || " left onto" in firstSegment -> "left"
            "turn right" in firstSegment || " right onto" in firstSegment -> "right"
            "continue" in firstSegment || "straight" in firstSegment -> "straight"
            else -> null
        }
    }

    /**
     * Codes without an entry return null so the caller falls through to bearing-based inference.
     */
    private fun inferModifierFromValhallaType(type: Int): String? = when (type) {
        // Sharp / slight turn hints from Valhalla maneuver type.
        14 -> "sharp left"
        11 -> "sharp right"
        16 -> "slight left"
        9 -> "slight right"
        18 -> "right"
        19 -> "left"
        15 -> "left"
        10 -> "right"
        12, 13 -> "uturn"
        3 -> "left"
        2 -> "right"
        8, 17, 22, 25 -> "straight"
        20 -> "right"
        21 -> "left"
        23 -> "right"
        24 -> "left"
        else -> null
    }

    /**
     * Anything not listed, including an empty string, becomes "straight"; both U-turn directions
     * collapse to "uturn".
     */
    private fun normalizeModifier(raw: String): String = when (raw.trim().lowercase()) {
        "slight right" -> "slight right"
        "slight left" -> "slight left"
        "hard right", "sharp right" -> "sharp right"
        "hard left", "sharp left" -> "sharp left"
        "uturn left", "uturn right", "u-turn", "uturn" -> "uturn"
        "left" -> "left"
        "right" -> "right"
        else -> "straight"
    }

    /**
     * Precedence is the step's own value, then the cached driving side, then "right"; only exact
     * "left" or "right" after trimming and lower-casing is accepted.
     */
    private fun resolveDrivingSide(rawDrivingSide: String?): String {
        val normalized = rawDrivingSide?.trim()?.lowercase().orEmpty()
        if (normalized == "left" || normalized == "right") return normalized
        val cached = DrivingSideUtils.getCachedDrivingSide()?.trim()?.lowercase()
        return if (cached == "left" || cached == "right") cached else "right"
    }

    /**
     * has() makes begin_heading win whenever the key exists; if its value is not numeric,
     * optDouble falls back to bearing_before.
     */
    private fun extractBearingBefore(maneuver: JSONObject): Double {
        if (maneuver.has("begin_heading")) {
            return maneuver.optDouble(
                "begin_heading",
                maneuver.optDouble("bearing_before", 0.0),
            )
        }
        return maneuver.optDouble("bearing_before", 0.0)
    }

    private fun extractBearingAfter(maneuver: JSONObject): Double {
        if (maneuver.has("end_heading")) {
            return maneuver.optDouble(
                "end_heading",
                maneuver.optDouble("bearing_after", 0.0),
            )
        }
        return maneuver.optDouble("bearing_after", 0.0)
    }

    /**
     * Returns a description of the first problem, or null when the sequence is continuous. A step
     * fails with fewer than two plausible points or any internal hop over 2000 m, and consecutive
     * steps fail when the previous end and the next start are more than 80 m apart.
     */
    private fun findStepSequenceIssue(steps: List<LegStep>): String? {
        var previousLast: LatLng? = null
        for ((index, step) in steps.withIndex()) {
            // Points are filtered for plausibility first, so a step whose points are all
            // implausible counts as having zero points.
            val points = decodeStepGeometry(step.geometry())
            if (points.size < 2) {
                return "step[$index] pointCount=${points.size}"
            }
            for (i in 1 until points.size) {
                val hop = haversineDistanceMeters(points[i - 1], points[i])
                if (hop > MAX_BAMBOO_STEP_INTERNAL_HOP_METERS) {
                    return "step[$index] hopTooLarge hop=${"%.2f".format(hop)}"
                }
            }
            previousLast?.let { last ->
                val gap = haversineDistanceMeters(last, points.first())
                if (gap > MAX_BAMBOO_STEP_BOUNDARY_GAP_METERS) {
                    return "stepBoundary[$index] gap=${"%.2f".format(gap)}"
                }
            }
            // Only the last point carries forward, so the first step never gets a boundary check.
            previousLast = points.last()
        }
        return null
    }

    /**
     * Blank or undecodable geometry gives an empty list, which findStepSequenceIssue reports as
     * pointCount=0.
     */
    private fun decodeStepGeometry(geometry: String?): List<LatLng> {
        if (geometry.isNullOrBlank()) return emptyList()
        val decoded = runCatching {
            GuidanceSessionManager.decodePolyline(geometry.trim())
        }.getOrDefault(emptyList())
        return LatLngValidation.filterPlausible(decoded)
    }

    /**
     * Great-circle distance on a sphere of radius 6,371,000 m using the haversine formula; one
     * degree of latitude comes out near 111,195 m.
     */
    private fun haversineDistanceMeters(a: LatLng, b: LatLng): Double {
        val earthRadiusMeters = 6_371_000.0
        val dLat = (b.lat - a.lat).toRadians()
        val dLon = (b.lng - a.lng).toRadians()
        val lat1 = a.lat.toRadians()
        val lat2 = b.lat.toRadians()
        val v = sin(dLat / 2.0) * sin(dLat / 2.0) +
            cos(lat1) * cos(lat2) * sin(dLon / 2.0) * sin(dLon / 2.0)
        val c = 2.0 * asin(kotlin.math.sqrt(v))
        return earthRadiusMeters * c
    }

    private fun Double.toRadians(): Double = Math.toRadians(this)

    private fun buildReplaySafeStepGeometry(
        bambooStepGeometry: String,
        maneuver: JSONObject,
        routePoints: List<LatLng>,
    ): String {
        return buildReplaySafeStepGeometry(
            bambooStepGeometry = bambooStepGeometry,
            maneuver = maneuver,
            routePoints = routePoints,
            sourceTag = "legacy",
        )
    }

    /**
     * Returns an encoded polyline with at least two distinct points. Sources are tried in order:
     * the given step polyline, the leg shape slice for the maneuver, then the maneuver's
     * coordinate object. Throws IllegalArgumentException when none yields a plausible point.
     */
    private fun buildReplaySafeStepGeometry(
        bambooStepGeometry: String,
        maneuver: JSONObject,
        routePoints: List<LatLng>,
        sourceTag: String,
    ): String {
        val trimmedStep = bambooStepGeometry.trim()
        if (trimmedStep.isNotBlank()) {
            val decoded = runCatching { GuidanceSessionManager.decodePolyline(trimmedStep) }.getOrDefault(emptyList())
            // A step polyline that already spans distance is returned as given, without
            // re-encoding.
            if (decoded.size >= 2 && hasNonZeroSpan(decoded)) {
                return trimmedStep
            }
            // A degenerate polyline (one point, or all points equal) is re-encoded with a nudged
            // second point. ensureNonZeroStepLine throws if no decoded point is plausible, so such
            // a polyline never reaches the shape slice.
            if (decoded.size >= 1) {
                return encodePolyline6(ensureNonZeroStepLine(decoded))
            }
        }

        // Slice points are filtered before the span check, so implausible shape points cannot
        // count toward the two required points.
        val segmentPoints = LatLngValidation.filterPlausible(sliceStepSegment(routePoints, maneuver))
        if (segmentPoints.size >= 2 && hasNonZeroSpan(segmentPoints)) {
            return encodePolyline6(segmentPoints)
        }
        if (segmentPoints.size >= 1) {
            return encodePolyline6(ensureNonZeroStepLine(segmentPoints))
        }

        val coordJson = maneuver.optJSONObject("coordinate")
        // optDouble without a default yields NaN for a missing field, so lat and lng are null only
        // when the coordinate object itself is missing; NaN is left to isPlausible.
        val lat = coordJson?.optDouble("latitude")
        val lng = coordJson?.optDouble("longitude")
        if (lat != null && lng != null && LatLngValidation.isPlausible(lat, lng)) {
            return encodePolyline6(ensureNonZeroStepLine(listOf(LatLng(lat, lng))))
        }

        throw IllegalArgumentException("Step geometry has no plausible coordinates")
    }

    /**
     * True once any point differs from the first by more than 1e-7 degrees in latitude or
     * longitude; fewer than two points never count as a span.
     */
    private fun hasNonZeroSpan(points: List<LatLng>): Boolean {
        if (points.size < 2) return false
        val first = points.first()
        return points.drop(1).any { p ->
            abs(p.lat - first.lat) > 1e-7 || abs(p.lng - first.lng) > 1e-7
        }
    }

    /**
     * Returns the plausible points unchanged when they already span distance. Otherwise it keeps
     * only the first point and adds a copy shifted by 1e-5 degrees of latitude (about 1.1 m), so
     * (48.0, 11.0) becomes (48.0, 11.0) then (48.00001, 11.0).
     */
    private fun ensureNonZeroStepLine(points: List<LatLng>): List<LatLng> {
        val filtered = LatLngValidation.filterPlausible(points)
        if (filtered.size >= 2 && hasNonZeroSpan(filtered)) return filtered
        val p0 = filtered.firstOrNull() ?: throw IllegalArgumentException(
            "Step geometry has no plausible coordinates",
        )
        // Near the north pole the shift goes south instead, keeping latitude within range.
        val nudgedLat = when {
            p0.lat >= 89.99999 -> p0.lat - 1e-5
            p0.lat <= -89.99999 -> p0.lat + 1e-5
            else -> p0.lat + 1e-5
        }
        return listOf(p0, LatLng(nudgedLat, p0.lng))
    }

    /**
     * Prefers the leg shape point at begin_shape_index, then the maneuver's own coordinate object,
     * and throws if neither is plausible. The index is clamped again, so any value can be passed.
     */
    private fun resolveStepCoordinate(
        beginIdx: Int,
        routePoints: List<LatLng>,
        maneuver: JSONObject,
    ): Coordinate {
        val fromShape = routePoints.getOrNull(
            beginIdx.coerceIn(0, max(0, routePoints.size - 1)),
        )
        if (fromShape != null && LatLngValidation.isPlausible(fromShape.lat, fromShape.lng)) {
            return Coordinate.builder()
                .latitude(fromShape.lat)
                .longitude(fromShape.lng)
                .name("")
                .build()
        }

        val coordJson = maneuver.optJSONObject("coordinate")
        if (coordJson != null) {
            // Missing fields read as NaN and are left to isPlausible to reject.
            val lat = coordJson.optDouble("latitude")
            val lng = coordJson.optDouble("longitude")
            if (LatLngValidation.isPlausible(lat, lng)) {
                return Coordinate.builder()
                    .latitude(lat)
                    .longitude(lng)
                    .name("")
                    .build()
            }
        }
        throw IllegalArgumentException("Step coordinate has no plausible coordinates")
    }

    /**
     * Returns the inclusive range of shape points between the two indices, clamped to the list and
     * in shape order. Missing indices both default to 0 and give just the first point. The result
     * is a subList view of routePoints.
     */
    private fun sliceStepSegment(routePoints: List<LatLng>, maneuver: JSONObject): List<LatLng> {
        if (routePoints.isEmpty()) return emptyList()
        val begin = maneuver.optInt("begin_shape_index", 0)
        val end = maneuver.optInt("end_shape_index", 0)
        val maxIdx = max(0, routePoints.size - 1)
        val startIndex = begin.coerceIn(0, maxIdx)
        val endIndex = end.coerceIn(0, maxIdx)
        // With 4 points, begin 5 and end 2 clamp to 3 and 2, so the else branch returns points
        // 2..3.
        return if (endIndex >= startIndex) {
            routePoints.subList(startIndex, endIndex + 1)
        } else {
            routePoints.subList(endIndex, startIndex + 1)
        }
    }

    /**
     * Encoded polyline format at 1e6 precision. Each coordinate is rounded to millionths of a
     * degree, so 48.0 becomes 48000000. It is then written as latitude and longitude deltas from
     * the previous point, with the first point measured from (0, 0).
     */
    private fun encodePolyline6(coords: List<LatLng>): String {
        val out = StringBuilder(coords.size * 8)
        var prevLat = 0
        var prevLng = 0
        coords.forEach { c ->
            val lat = kotlin.math.round(c.lat * 1e6).toInt()
            val lng = kotlin.math.round(c.lng * 1e6).toInt()
            out.append(encodeSigned(lat - prevLat))
            out.append(encodeSigned(lng - prevLng))
            prevLat = lat
            prevLng = lng
        }
        return out.toString()
    }

    /**
     * Doubles the value and inverts it when negative, so the sign lands in the lowest bit: 1
     * becomes 2 and -1 becomes 1.
     */
    private fun encodeSigned(v: Int): String {
        var x = v shl 1
        if (v < 0) x = x.inv()
        return encodeUnsigned(x)
    }

    /**
     * Emits 5-bit chunks lowest first, sets 0x20 on every chunk but the last, and adds 63 to make
     * printable characters. 2 encodes as "A". 40 encodes as chunk 8 with the continuation bit,
     * giving "g" (103), followed by 1, giving "@" (64).
     */
    private fun encodeUnsigned(v0: Int): String {
        var v = v0
        val out = StringBuilder()
        while (v >= 0x20) {
            out.append(((0x20 or (v and 0x1F)) + 63).toChar())
            v = v shr 5
        }
        out.append((v + 63).toChar())
        return out.toString()
    }

    private fun parseIntersectionLanes(lanes: JSONArray): List<IntersectionLanes> = emptyList()

    /**
     * Primary conversion entry from Valhalla route JSON.
     *
     * [bambooNavJson] is optional; when null or invalid, only Valhalla leg/maneuver tags populate
     * legs.
     */
    fun buildDirectionsRoute(valhallaRouteJson: String): DirectionsRoute {
        return buildDirectionsRoute(valhallaRouteJson, null)
    }

    /**
     * Malformed valhallaRouteJson throws from the JSONObject constructor. A blank trip shape, or
     * fewer than two plausible decoded points, throws IllegalArgumentException before any leg is
     * built. Distance and duration come from the trip summary, with kilometres converted to
     * metres, and weight reuses the duration. Road info is parsed separately from the same raw
     * string.
     */
    fun buildDirectionsRoute(valhallaRouteJson: String, bambooNavJson: String?): DirectionsRoute {
        val root = JSONObject(valhallaRouteJson)
        val trip = root.optJSONObject("trip") ?: JSONObject()
        val legs = trip.optJSONArray("legs") ?: JSONArray()
        val geometry = ValhallaTripShape.resolveShape(trip)
        if (geometry.isBlank()) {
            throw IllegalArgumentException("Valhalla route JSON missing trip/legs shape")
        }
        // The decoded points serve only as this sanity check; the route geometry is the resolved
        // shape string itself.
        val geometryPoints = ValhallaTripShape.decodeRoutePoints(trip)
        if (geometryPoints.size < 2) {
            throw IllegalArgumentException("Valhalla route shape has no plausible coordinates")
        }
        val options = buildRouteOptions(trip)

        val summary = trip.optJSONObject("summary") ?: JSONObject()
        val distanceMeters = summary.optDouble("length", 0.0) * 1000.0
        val durationSeconds = summary.optDouble("time", 0.0)
        val routeLegs = buildRouteLegs(legs, bambooNavJson)
        val roadInfo = ValhallaRoadInfoParser.parseFromValhallaRouteJson(valhallaRouteJson)

        return DirectionsRoute.builder()
            .geometry(geometry)
            .distance(distanceMeters)
            .duration(durationSeconds)
            .weight(durationSeconds)
            .weightName("routability")
            .legs(routeLegs)
            .routeOptions(options)
            .roadInfo(roadInfo)
            .build()
    }
}
