/*
 * Turns prepared reroute state into the JSON request string sent across the boundary, built in
 * memory with org.json objects. reroutePayload is the main path. It normalises the algorithm and
 * strategy names, clamps several limits and adds the route context from originalRouteContextJson.
 * It then appends further fields chosen by the D contract version and selection mode.
 * originalRouteContextJson sends each corridor step through ingressStepJson, which scrubs
 * instruction text. legEndFallbackOnlyPayload builds a smaller request with no corridor window,
 * and estimateCorridorLegJsonLength reuses the context serializer to measure one leg.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.bamboo.BambooGuidanceConfig
import ai.garvevel.navigation.core.offline.models.RerouteRequestJsonOmit
import ai.garvevel.navigation.core.offline.models.ShapePoint
import org.json.JSONArray
import org.json.JSONObject

/** Serialises reroute requests into the boundary JSON shape. */
internal object RerouteBoundarySerializer {
    /**
     * Writes the approach proof fields in snake_case, with the D coordinate as a nested lat/lon
     * object. max_length_ratio_delta is written only when set, widened to Double, so a null ratio
     * leaves the key absent.
     */
    private fun approachProofRequirementJson(requirement: ApproachProofRequirement): JSONObject = with(requirement) {
        JSONObject()
            .put("base_step_start_index", baseStepStartIndex)
            .put("base_step_end_index", baseStepEndIndex)
            .put("min_full_step_count", minFullStepCount)
            .put("d_coordinate", JSONObject().put("lat", dCoordinate.lat).put("lon", dCoordinate.lon))
            .put("max_heading_delta_deg", maxHeadingDeltaDeg)
            .put("max_lateral_deviation_m", maxLateralDeviationM)
            .let { json -> maxLengthRatioDelta?.let { json.put("max_length_ratio_delta", it.toDouble()) } ?: json }
            .put("require_edge_sequence_match", requireEdgeSequenceMatch)
    }

    /**
     * Unlike the approach proof, every field here is written unconditionally, including the
     * reference geometry and both the F and D coordinates as nested lat/lon objects.
     */
    private fun continuityRequirementJson(requirement: CorridorContinuityProofRequirement): JSONObject = with(requirement) {
        JSONObject()
            .put("reference_start_along_m", referenceStartAlongM)
            .put("reference_end_along_m", referenceEndAlongM)
            .put("f_coordinate", JSONObject().put("lat", fCoordinate.lat).put("lon", fCoordinate.lon))
            .put("d_coordinate", JSONObject().put("lat", dCoordinate.lat).put("lon", dCoordinate.lon))
            .put("reference_geometry", referenceGeometry)
            .put("max_heading_delta_deg", maxHeadingDeltaDeg)
            .put("max_lateral_deviation_m", maxLateralDeviationM)
            .put("max_length_ratio_delta", maxLengthRatioDelta)
            .put("max_backtrack_m", maxBacktrackM)
            .put("require_edge_sequence_match", requireEdgeSequenceMatch)
    }

    /**
     * Serialises the step split point: the step index and offset, the split coordinate as a
     * lat/lon object, the tangent bearing, and the geometry, distance and duration of the part
     * after the split.
     */
    private fun splitDescriptorJson(descriptor: StepSplitDescriptor): JSONObject = with(descriptor) {
        JSONObject()
            .put("split_step_index", splitStepIndex)
            .put("split_offset_m", splitOffsetM)
            .put("split_coordinate", JSONObject().put("lat", splitCoordinate.lat).put("lon", splitCoordinate.lon))
            .put("tangent_bearing_deg", tangentBearingDeg)
            .put("suffix_geometry", suffixGeometry)
            .put("suffix_distance_m", suffixDistanceM)
            .put("suffix_duration_s", suffixDurationS)
    }

    /**
     * Only the sizes of the cross-boundary and unknown owner collections are sent, never their
     * members.
     */
    private fun tailGuidanceClosureJson(closure: TailGuidanceClosure): JSONObject = with(closure) {
        JSONObject()
            .put("closure_step_index", closureStepIndex)
            .put("is_closed", isClosed)
            .put("earliest_owner", earliestOwner)
            .put("latest_owner", latestOwner)
            .put("cross_boundary_owner_count", crossBoundaryOwners.size)
            .put("unknown_owner_count", unknownOwners.size)
    }

    /**
     * Starts from the source step's own JSON and overlays the snapshot's values, so any field the
     * snapshot does not carry keeps the source step's value.
     */
    private fun ingressStepJson(step: IngressStepSnapshot): JSONObject = with(step) {
        // A null source step and a blank JSON string both give an empty object. A non-blank string
        // that is not a JSON object makes the JSONObject constructor throw JSONException.
        val stepJson = sourceStep?.toJson()
            ?.takeIf { raw -> raw.isNotBlank() }
            ?.let { raw -> JSONObject(raw) }
            ?: JSONObject()
        // Drop instruction fields inherited from the source step.
        stepJson.remove("voiceInstructions")
        // Both camelCase and snake_case spellings are removed, so the scrub holds whichever
        // spelling the source JSON uses. Removing an absent key does nothing.
        stepJson.remove("voice_instructions")
        stepJson.remove("bannerInstructions")
        stepJson.remove("banner_instructions")
        stepJson.remove("instructions")
        // Each snapshot value replaces the source field only when it is non-null, so a null
        // distance keeps whatever the source step had. Numbers are widened to Double before
        // writing.
        distance?.let { stepJson.put("distance", it.toDouble()) }
        geometry?.let { stepJson.put("geometry", it) }
        duration?.let { stepJson.put("duration", it.toDouble()) }
        maneuver?.let { maneuverSnapshot ->
            val maneuverJson = stepJson.optJSONObject("maneuver") ?: JSONObject()
            // Match the step-level scrub above.
            maneuverJson.remove("instruction")
            maneuverJson.remove("display_instruction")
            maneuverJson.remove("voice_instruction")
            maneuverJson.remove("voiceInstructions")
            // When the source step has a maneuver, maneuverJson is that same instance, so the
            // removals above edit it in place. Type, modifier and bearings are overlaid only when
            // non-null.
            maneuverSnapshot.type?.let { type -> maneuverJson.put("type", type) }
            maneuverSnapshot.modifier?.let { modifier -> maneuverJson.put("modifier", modifier) }
            maneuverSnapshot.bearingBefore?.let { maneuverJson.put("bearing_before", it.toDouble()) }
            maneuverSnapshot.bearingAfter?.let { maneuverJson.put("bearing_after", it.toDouble()) }
            val lat = maneuverSnapshot.locationLat
            val lon = maneuverSnapshot.locationLon
            // Location is written only when both latitude and longitude are present. A snapshot
            // with just one of them keeps the source location, if there is one.
            if (lat != null && lon != null) {
                maneuverJson.put("location", JSONObject().put("lat", lat.toDouble()).put("lon", lon.toDouble()))
            }
            // An empty maneuver object is not added. A snapshot with all-null maneuver fields and
            // no source maneuver therefore yields a step without a maneuver key.
            if (maneuverJson.length() > 0) {
                stepJson.put("maneuver", maneuverJson)
            }
        }
        return stepJson
    }

    /**
     * Builds the nested context: steps go into the leg, the leg into corridor_window, and the
     * window joins the leg indices and leg end point in the returned object. Steps keep their list
     * order.
     */
    fun originalRouteContextJson(context: OriginalRouteContextSnapshot): JSONObject {
        val stepsJson = JSONArray()
        context.corridorWindow.leg.steps.forEach { step -> stepsJson.put(ingressStepJson(step)) }
        val legJson = JSONObject()
            .put("steps", stepsJson)
            .put("geometry", context.corridorWindow.leg.geometry)
        // Passthrough indices are copied as a JSON array in list order, and an empty list gives an
        // empty array.
        val passthroughJson = JSONArray()
        context.passthroughLegIndices.forEach { index -> passthroughJson.put(index) }
        val corridorWindowJson = JSONObject()
            .put("window_start_m", context.corridorWindow.windowStartM)
            .put("window_end_m", context.corridorWindow.windowEndM)
            .put("candidate_band_end_m", context.corridorWindow.candidateBandEndM)
            .put("k_win_start", context.corridorWindow.kWinStart)
            .put("k_win_end", context.corridorWindow.kWinEnd)
            .put("k_candidate_band_end", context.corridorWindow.kCandidateBandEnd)
            .put("leg", legJson)
        return JSONObject()
            .put("active_leg_index", context.activeLegIndex)
            .put("baseline_leg_count", context.baselineLegCount)
            .put("corridor_window", corridorWindowJson)
            .put("passthrough_leg_indices", passthroughJson)
            .put("leg_end_along_m", context.legEndAlongM)
            .put("leg_end", JSONObject().put("lat", context.legEnd.lat).put("lon", context.legEnd.lon))
    }

    /**
     * Measures the serialised corridor leg by wrapping it in a context whose other fields are
     * zeros and empty lists. Those fields sit outside the leg object, so they do not change the
     * count.
     */
    fun estimateCorridorLegJsonLength(corridorLeg: CorridorLegSnapshot): Int {
        val context = OriginalRouteContextSnapshot(
            activeLegIndex = 0,
            baselineLegCount = 1,
            corridorWindow = CorridorWindowSnapshot(
                windowStartM = 0.0,
                windowEndM = 0.0,
                candidateBandEndM = 0.0,
                kWinStart = 0,
                kWinEnd = 0,
                kCandidateBandEnd = 0,
                leg = corridorLeg,
            ),
            passthroughLegIndices = emptyList(),
            legEndAlongM = 0.0,
            legEnd = LatLon(0.0, 0.0),
        )
        // The result is the length of the compact toString form of the leg object alone, counted
        // in UTF-16 chars. It reflects the same step scrubbing a real payload gets.
        return originalRouteContextJson(context).getJSONObject("corridor_window").getJSONObject("leg").toString().length
    }

    /**
     * The defaults give a 3000 m backward and 5000 m forward window, and costing has no default.
     * Throws IllegalArgumentException when the prepared context lacks a requirement its contract
     * version or mode needs.
     */
    fun reroutePayload(
        currentPosition: ShapePoint,
        lastOnRoutePosition: ShapePoint,
        preparedContext: PreparedRerouteContext,
        guidanceConfig: BambooGuidanceConfig = BambooGuidanceConfig(),
        costing: String,
        costingOptions: JSONObject? = null,
        filters: JSONObject? = null,
        windowBackwardM: Int = 3000,
        windowForwardM: Int = 5000,
        maxCandidates: Int = 64,
        sampleLongSegmentStepM: Int = 200,
        sampleMidSegmentMinM: Int = 50,
        sampleMidSegmentMaxM: Int = 400,
        maxFrontExtensionM: Int = 400,
        allowDestinationFallback: Boolean = false,
        allowLegEndFallback: Boolean = true,
        allowRecoverableD: Boolean = true,
        legEndFallbackMaxDistanceM: Double = 10000.0,
        /** `"route_loop"` or `"costmatrix"`; anything else becomes `"timedistance_matrix"`. */
        rerouteAlgorithm: String = "timedistance_matrix",
        matrixLocations: Int = 5,
        candidateSelectionStrategy: String? = null,
        stopAfterFirstSuccessfulRoute: Boolean = true,
        routeAttemptLimit: Int = 3,
        deadlineRemainingMs: Long = 30_000,
    ): String {
        // Matching ignores surrounding spaces and case, so " Route_Loop " becomes "route_loop".
        // "matrix_prefilter" and any unknown name both become "timedistance_matrix".
        val normalizedAlgorithm = when (rerouteAlgorithm.trim().lowercase()) {
            "route_loop" -> "route_loop"
            "costmatrix" -> "costmatrix"
            "matrix_prefilter" -> "timedistance_matrix"
            else -> "timedistance_matrix"
        }
        // An explicit strategy is used as given. Otherwise it follows the algorithm: "costmatrix"
        // with no strategy gives "matrix_prefilter".
        val normalizedStrategy = candidateSelectionStrategy ?: if (
            normalizedAlgorithm == "route_loop"
        ) "route_loop" else "matrix_prefilter"
        // Several limits are clamped before writing. max_candidates is held to 1..256, so 0
        // becomes 1 and 500 becomes 256. matrix_locations and route_attempt_limit are held to
        // 1..128, deadline_remaining_ms to 1..30000, and active_leg_index to at least 0. Window
        // and sampling sizes are written as given.
        val requestJson = JSONObject()
            .put(
                "current_position",
                JSONObject()
                    .put("lat", currentPosition.lat)
                    .put("lon", currentPosition.lon)
                    .apply {
                        // Non-finite headings are dropped, since JSONObject.put rejects NaN and
                        // infinities with JSONException. Finite ones are folded into [0, 360).
                        // Kotlin % keeps the sign of the dividend, so -30 gives remainder -30 and
                        // then 330, while 370 gives 10.
                        currentPosition.heading?.takeIf { heading -> heading.isFinite() }?.let { heading ->
                            val remainder = heading % 360.0
                            val normalized = if (remainder < 0.0) remainder + 360.0 else remainder
                            put("heading", normalized)
                        }
                    },
            )
            .put(
                "last_on_route_position",
                JSONObject()
                    .put("lat", lastOnRoutePosition.lat)
                    .put("lon", lastOnRoutePosition.lon),
            )
            .put("costing", costing)
            .put("guidance_config", guidanceConfig.toJson())
            .apply { costingOptions?.let { put("costing_options", it) } }
            .apply { filters?.let { put("filters", it) } }
            .put("window_backward_m", windowBackwardM)
            .put("window_forward_m", windowForwardM)
            .put("max_candidates", maxCandidates.coerceIn(1, 256))
            .put("max_front_extension_m", maxFrontExtensionM)
            .put("sample_long_segment_step_m", sampleLongSegmentStepM)
            .put("sample_mid_segment_min_m", sampleMidSegmentMinM)
            .put("sample_mid_segment_max_m", sampleMidSegmentMaxM)
            .put("allow_destination_fallback", allowDestinationFallback)
            .put("allow_leg_end_fallback", allowLegEndFallback)
            .put("allow_recoverable_d", allowRecoverableD)
            .put("leg_end_fallback_max_distance_m", legEndFallbackMaxDistanceM)
            .put("reroute_algorithm", normalizedAlgorithm)
            .put("matrix_locations", matrixLocations.coerceIn(1, 128))
            .put("candidate_selection_strategy", normalizedStrategy)
            .put("stop_after_first_successful_route", stopAfterFirstSuccessfulRoute)
            .put("route_attempt_limit", routeAttemptLimit.coerceIn(1, 128))
            .put("deadline_remaining_ms", deadlineRemainingMs.coerceIn(1, 30_000))
            .put("active_leg_index", preparedContext.activeLegIndex.coerceAtLeast(0))
        // The context starts from the shared route context serializer and then gains D fields.
        // d_selection_mode is always written, whatever branch follows.
        val contextJson = originalRouteContextJson(preparedContext.routeContext)
        contextJson.put("d_selection_mode", preparedContext.dSelectionMode.wireValue)
        // Version 2 and above takes precedence over the recoverable branch. A recoverable v2
        // context therefore sends the continuity requirement and never the approach proof
        // requirement.
        if (preparedContext.dContractVersion >= 2) {
            contextJson.put("d_contract_version", preparedContext.dContractVersion)
            contextJson.put("d_selection_kind", preparedContext.dSelectionKind.wireValue)
            contextJson.put("d_search_tier", preparedContext.dSearchTier.wireValue)
            contextJson.put("d_identity", preparedContext.dIdentity)
            // d_along_m takes its value from the prepared context's windowEndM.
            contextJson.put("d_along_m", preparedContext.windowEndM)
            contextJson.put(
                "d_coordinate",
                JSONObject()
                    .put("lat", preparedContext.dCoordinate.lat)
                    .put("lon", preparedContext.dCoordinate.lon),
            )
            preparedContext.splitDescriptor?.let { split ->
                contextJson.put("split_descriptor", splitDescriptorJson(split))
            }
            // The continuity requirement is mandatory in this branch, while the split descriptor
            // and tail closure are optional and simply left out when null.
            val corridorContinuity = preparedContext.corridorContinuityRequirement
                ?: throw IllegalArgumentException("D contract v2 missing corridor continuity requirement")
            contextJson.put("corridor_continuity_requirement", continuityRequirementJson(corridorContinuity))
            preparedContext.tailGuidanceClosure?.let { closure ->
                contextJson.put("tail_guidance_closure", tailGuidanceClosureJson(closure))
            }
        } else if (preparedContext.dSelectionMode.isRecoverable) {
            // maneuver_risk is sent as the enum constant name, unlike the D fields, which use
            // wireValue.
            contextJson.put("maneuver_risk", preparedContext.maneuverRisk.name)
            val requirement = preparedContext.approachProofRequirement
                ?: throw IllegalArgumentException("recoverable D missing approach proof requirement")
            contextJson.put("approach_proof_requirement", approachProofRequirementJson(requirement))
        }
        requestJson.put("original_route_context", contextJson)
        // stripDefaults receives the finished request, including original_route_context. The outer
        // wrapper is built afterwards and is not passed to it.
        RerouteRequestJsonOmit.stripDefaults(requestJson)
        // The result is a compact JSON string of the form {"request": {...}}.
        return JSONObject().put("request", requestJson).toString()
    }

    /**
     * Builds a request marked leg_end_fallback_only with fallback trigger prepare_no_d. It carries
     * the leg end and leg indices but no corridor window, steps, guidance config or D fields.
     */
    fun legEndFallbackOnlyPayload(
        currentPosition: ShapePoint,
        lastOnRoutePosition: ShapePoint,
        fallbackContext: PreparedLegEndFallbackContext,
        costing: String,
        costingOptions: JSONObject? = null,
        filters: JSONObject? = null,
        allowLegEndFallback: Boolean,
        legEndFallbackMaxDistanceM: Double,
    ): String {
        // A disabled fallback is rejected up front with an IllegalArgumentException whose message
        // is the code "no_guidance_usable_d", so no payload is built.
        if (!allowLegEndFallback) {
            throw IllegalArgumentException("no_guidance_usable_d")
        }
        val passthroughJson = JSONArray()
        fallbackContext.passthroughLegIndices.forEach { index -> passthroughJson.put(index) }
        // d_selection_mode is fixed to "prepare_no_d". active_leg_index is written here and at
        // request level without the clamp that reroutePayload applies.
        val contextJson = JSONObject()
            .put("active_leg_index", fallbackContext.activeLegIndex)
            .put("baseline_leg_count", fallbackContext.baselineLegCount)
            .put("passthrough_leg_indices", passthroughJson)
            .put("leg_end_along_m", fallbackContext.legEndAlongM)
            .put("leg_end", JSONObject().put("lat", fallbackContext.legEnd.lat).put("lon", fallbackContext.legEnd.lon))
            .put("d_selection_mode", "prepare_no_d")
        // allow_leg_end_fallback is always true here, since the false case has already thrown.
        val requestJson = JSONObject()
            .put(
                "current_position",
                JSONObject()
                    .put("lat", currentPosition.lat)
                    .put("lon", currentPosition.lon)
                    .apply {
                        // Only non-finite headings are filtered here. The heading is not folded
                        // into [0, 360), so 370 is sent as 370.
                        currentPosition.heading?.takeIf(Double::isFinite)?.let { put("heading", it) }
                    },
            )
            .put("last_on_route_position", JSONObject().put("lat", lastOnRoutePosition.lat).put("lon", lastOnRoutePosition.lon))
            .put("costing", costing)
            .put("allow_leg_end_fallback", true)
            .put("leg_end_fallback_max_distance_m", legEndFallbackMaxDistanceM)
            .put("reroute_mode", "leg_end_fallback_only")
            .put("fallback_trigger", "prepare_no_d")
            .put("active_leg_index", fallbackContext.activeLegIndex)
            .put("original_route_context", contextJson)
        // Costing options and filters are attached only when non-null, after the context is
        // already in place.
        costingOptions?.let { requestJson.put("costing_options", it) }
        filters?.let { requestJson.put("filters", it) }
        // As in reroutePayload, defaults are stripped from the inner request before it is wrapped
        // under "request".
        RerouteRequestJsonOmit.stripDefaults(requestJson)
        return JSONObject().put("request", requestJson).toString()
    }

}
