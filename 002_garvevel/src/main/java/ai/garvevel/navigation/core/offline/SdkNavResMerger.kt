/*
 * Builds a rerouted navigation response by splicing an offline replacement leg onto a base route.
 * The output holds the h3d_plus `bamboo_prefix_leg` steps, then the base active leg's steps from
 * `k_D` onward, then the base route's later legs unchanged. `merge` checks `rejoin_meta` against
 * the base route and copies every step and leg it uses by reserializing, so the caller's JSON
 * objects are not edited. It then patches maneuver coordinates and voice-cue units and recomputes
 * duration, distance and geometry bottom-up: steps, then legs, then route. `diagnostics` reads the
 * same inputs plus the merged output to report the rejoin endpoints and the largest jump between
 * consecutive geometry points, labelled by source step. `unwrapH3dResponse` finds the h3d_plus
 * object that both of them take.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.guidance.LatLng
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline (bamboo) reroute merge: builds a navigation response from bamboo_prefix_leg,
 * base route steps [k_D, end) and the passthrough legs of the base route.
 */
object SdkNavResMerger {

    /**
     * Preconditions: `h3dResponse` has `h3d_plus` true, `rejoin_meta` with `k_D` and
     * `active_leg_index`, and `bamboo_prefix_leg`; `baseRouteInline` parses to an object with
     * `routes[0].legs`. A failed `require` throws IllegalArgumentException, and a missing required
     * key throws JSONException from the getter. The result is a JSON string holding `status` and
     * exactly one route.
     */
    fun merge(
        baseRouteInline: String,
        h3dResponse: JSONObject
    ): String {
        require(h3dResponse.optBoolean("h3d_plus", false)) { "SdkNavResMerger requires h3d_plus response" }
        val rejoinMeta = h3dResponse.getJSONObject("rejoin_meta")
        val kD = rejoinMeta.getInt("k_D")
        val kF = rejoinMeta.optInt("k_F", kD)
        val activeIdx = rejoinMeta.getInt("active_leg_index")
        // An absent mode reads as the empty string, so the base tail is appended unless the mode
        // is exactly `leg_end_short_circuit`.
        val selectionMode = rejoinMeta.optString("selection_mode", "")
        val prefixLeg = h3dResponse.getJSONObject("bamboo_prefix_leg")
        // The array in `rejoin_meta` takes precedence over a top-level one. When neither exists,
        // the empty array must match an empty expected list, which only holds when the active leg
        // is the last base leg.
        val passthroughIndices = rejoinMeta.optJSONArray("passthrough_leg_indices")
            ?: h3dResponse.optJSONArray("passthrough_leg_indices")
            ?: JSONArray()

        val baseRoot = JSONObject(baseRouteInline)
        val baseRoutes = baseRoot.getJSONArray("routes")
        // Only the first route is merged; any further alternatives in the base response are
        // dropped from the output.
        val baseRoute0 = baseRoutes.getJSONObject(0)
        val baseLegs = baseRoute0.getJSONArray("legs")
        require(activeIdx in 0 until baseLegs.length()) { "active_leg_index out of range" }
        val activeLeg = baseLegs.getJSONObject(activeIdx)
        val activeSteps = activeLeg.getJSONArray("steps")
        val kC = rejoinMeta.optInt("k_C", 0)
        // `k_D` may equal the step count. For example, with 5 steps and `k_D`=5 the tail loop runs
        // from 5 until 5 and appends nothing.
        require(kD in 0..activeSteps.length()) { "k_D out of active-leg step range" }
        // `k_C` defaults to 0, so without it this check only repeats the lower bound above.
        require(kD >= kC) { "k_D must not precede k_C" }

        // Contract: passthrough covers exactly base[activeIdx + 1 ..].
        val expectedPassthrough = (activeIdx + 1 until baseLegs.length()).toList()
        // Order matters as well as content. With 4 base legs and `activeIdx`=1 the expected list
        // is [2, 3], so [3, 2] or [2] throw.
        val actualPassthrough = (0 until passthroughIndices.length()).map { passthroughIndices.getInt(it) }
        require(actualPassthrough == expectedPassthrough) {
            "passthrough_leg_indices mismatch expected=$expectedPassthrough actual=$actualPassthrough"
        }

        val mergedSteps = JSONArray()
        val prefixSteps = prefixLeg.optJSONArray("steps") ?: JSONArray()
        for (i in 0 until prefixSteps.length()) {
            // Each step is deep-copied through its string form, so later patches never touch
            // `h3dResponse`.
            val step = JSONObject(prefixSteps.getJSONObject(i).toString())
            // Only the prefix's final step, and only when later legs follow, is an intermediate
            // arrival rather than the route's end.
            if (i == prefixSteps.length() - 1 && passthroughIndices.length() > 0) {
                preserveIntermediateArrivalSemantics(step, activeSteps, activeIdx)
            }
            mergedSteps.put(step)
        }
        // With leg_end_short_circuit the active-leg tail from k_D is not appended.
        if (selectionMode != "leg_end_short_circuit") {
            // The tail resumes at base step `k_D`, so base steps before `k_D` are replaced by the
            // prefix steps.
            for (i in kD until activeSteps.length()) {
                mergedSteps.put(JSONObject(activeSteps.getJSONObject(i).toString()))
            }
        }
        // This runs after the tail is appended, so base steps with bad maneuver coordinates are
        // patched too. Only the merged copies change.
        ensureManeuverCoordinates(mergedSteps)
        sanitizeManeuverVoiceInstructions(mergedSteps)

        // Copying the prefix leg keeps its other fields; `steps` is then replaced with the merged
        // list.
        val mergedActiveLeg = JSONObject(prefixLeg.toString())
        mergedActiveLeg.put("steps", mergedSteps)
        // The leg's `duration` and `distance` become `{"value": sum}` over the merged steps,
        // replacing the prefix leg's own values.
        rollupLegMetrics(mergedActiveLeg)
        // Geometry uses fresh copies of the same prefix and tail steps, in the same order and with
        // the same tail start as the merged step list.
        val activeLegGeometrySteps = JSONArray()
        for (i in 0 until prefixSteps.length()) {
            activeLegGeometrySteps.put(JSONObject(prefixSteps.getJSONObject(i).toString()))
        }
        if (selectionMode != "leg_end_short_circuit") {
            val geometryStart = kD.coerceIn(0, activeSteps.length())
            for (i in geometryStart until activeSteps.length()) {
                activeLegGeometrySteps.put(JSONObject(activeSteps.getJSONObject(i).toString()))
            }
        }
        // If these steps give fewer than 2 points, the prefix leg's copied `geometry` is left as
        // it was.
        applyLegGeometry(mergedActiveLeg, activeLegGeometrySteps)

        val mergedLegs = JSONArray()
        mergedLegs.put(mergedActiveLeg)
        // Keep merged[i+1] aligned with base[active_leg_index + 1 + i].
        for (i in 0 until passthroughIndices.length()) {
            val legIdx = passthroughIndices.getInt(i)
            mergedLegs.put(JSONObject(baseLegs.getJSONObject(legIdx).toString()))
        }

        val mergedRoute = JSONObject(baseRoute0.toString())
        mergedRoute.put("legs", mergedLegs)
        // Route totals are summed from the steps of every leg, passthrough legs included. They are
        // stored as plain numbers, unlike the legs' `{"value": ...}` objects.
        rollupRouteMetrics(mergedRoute, mergedLegs)
        // This must run after `applyLegGeometry`, because it concatenates leg geometries;
        // passthrough legs contribute their base geometry.
        applyRouteGeometry(mergedRoute, mergedLegs)

        // Only `status` is carried over from the base root, defaulting to "Ok"; other top-level
        // base fields are not copied.
        val out = JSONObject()
            .put("status", baseRoot.optString("status", "Ok"))
            .put("routes", JSONArray().put(mergedRoute))
        return out.toString()
    }

    /**
     * Describes the rejoin endpoints of a merged response and where its largest point hop lies.
     */
    fun diagnostics(
        baseRouteInline: String,
        h3dResponse: JSONObject,
        mergedNav: String
    ): String {
        // Unlike `merge`, missing fields fall back to defaults instead of throwing. `k_F` and
        // `k_D` default to -1, which `endpoint` reports as "none".
        val rejoinMeta = h3dResponse.optJSONObject("rejoin_meta") ?: JSONObject()
        val activeIdx = rejoinMeta.optInt("active_leg_index", 0)
        val kF = rejoinMeta.optInt("k_F", -1)
        val kD = rejoinMeta.optInt("k_D", -1)
        val prefixLeg = h3dResponse.optJSONObject("bamboo_prefix_leg") ?: JSONObject()
        val baseRoot = JSONObject(baseRouteInline)
        val baseRoute0 = baseRoot.optJSONArray("routes")?.optJSONObject(0)
        val baseLeg = baseRoute0?.optJSONArray("legs")?.optJSONObject(activeIdx)
        val baseSteps = baseLeg?.optJSONArray("steps")
        // This is the last point of the last prefix step, where the replacement path ends.
        val prefixEnd = endpoint(prefixLeg.optJSONArray("steps"), last = true)
        // These are the first points of base steps `k_F` and `k_D` on the active leg, which can be
        // compared with `prefixEnd`.
        val baseKF = endpoint(baseSteps, kF, last = false)
        val baseKD = endpoint(baseSteps, kD, last = false)
        val mergedRoot = JSONObject(mergedNav)
        val mergedRoute0 = mergedRoot.optJSONArray("routes")?.optJSONObject(0)
        val mergedGeometry = mergedRoute0?.optString("geometry", "") ?: ""
        val mergedPoints = Polyline6Codec.decodePlausiblePoints(mergedGeometry)
        val prefixStepCount = prefixLeg.optJSONArray("steps")?.length() ?: 0
        // Passthrough indices are read from rejoin_meta only.
        val passthroughIndices = rejoinMeta.optJSONArray("passthrough_leg_indices")
            ?: JSONArray()
        // The trace rebuilds the point sequence step by step from the merged legs and labels each
        // point with the step it came from.
        val (fallbackPoints, geometrySources) = mergedGeometryPointTrace(
            mergedNav = mergedNav,
            prefixStepCount = prefixStepCount,
            activeLegIndex = activeIdx,
            baseTailStart = kD,
            passthroughIndices = passthroughIndices
        )
        // Labels line up with the route geometry only when the counts match. For example, 120
        // route points against 118 traced points makes it use the traced points.
        val geometryPoints = if (geometrySources.size == mergedPoints.size) mergedPoints else fallbackPoints
        val lastPrefixIdx = (prefixLeg.optJSONArray("steps")?.length() ?: 0) - 1
        // The summary always names the `k_D` tail, even in `leg_end_short_circuit` mode where no
        // tail steps were appended.
        val sourceSummary = "prefix[0..$lastPrefixIdx]+base[$kD..]"
        return "rejoin_meta=$rejoinMeta prefix_end=$prefixEnd base_kF=$baseKF " +
            "base_kD=$baseKD geometry_sources=$sourceSummary merged_points=${mergedPoints.size} " +
            maxHopDetails(geometryPoints, geometrySources)
    }

    /**
     * Returns parallel lists, one source label per point. When `routes[0]` or its `legs` is
     * missing, both lists come back empty.
     */
    private fun mergedGeometryPointTrace(
        mergedNav: String,
        prefixStepCount: Int,
        activeLegIndex: Int,
        baseTailStart: Int,
        passthroughIndices: JSONArray
    ): Pair<List<LatLng>, List<String>> {
        val attributedPoints = mutableListOf<LatLng>()
        val sources = mutableListOf<String>()
        val mergedRoot = JSONObject(mergedNav)
        val mergedRoute0 = mergedRoot.optJSONArray("routes")?.optJSONObject(0) ?: return attributedPoints to sources
        val mergedLegs = mergedRoute0.optJSONArray("legs") ?: return attributedPoints to sources
        for (legIndex in 0 until mergedLegs.length()) {
            val mergedLeg = mergedLegs.optJSONObject(legIndex) ?: continue
            val steps = mergedLeg.optJSONArray("steps")
            appendTraceSegments(
                prefixStepCount = prefixStepCount,
                activeLegIndex = activeLegIndex,
                baseTailStart = baseTailStart,
                passthroughIndices = passthroughIndices,
                attributedPoints = attributedPoints,
                sources = sources,
                steps = steps,
                legIndex = legIndex
            )
        }
        return attributedPoints to sources
    }

    /**
     * Appends one leg's step points to the shared lists. Leg 0 steps before `prefixStepCount` are
     * prefix steps, and its later steps map back to base tail indices.
     */
    private fun appendTraceSegments(
        prefixStepCount: Int,
        activeLegIndex: Int,
        baseTailStart: Int,
        passthroughIndices: JSONArray,
        attributedPoints: MutableList<LatLng>,
        sources: MutableList<String>,
        steps: JSONArray?,
        legIndex: Int
    ) {
        if (steps == null) return
        for (si in 0 until steps.length()) {
            val step = steps.optJSONObject(si) ?: continue
            val stepPoints = Polyline6Codec.decodePlausiblePoints(step.optString("geometry", ""))
            if (stepPoints.isEmpty()) continue
            val source = when {
                legIndex == 0 && si < prefixStepCount -> "prefix[$si]"
                // With `prefixStepCount`=3, `baseTailStart`=7 and `activeLegIndex`=1, merged step
                // 4 is labelled base[1][8].
                legIndex == 0 -> "base[$activeLegIndex][${baseTailStart + si - prefixStepCount}]"
                else -> {
                    // When the passthrough array is shorter than the merged legs, the base leg
                    // index is assumed to be `activeLegIndex` + `legIndex`.
                    val baseLegIdx = passthroughIndices.optInt(legIndex - 1, activeLegIndex + legIndex)
                    "base[$baseLegIdx][$si]"
                }
            }
            // A junction point shared with the previous step is dropped, as `mergeStepGeometries`
            // and `applyRouteGeometry` do, so the counts can match the route geometry.
            val segment = if (attributedPoints.isNotEmpty() &&
                attributedPoints.last() == stepPoints.first()
            ) {
                stepPoints.drop(1)
            } else {
                stepPoints
            }
            attributedPoints.addAll(segment)
            repeat(segment.size) { sources.add(source) }
        }
    }

    /**
     * A valid `index` selects that step. Otherwise `last` selects the final step and any other
     * case gives "none". `last` also chooses the step's last point over its first.
     */
    private fun endpoint(steps: JSONArray?, index: Int = -1, last: Boolean): String {
        val step = when {
            steps == null || steps.length() == 0 -> null
            index in 0 until steps.length() -> steps.optJSONObject(index)
            last -> steps.optJSONObject(steps.length() - 1)
            else -> null
        } ?: return "none"
        val points = Polyline6Codec.decodePlausiblePoints(step.optString("geometry", ""))
        val p = (if (last) points.lastOrNull() else points.firstOrNull()) ?: return "none"
        return "${p.lat},${p.lng}"
    }

    /**
     * Scans consecutive point pairs for the largest hop. The strict `>` keeps the earliest of
     * equal hops, and when no hop exceeds 0, index 1 is reported.
     */
    private fun maxHopDetails(
        points: List<LatLng>,
        sources: List<String>
    ): String {
        if (points.size < 2) return "merged_max_hop_m=unavailable"
        var maxM = 0.0
        var maxIdx = 1
        for (i in 1 until points.size) {
            val hop = Polyline6Codec.maxHopDistanceMeters(listOf(points[i - 1], points[i]))
            if (hop > maxM) {
                maxM = hop
                maxIdx = i
            }
        }
        // Source labels are shown only when there is exactly one per point; otherwise the indices
        // would point at the wrong labels.
        val sourceLabel = when {
            sources.size == points.size -> {
                " max_hop_source=${sources[maxIdx - 1]}->${sources[maxIdx]}"
            }
            else -> " max_hop_source=unavailable"
        }
        return "merged_max_hop_m=$maxM max_hop_index=$maxIdx " +
            "max_hop_from=${points[maxIdx - 1].lat},${points[maxIdx - 1].lng} " +
            "max_hop_to=${points[maxIdx].lat},${points[maxIdx].lng}" +
            sourceLabel
    }

    /**
     * Prefers `maneuver_type` and falls back to `type`, then to the empty string.
     */
    private fun maneuverType(step: JSONObject): String =
        step.optString("maneuver_type", step.optString("type", ""))

    /**
     * Accepts a plain number or a `{"value": x}` object. For example, 12.5 gives 12.5,
     * {"value":30} gives 30.0, and a string or null gives 0.0.
     */
    private fun readMetricValue(field: Any?): Double = when (field) {
        is Number -> field.toDouble()
        is JSONObject -> field.optDouble("value", 0.0)
        else -> 0.0
    }

    /**
     * Entries that are not objects are skipped, and steps without the key add 0.
     */
    private fun sumStepMetric(steps: JSONArray, key: String): Double {
        var total = 0.0
        for (i in 0 until steps.length()) {
            val step = steps.optJSONObject(i) ?: continue
            total += readMetricValue(step.opt(key))
        }
        return total
    }

    /**
     * Replaces the leg's totals with `{"value": ...}` objects built from its steps, whatever the
     * leg held before.
     */
    private fun rollupLegMetrics(leg: JSONObject) {
        val steps = leg.optJSONArray("steps") ?: JSONArray()
        leg.put("duration", JSONObject().put("value", sumStepMetric(steps, "duration")))
        leg.put("distance", JSONObject().put("value", sumStepMetric(steps, "distance")))
    }

    /**
     * Sums straight from step metrics and ignores each leg's own `duration` and `distance` fields.
     */
    private fun rollupRouteMetrics(route: JSONObject, legs: JSONArray) {
        var duration = 0.0
        var distance = 0.0
        for (i in 0 until legs.length()) {
            val leg = legs.optJSONObject(i) ?: continue
            val steps = leg.optJSONArray("steps") ?: JSONArray()
            duration += sumStepMetric(steps, "duration")
            distance += sumStepMetric(steps, "distance")
        }
        route.put("duration", duration)
        route.put("distance", distance)
    }

    /** Concatenates step geometries, dropping a step's first point when it repeats the previous last point. */
    private fun mergeStepGeometries(steps: JSONArray): String {
        val merged = mutableListOf<LatLng>()
        for (i in 0 until steps.length()) {
            val step = steps.optJSONObject(i) ?: continue
            // The value is trimmed, so whitespace-only geometry counts as missing.
            val encoded = step.optString("geometry", "").trim()
            if (encoded.isEmpty()) continue
            val pts = Polyline6Codec.decodePlausiblePoints(encoded)
            if (pts.isEmpty()) continue
            if (merged.isEmpty()) {
                merged.addAll(pts)
                continue
            }
            val previous = merged.last()
            val next = pts.first()
            // Points are compared by latitude and longitude; an exact match means the shared
            // junction point is kept only once.
            if (previous.lat == next.lat && previous.lng == next.lng) {
                merged.addAll(pts.drop(1))
            } else {
                merged.addAll(pts)
            }
        }
        // Fewer than 2 points cannot form a line, so the empty string tells `applyLegGeometry` to
        // leave the leg alone.
        return if (merged.size < 2) "" else Polyline6Codec.encode(merged)
    }

    /**
     * By default the leg's own steps are used, while `merge` passes an explicit list. The existing
     * `geometry` is overwritten only when a new one could be built.
     */
    private fun applyLegGeometry(leg: JSONObject, geometrySteps: JSONArray = leg.optJSONArray("steps") ?: JSONArray()) {
        val geometry = mergeStepGeometries(geometrySteps)
        if (geometry.isNotEmpty()) {
            leg.put("geometry", geometry)
        }
    }

    /**
     * Route geometry concat: append leg geometry[1:] when leg0.geometry[-1] == leg1.geometry[0],
     * else append the full leg geometry.
     */
    private fun applyRouteGeometry(route: JSONObject, legs: JSONArray) {
        // Legs with no decodable geometry are skipped. The junction point is dropped when a leg
        // starts where the previous one ended.
        val merged = mutableListOf<LatLng>()
        for (i in 0 until legs.length()) {
            val leg = legs.optJSONObject(i) ?: continue
            val encoded = leg.optString("geometry", "")
            val pts = Polyline6Codec.decodePlausiblePoints(encoded)
            if (pts.isEmpty()) continue
            if (merged.isEmpty()) {
                merged.addAll(pts)
                continue
            }
            if (merged.last() == pts.first()) {
                merged.addAll(pts.drop(1))
            } else {
                merged.addAll(pts)
            }
        }
        // With fewer than 2 points, the route keeps the `geometry` copied from base route 0.
        val geometry = if (merged.size < 2) "" else Polyline6Codec.encode(merged)
        if (geometry.isNotEmpty()) {
            route.put("geometry", geometry)
        }
    }

    /**
     * Only steps with a `maneuver` object are checked. An invalid coordinate is replaced only when
     * `coordinateFromStep` finds one, so otherwise it stays as it was.
     */
    private fun ensureManeuverCoordinates(steps: JSONArray) {
        for (i in 0 until steps.length()) {
            val step = steps.optJSONObject(i) ?: continue
            val maneuver = step.optJSONObject("maneuver") ?: continue
            if (!isInvalidManeuverCoordinate(maneuver)) continue
            val coordinate = coordinateFromStep(step) ?: continue
            maneuver.put("coordinate", coordinate)
            step.put("maneuver", maneuver)
            steps.put(i, step)
        }
    }

    /** A maneuver coordinate is invalid when missing, incomplete, non-finite or exactly (0, 0). */
    private fun isInvalidManeuverCoordinate(maneuver: JSONObject): Boolean {
        // A non-numeric value becomes NaN through the default and is caught by the finite check;
        // {"latitude":0,"longitude":0} also counts as invalid.
        if (!maneuver.has("coordinate")) return true
        val coord = maneuver.optJSONObject("coordinate") ?: return true
        if (!coord.has("latitude") || !coord.has("longitude")) return true
        val lat = coord.optDouble("latitude", Double.NaN)
        val lon = coord.optDouble("longitude", Double.NaN)
        if (!lat.isFinite() || !lon.isFinite()) return true
        return lat == 0.0 && lon == 0.0
    }

    /** Normalize maneuver voice cues to client-style meters in merged objects. */
    private fun sanitizeManeuverVoiceInstructions(steps: JSONArray) {
        for (i in 0 until steps.length()) {
            val step = steps.optJSONObject(i) ?: continue
            val maneuver = step.optJSONObject("maneuver") ?: continue
            val voiceList = maneuver.optJSONArray("voice_instruction") ?: continue
            val sanitized = JSONArray()
            for (vi in 0 until voiceList.length()) {
                val voice = voiceList.optJSONObject(vi) ?: continue
                val entry = JSONObject(voice.toString())
                // For example, 500 feet becomes 152.4 m, 1.2 km becomes 1200.0 m, and 0.5 mile
                // becomes 804.672 m.
                var distance = readMetricValue(entry.opt("distance_along_geometry"))
                val unit = entry.optString("unit", "").trim().lowercase()
                // Only converted distances are rewritten; metric or unknown units keep the original value.
                when (unit) {
                    "feet", "foot" -> {
                        distance *= 0.3048
                        entry.put("distance_along_geometry", distance)
                    }
                    "kilometers", "kilometres", "kilometer", "km" -> {
                        distance *= 1000.0
                        entry.put("distance_along_geometry", distance)
                    }
                    "miles", "mile", "imperial" -> {
                        distance *= 1609.344
                        entry.put("distance_along_geometry", distance)
                    }
                }
                entry.put("unit", "meters")
                // A cue without a distance, or with a non-finite converted one, gets 0.0.
                if (!entry.has("distance_along_geometry") || !distance.isFinite()) {
                    entry.put("distance_along_geometry", 0.0)
                }
                sanitized.put(entry)
            }
            maneuver.put("voice_instruction", sanitized)
            step.put("maneuver", maneuver)
            steps.put(i, step)
        }
    }

    /**
     * Uses the first point of the step's geometry, then the first intersection's `location`, and
     * returns null when neither is present. `getDouble` throws JSONException if a present value is
     * not numeric.
     */
    private fun coordinateFromStep(step: JSONObject): JSONObject? {
        val geometry = step.optString("geometry", "").trim()
        if (geometry.isNotEmpty()) {
            val decoded = Polyline6Codec.decodePlausiblePoints(geometry)
            if (decoded.isNotEmpty()) {
                return JSONObject()
                    .put("latitude", decoded.first().lat)
                    .put("longitude", decoded.first().lng)
            }
        }
        val intersections = step.optJSONArray("intersections")
        if (intersections != null && intersections.length() > 0) {
            val first = intersections.optJSONObject(0)
            val location = first?.optJSONObject("location")
            if (location != null &&
                location.has("latitude") &&
                location.has("longitude")
            ) {
                return JSONObject()
                    .put("latitude", location.getDouble("latitude"))
                    .put("longitude", location.getDouble("longitude"))
            }
        }
        return null
    }

    /**
     * When both the prefix's terminal step and the base active leg's terminal step are arrivals,
     * copies the base arrival's instruction fields onto the prefix step with the leg ordinal rebased.
     */
    private fun preserveIntermediateArrivalSemantics(
        prefixTerminalStep: JSONObject,
        baseActiveLegSteps: JSONArray,
        activeLegIndex: Int
    ) {
        // Keys the base arrival lacks are removed from the prefix maneuver, so its instruction
        // fields never mix prefix and base text.
        if (baseActiveLegSteps.length() == 0) return
        val prefixManeuver = prefixTerminalStep.optJSONObject("maneuver") ?: return
        val baseTerminalManeuver = baseActiveLegSteps
            .optJSONObject(baseActiveLegSteps.length() - 1)
            ?.optJSONObject("maneuver") ?: return
        // Both terminal maneuvers must be "arrive"; otherwise the prefix step keeps its own
        // instructions.
        if (maneuverType(prefixManeuver) != "arrive") return
        if (maneuverType(baseTerminalManeuver) != "arrive") return

        for (key in listOf("modifier", "instruction", "display_instruction", "voice_instruction")) {
            if (baseTerminalManeuver.has(key)) {
                prefixManeuver.put(
                    key,
                    rebaseIntermediateArrivalOrdinal(baseTerminalManeuver.get(key), activeLegIndex)
                )
            } else {
                prefixManeuver.remove(key)
            }
        }
    }

    /**
     * The base arrival text names the destination ordinal `activeLegIndex`+1, which becomes "1st"
     * because the merged active leg is leg 0. With index 0 the value is returned wrapped and
     * unchanged.
     */
    private fun rebaseIntermediateArrivalOrdinal(value: Any?, activeLegIndex: Int): Any {
        if (activeLegIndex <= 0) return JSONObject.wrap(value)!!
        val ordinal = activeLegIndex + 1
        val lastTwoDigits = ordinal % 100
        val lastDigit = ordinal % 10
        val baseOrdinal = when {
            // Ordinals 11 to 13 take "th", so index 10 gives "11th", while index 21 gives "22nd".
            lastTwoDigits in 11..13 -> "${ordinal}th"
            lastDigit == 1 -> "${ordinal}st"
            lastDigit == 2 -> "${ordinal}nd"
            lastDigit == 3 -> "${ordinal}rd"
            else -> "${ordinal}th"
        }
        return when (value) {
            is String -> value.replace(
                Regex("\\b${Regex.escape(baseOrdinal)}\\b"),
                "1st"
            )
            is JSONObject -> {
                val out = JSONObject()
                val keys = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    out.put(
                        key,
                        rebaseIntermediateArrivalOrdinal(value.get(key), activeLegIndex)
                    )
                }
                out
            }
            is JSONArray -> {
                val out = JSONArray()
                for (i in 0 until value.length()) {
                    out.put(rebaseIntermediateArrivalOrdinal(value.get(i), activeLegIndex))
                }
                out
            }
            else -> JSONObject.wrap(value)!!
        }
    }

    /** Returns the h3d_plus response: the root itself or its nested `response` (object or JSON string). */
    fun unwrapH3dResponse(rerouteJson: String): JSONObject? {
        // Throws JSONException if `rerouteJson` or a nested `response` string is not a JSON
        // object. A flagged root wins over any nested `response`, and a nested one without the
        // flag gives null.
        val root = JSONObject(rerouteJson)
        if (root.optBoolean("h3d_plus", false)) {
            return root
        }
        val inner = root.opt("response")
        return when (inner) {
            is JSONObject -> if (inner.optBoolean("h3d_plus", false)) inner else null
            is String -> JSONObject(inner).takeIf { it.optBoolean("h3d_plus", false) }
            else -> null
        }
    }
}
