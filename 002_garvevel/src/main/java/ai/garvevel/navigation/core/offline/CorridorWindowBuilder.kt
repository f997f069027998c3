package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.guidance.LatLng
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Corridor window builder.
 *
 * Builds a sub-route bounded to the active leg by:
 *  - forward cap at continue junction
 *  - backward trim behind the last-on-route position (skip already-traveled steps)
 *  - 512 KB cap on the window leg JSON length
 *  - guidance contract: leg_end_along_m, leg_end, baseline_leg_count,
 *    passthrough_leg_indices
 *
 * ### Drop-safe contract
 * All precondition violations, ingress cap overflows, and step-count overflows throw
 * [IllegalArgumentException] with descriptive messages.
 */
internal object CorridorWindowBuilder {

    /** 512 KB cap on the character length of the window leg JSON. */
    private const val MAX_INGRESS_BYTES = 512 * 1024

    /**
     * Maximum number of steps allowed in the corridor window.
     * Prevents pathological inputs from producing arbitrarily large sub-routes.
     */
    private const val MAX_STEPS = 256

    /**
     * Result of a corridor window build.
     *
     * @param originalRouteContext carries the corridor_window guidance field and the
     *   active-leg context.
     * @param ingressBytes character length of the window leg JSON (≤ [MAX_INGRESS_BYTES]).
     */
    data class BuildResult(
        val originalRouteContext: JSONObject,
        val ingressBytes: Int,
    )

    /**
     * Concatenates the plausible step geometries of the active leg into one polyline6,
     * dropping a step's first point when it repeats the previous step's last point.
     * Returns an empty string when fewer than two points remain.
     */
    private fun mergeActiveLegStepGeometry(steps: JSONArray): String {
        val merged = ArrayList<LatLng>()
        for (i in 0 until steps.length()) {
            val stepPoints = Polyline6Codec.decodePlausiblePoints(steps.getJSONObject(i).optString("geometry"))
            // A step whose geometry has no plausible points is skipped rather than failing the
            // whole merge.
            if (stepPoints.isEmpty()) continue
            if (merged.isEmpty()) {
                merged.addAll(stepPoints)
            } else {
                // When a step starts exactly where the previous one ended, the repeated joint
                // point is dropped so the merged line has no zero-length segment.
                merged.addAll(stepPoints.drop(if (merged.last() == stepPoints.first()) 1 else 0))
            }
        }
        /**
         * Fewer than two points cannot form a line. The empty string returned here is then
         * rejected by the geometry check in build.
         */
        return if (merged.size >= 2) Polyline6Codec.encode(merged) else ""
    }

    /**
     * Build a corridor window sub-route from [navigationResInline] JSON.
     *
     * @param navigationResInline navigation response JSON string containing `routes[0].legs`.
     * @param activeLegIndex leg index (0-based). Must be inside the routes[0].legs[].
     * @param lastOnRouteLat latitude of the last on-route position.
     * @param lastOnRouteLon longitude of the last on-route position.
     * @param windowBackwardM distance in meters to trim behind the last-on-route position (default 10 km).
     * @param windowForwardM cap for forward extension from last-on-route position (default 10 km).
     *
     * @throws IllegalArgumentException on any precondition violation:
     *   - [activeLegIndex] out of range
     *   - active leg has no steps
     *   - active leg geometry could not be decoded
     *   - corridor window step range is empty
     *   - corridor window geometry could not be encoded
     *   - leg JSON length exceeds [MAX_INGRESS_BYTES]
     *   - step count exceeds [MAX_STEPS]
     */
    fun build(
        navigationResInline: String,
        activeLegIndex: Int,
        lastOnRouteLat: Double,
        lastOnRouteLon: Double,
        windowBackwardM: Int = 10_000,
        windowForwardM: Int = 10_000,
    ): BuildResult {
        // Precondition 1: route and legs are present.
        val routes = try {
            JSONObject(navigationResInline).getJSONArray("routes")
        } catch (e: JSONException) {
            throw IllegalArgumentException("route missing", e)
        }
        val legsArray = try {
            routes.getJSONObject(0).getJSONArray("legs")
        } catch (e: JSONException) {
            throw IllegalArgumentException("route legs missing", e)
        }

        // Precondition 2: activeLegIndex is in range.
        require(activeLegIndex in 0 until legsArray.length()) {
            "activeLegIndex out of range"
        }

        val leg = legsArray.getJSONObject(activeLegIndex)
        val steps = leg.getJSONArray("steps")

        // Precondition 3: active leg has steps.
        require(steps.length() > 0) { "active leg steps empty" }

        // Use the leg geometry when it decodes to plausible points, otherwise merge the step geometries.
        val legGeometry = leg.optString("geometry")
            .takeIf { Polyline6Codec.decodesToPlausiblePoints(it) }
            ?: mergeActiveLegStepGeometry(steps)

        // Decode polyline6 to a list of LatLng points (for geodesic projection).
        val geometryPoints = Polyline6Codec.decodePlausiblePoints(legGeometry)
        // Projection and cumulative distances need at least one segment, which takes two points.
        require(geometryPoints.size >= 2) { "active leg geometry not decodable" }

        // Build the ActiveLegSliceIndex — pure cumulative-distance data.
        val si = ActiveLegSliceIndex.fromRouteJson(leg)

        // One cumulative distance per geometry point. The last entry is the shape length in
        // meters.
        val shapeAlong = ShapeAlongProjection.buildShapePrefixM(geometryPoints)
        val geOnLeg = shapeAlong.lastOrNull() ?: si.legLengthM

        // (a) Project last-on-route position onto active-leg geometry.
        val lgAlongM = ShapeAlongProjection.projectAlongM(
            geometryPoints,
            shapeAlong,
            lastOnRouteLat,
            lastOnRouteLon,
        )

        // (b) Forward delta and cap.
        val forwardDelta = windowForwardM
        // Remaining distance is measured against the step-based leg length, not the shape length,
        // and is clamped to zero when the projection lands beyond it.
        val availForward = (si.legLengthM - lgAlongM).coerceAtLeast(0.0)
        val forwardCapM = ShapeAlongProjection.forwardWindowCapM(
            si.stepPrefixM,
            si.stepEndM,
            lgAlongM,
            windowForwardM,
        ) { idx -> si.isContinueStepIndex(steps, idx) }

        // (c) Compute window start/end.
        val wStart = (lgAlongM - windowBackwardM).coerceAtLeast(0.0)
        // Example: lgAlongM 12,000 with default windows gives wStart 2,000. On a 15,000 m leg,
        // availForward is 3,000 ≤ 10,000, so wEnd is the full shape end and the continue-junction
        // cap is ignored.
        val wEnd = if (forwardDelta >= availForward) {
            geOnLeg   // uncapped end-of-leg case
        } else {
            (lgAlongM + forwardCapM).coerceAtMost(geOnLeg)
        }

        // (d) Compute K_WIN_START / K_WIN_END.
        val kWinStart = si.stepIndexForWindowStart(wStart)
        val kWinEnd = si.stepIndexForWindowEnd(wEnd)
        // A window end that resolves to an earlier step than the window start would give no steps,
        // so it is rejected.
        require(kWinEnd >= kWinStart) { "corridor window step range empty" }

        // (g) Build window steps — deep copy each step JSON.
        val windowSteps = JSONArray()
        // Both indices are inclusive. Copies keep later edits to the window from reaching the
        // parsed input steps.
        for (stepIdx in kWinStart..kWinEnd) {
            // Deep copy via string round-trip.
            windowSteps.put(JSONObject(steps.getJSONObject(stepIdx).toString()))
        }

        // (i) Encode corridor window geometry as the actual sub-polyline.
        val windowGeom = ShapeAlongProjection.encodeShapeWindow(
            geometryPoints,
            shapeAlong,
            wStart,
            wEnd,
        )
        // The window start and end may both map to one stretch too short to encode, which gives a
        // blank result.
        require(windowGeom.isNotBlank()) { "corridor window geometry encode failed" }

        // Only steps and geometry are carried into the window leg. Other fields of the source leg
        // are left out.
        val windowLeg = JSONObject()
            .put("steps", windowSteps)
            .put("geometry", windowGeom)

        // (h) Baseline leg count and indices of the legs after the active one.
        val baselineLegCount = legsArray.length()
        val passthroughLegIndices = JSONArray()
        // This stays empty when the active leg is the last leg.
        for (passIdx in (activeLegIndex + 1) until baselineLegCount) {
            passthroughLegIndices.put(passIdx)
        }

        // (j) leg_end from the last step's end_location, falling back to the last geometry point.
        val lastStep = steps.getJSONObject(steps.length() - 1)
        // The latitude/longitude keys take priority over lat/lon. 0.0 is used when neither is
        // present.
        val endLoc = lastStep.optJSONObject("end_location")
        val legEndLat = if (endLoc != null) {
            endLoc.optDouble("latitude", endLoc.optDouble("lat", 0.0))
        } else {
            0.0
        }
        val legEndLon = if (endLoc != null) {
            endLoc.optDouble("longitude", endLoc.optDouble("lon", 0.0))
        } else {
            0.0
        }
        // Fallback to geometry endpoint when end_location absent.
        val resolvedLegEndLat = if (legEndLat != 0.0 || legEndLon != 0.0) {
            legEndLat
        } else {
            // This path is taken only when both coordinates are exactly 0.0, so an end_location on
            // just the equator or the prime meridian is kept.
            geometryPoints.last().lat
        }
        val resolvedLegEndLon = if (legEndLat != 0.0 || legEndLon != 0.0) {
            legEndLon
        } else {
            geometryPoints.last().lng
        }

        // (k) corridor_window guidance field.
        val corridorWindowField = JSONObject()
            .put("window_start_m", wStart)
            .put("window_end_m", wEnd)
            .put("k_win_start", kWinStart)
            .put("k_win_end", kWinEnd)
            .put("leg", windowLeg)

        // (l) leg_end_along_m is the end of the shape prefix (or the leg length when the prefix is empty).
        val originalRouteContext = JSONObject()
            .put("active_leg_index", activeLegIndex)
            .put("baseline_leg_count", baselineLegCount)
            .put("corridor_window", corridorWindowField)
            .put("passthrough_leg_indices", passthroughLegIndices)
            .put("leg_end_along_m", geOnLeg)
            .put(
                "leg_end",
                JSONObject()
                    .put("lat", resolvedLegEndLat)
                    .put("lon", resolvedLegEndLon),
            )

        // (m) Ingress cap: measure the leg payload length (guards against pathological
        //     encoded geometry).
        val legPayload = windowLeg.toString()
        // This is the UTF-16 character count of the JSON text, not its encoded byte size.
        val ingressBytes = legPayload.length
        // Both caps run only after the window and context are fully built. An oversized window is
        // therefore built in full before it is rejected.
        require(ingressBytes <= MAX_INGRESS_BYTES) { "corridor_ingress_bytes_exceeded" }

        // Step-count cap.
        require(windowSteps.length() <= MAX_STEPS) { "corridor_window_max_steps_exceeded" }

        return BuildResult(
            originalRouteContext = originalRouteContext,
            ingressBytes = ingressBytes,
        )
    }
}
