/*
 * Turns a reroute response JSON string into a ParsedRerouteResponse. unwrapRerouteResponse first
 * finds the payload, either at the top level or nested under "response", and isValidReroutePayload
 * decides whether a candidate qualifies. parse then reads rejoin_meta, enforces the key rule for
 * each selection mode, builds RejoinMeta with its optional proofs, and hands the prefix leg to
 * BambooPrefixLegParser. A missing payload yields null, but malformed fields found after that gate
 * throw, such as an unknown selection_mode or a required key that get* cannot read.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.RouteRequestParams
import org.json.JSONObject

internal object RerouteResponseBoundaryParser {

    fun parse(rerouteJson: String, requestParams: RouteRequestParams?): ParsedRerouteResponse? {
        // Null comes back only when neither the root nor its "response" passes validation; text
        // that is not JSON at all makes the JSONObject constructor throw instead.
        val root = unwrapRerouteResponse(rerouteJson) ?: return null

        val rejoin = root.getJSONObject("rejoin_meta")
        // Passthrough indices are looked up in rejoin_meta first and then at the root; when both
        // are absent the list stays empty.
        val passthroughArray = rejoin.optJSONArray("passthrough_leg_indices")
            ?: root.optJSONArray("passthrough_leg_indices")
        val passthrough = mutableListOf<Int>()
        if (passthroughArray != null) {
            for (i in 0 until passthroughArray.length()) {
                passthrough.add(passthroughArray.getInt(i))
            }
        }

        // The gate only checked that selection_mode is present, so an unrecognised value first
        // fails here, inside fromWire.
        val mode = RerouteSelectionMode.fromWire(rejoin.getString("selection_mode"))
        val legEndFallback = mode == RerouteSelectionMode.LEG_END_FALLBACK
        val hasKeys = rejoin.has("k_C") && rejoin.has("k_F") && rejoin.has("k_D")
        // leg_end_fallback must carry none of k_C, k_F and k_D, while every other mode must carry
        // all three; for example, "anchor" with only k_C and k_F throws, and a fallback that
        // carries just k_D throws too.
        val validKeys = if (legEndFallback) !rejoin.has("k_C") && !rejoin.has("k_F") && !rejoin.has("k_D") else hasKeys
        if (!validKeys) {
            throw IllegalArgumentException(if (legEndFallback) "leg_end_fallback must omit k_C/k_F/k_D" else "rejoin response missing k_C/k_F/k_D")
        }

        // Absent keys become -1, which is always the case in fallback mode, and hasRejoinIndices
        // records whether they came over the wire. An unknown maneuver_risk becomes null rather
        // than throwing, d_contract_version defaults to 1, and absent or negative counts become
        // null.
        val rejoinMeta = RejoinMeta(
            activeLegIndex = rejoin.getInt("active_leg_index"),
            kC = rejoin.optInt("k_C", -1),
            kF = rejoin.optInt("k_F", -1),
            kD = rejoin.optInt("k_D", -1),
            hasRejoinIndices = hasKeys,
            selectionMode = mode,
            passthroughLegIndices = passthrough,
            maneuverRisk = rejoin.optString("maneuver_risk").takeIf { it.isNotBlank() }
                ?.let { value -> runCatching { ManeuverRisk.valueOf(value.uppercase()) }.getOrNull() },
            approachProof = rejoin.optJSONObject("approach_proof")?.let(::parseApproachProof),
            dContractVersion = rejoin.optInt("d_contract_version", 1),
            dSelectionKind = rejoin.optString("d_selection_kind").takeIf { it.isNotBlank() }
                ?.let { DSelectionKind.fromWire(it) },
            dIdentity = rejoin.optString("d_identity").takeIf { it.isNotBlank() },
            corridorContinuityProof = rejoin.optJSONObject("corridor_continuity_proof")
                ?.let(::parseCorridorContinuityProof),
            cAttemptCount = rejoin.optInt("c_attempt_count", -1).takeIf { it >= 0 },
            bambooInvocationCount = rejoin.optInt("bamboo_invocation_count", -1).takeIf { it >= 0 },
            legEndFallbackTrigger = rejoin.optString("leg_end_fallback_trigger").takeIf { it.isNotBlank() }
        )

        val prefixLegJson = root.getJSONObject("reroute_prefix_leg")
        // The request params are passed through unchanged to the prefix-leg parser.
        val prefixLeg = BambooPrefixLegParser.parseRouteLeg(prefixLegJson, requestParams)

        // The gate already required contract version 1 and a non-blank fingerprint, so these
        // getters read values it has accepted.
        return ParsedRerouteResponse(
            prefixLeg = prefixLeg,
            meta = rejoinMeta,
            guidanceConfigFingerprint = root.getString("guidance_config_fingerprint"),
            rerouteContractVersion = root.getInt("reroute_contract_version")
        )
    }

    /**
     * Every field is required, so one missing key throws JSONException and the whole parse fails;
     * the coordinates are read from nested objects holding "lat" and "lon".
     */
    private fun parseApproachProof(json: JSONObject): ApproachProof = ApproachProof(
        proofSource = json.getString("proof_source"),
        prefixStepStartIndex = json.getInt("prefix_step_start_index"),
        prefixStepEndIndex = json.getInt("prefix_step_end_index"),
        baseStepStartIndex = json.getInt("base_step_start_index"),
        baseStepEndIndex = json.getInt("base_step_end_index"),
        matchedFullStepCount = json.getInt("matched_full_step_count"),
        fullStepMatch = json.getBoolean("full_step_match"),
        branchFree = json.getBoolean("branch_free"),
        matchedFromAlongM = json.getDouble("matched_from_along_m"),
        matchedToAlongM = json.getDouble("matched_to_along_m"),
        incomingHeadingDeltaDeg = json.getDouble("incoming_heading_delta_deg"),
        maxLateralDeviationM = json.getDouble("max_lateral_deviation_m"),
        lengthRatio = json.getDouble("length_ratio"),
        edgeSequenceMatch = json.getBoolean("edge_sequence_match"),
        prefixTerminalCoordinate = json.getJSONObject("prefix_terminal_coordinate").let {
            LatLon(it.getDouble("lat"), it.getDouble("lon"))
        },
        baseDCoordinate = json.getJSONObject("base_d_coordinate").let {
            LatLon(it.getDouble("lat"), it.getDouble("lon"))
        }
    )

    /**
     * This reads the same way as the approach proof, except that edge_sequence_match is optional
     * and defaults to false, and baseFCoordinate is read from "base_f_coordinate".
     */
    private fun parseCorridorContinuityProof(json: JSONObject): CorridorContinuityProof = CorridorContinuityProof(
        proofSource = json.getString("proof_source"),
        matchedFromAlongM = json.getDouble("matched_from_along_m"),
        matchedToAlongM = json.getDouble("matched_to_along_m"),
        prefixStartCoordinate = json.getJSONObject("prefix_start_coordinate").let {
            LatLon(it.getDouble("lat"), it.getDouble("lon"))
        },
        prefixTerminalCoordinate = json.getJSONObject("prefix_terminal_coordinate").let {
            LatLon(it.getDouble("lat"), it.getDouble("lon"))
        },
        baseFCoordinate = json.getJSONObject("base_f_coordinate").let {
            LatLon(it.getDouble("lat"), it.getDouble("lon"))
        },
        baseDCoordinate = json.getJSONObject("base_d_coordinate").let {
            LatLon(it.getDouble("lat"), it.getDouble("lon"))
        },
        branchFree = json.getBoolean("branch_free"),
        monotonic = json.getBoolean("monotonic"),
        incomingHeadingDeltaDeg = json.getDouble("incoming_heading_delta_deg"),
        maxLateralDeviationM = json.getDouble("max_lateral_deviation_m"),
        lengthRatio = json.getDouble("length_ratio"),
        maxBacktrackM = json.getDouble("max_backtrack_m"),
        edgeSequenceMatch = json.optBoolean("edge_sequence_match", false)
    )

    /**
     * The root itself is tried first, then "response", which may be an object or a string holding
     * JSON. Any other type, or a candidate that fails validation, gives null, while a "response"
     * string that is not JSON throws.
     */
    fun unwrapRerouteResponse(rerouteJson: String): JSONObject? {
        val root = JSONObject(rerouteJson)
        if (isValidReroutePayload(root)) {
            return root
        }

        val response = root.opt("response")
        return when (response) {
            is JSONObject -> response.takeIf { isValidReroutePayload(it) }
            is String -> JSONObject(response).takeIf { isValidReroutePayload(it) }
            else -> null
        }
    }

    /**
     * This checks only which keys are present and the contract version, not the types or contents
     * of the other values.
     */
    private fun isValidReroutePayload(root: JSONObject): Boolean {
        val prefixLegJson = root.optJSONObject("reroute_prefix_leg") ?: return false
        if (!prefixLegJson.has("steps")) {
            return false
        }

        val contractVersion = root.optInt("reroute_contract_version", -1)
        // Only contract version 1 is accepted, and a missing version reads as -1 and is rejected.
        if (contractVersion != 1) {
            return false
        }

        if (root.optString("guidance_config_fingerprint").isNullOrBlank()) {
            return false
        }

        val rejoin = root.optJSONObject("rejoin_meta") ?: return false
        val hasActiveIndex = rejoin.has("active_leg_index")
        val hasMode = rejoin.has("selection_mode")
        if (!hasActiveIndex || !hasMode) {
            return false
        }

        val mode = rejoin.optString("selection_mode")
        // The mode is compared case-insensitively here, and any mode other than fallback falls to
        // the branch that requires all three keys.
        val fallback = mode.equals("leg_end_fallback", ignoreCase = true)
        val hasKeys = rejoin.has("k_C") && rejoin.has("k_F") && rejoin.has("k_D")
        // Fallback passes only when none of the three keys is present, and every other mode only
        // when all three are.
        return if (fallback) !hasKeys && !rejoin.has("k_C") && !rejoin.has("k_F") && !rejoin.has("k_D") else hasKeys
    }
}
