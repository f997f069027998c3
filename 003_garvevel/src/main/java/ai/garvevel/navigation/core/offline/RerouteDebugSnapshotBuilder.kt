/*
 * Builds a JSON debug snapshot string for a reroute attempt. build() covers a native response that
 * reached the SDK merge and was either rejected there or validated after it; buildNativeFailure()
 * covers a native reroute that failed outright. Both require exactly one of a prepared context or
 * a leg-end fallback context, and both copy the request's original_route_context with its
 * remaining deadline. Both then call buildMergeDiagnostics, which fills each key from the prepared
 * context, rejoin_meta, the native snapshot or the native error details. Absent values are written
 * as NOT_RECORDED instead of being dropped, and every JSON container taken from an input is
 * deep-copied before it is stored.
 */
package ai.garvevel.navigation.core.offline

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal object RerouteDebugSnapshotBuilder {

    /**
     * Marker written in place of any diagnostic value that no source supplied, so consumers may
     * find this string where a number, boolean or object would otherwise be.
     */
    private const val NOT_RECORDED = "NOT_RECORDED"
    /**
     * Reason stored under native_snapshot.unavailable_reason when the validated response carries
     * no reroute_debug_snapshot object.
     */
    private const val NATIVE_SNAPSHOT_NOT_RECORDED = "native_snapshot_not_recorded"

    /**
     * Preconditions are checked in order: a single context, then a fallback context only with a
     * leg-end response, then a legal terminal stage and status, then an unwrappable response. Each
     * failure throws IllegalArgumentException. A missing rejoin_meta or reroute_prefix_leg makes
     * getJSONObject throw JSONException.
     */
    fun build(
        requestPayload: String,
        rerouteJson: String,
        selectionMode: RerouteSelectionMode,
        preparedContext: PreparedRerouteContext?,
        fallbackContext: PreparedLegEndFallbackContext?,
        validationStage: RerouteDebugValidationStage,
        validationStatus: RerouteDebugValidationStatus,
        mergeReject: IllegalArgumentException? = null,
    ): String {
        requireSingleContext(preparedContext, fallbackContext)
        // Only this direction is enforced. A prepared context with a LEG_END_FALLBACK response is
        // accepted and reported as leg_end_fallback.
        if (fallbackContext != null && selectionMode != RerouteSelectionMode.LEG_END_FALLBACK) {
            throw IllegalArgumentException("prepare_no_d context requires leg_end_fallback response")
        }
        // Only SDK_MERGE with REJECTED and a mergeReject, or POST_SDK_MERGE with VALIDATED and no
        // mergeReject, gets past this check. NATIVE_REROUTE is always refused, because native
        // failures are snapshotted by buildNativeFailure.
        requireTerminalResponseState(validationStage, validationStatus, mergeReject)
        // A null from the boundary parser is turned into an IllegalArgumentException, so later
        // steps always see an unwrapped response object.
        val validatedResponse = RerouteResponseBoundaryParser.unwrapRerouteResponse(rerouteJson)
            ?: throw IllegalArgumentException("validated reroute response is unavailable")
        val rawRejoinMeta = validatedResponse.getJSONObject("rejoin_meta")
        // Uses the same precedence as selectionMode(). requireNotNull cannot fail here, because
        // requireSingleContext guarantees a prepared context whenever fallbackContext is null.
        val dSelectionMode = when {
            fallbackContext != null -> "prepare_no_d"
            selectionMode == RerouteSelectionMode.LEG_END_FALLBACK -> "leg_end_fallback"
            else -> requireNotNull(preparedContext).dSelectionMode.wireValue
        }
        // For recoverable prepared modes the native rejoin_meta must agree with the SDK's mode if
        // it states one at all. An absent or blank raw value is tolerated. For example, a prepared
        // wire value of A and a raw value of B throws, naming both values.
        if (selectionMode != RerouteSelectionMode.LEG_END_FALLBACK &&
            preparedContext?.dSelectionMode?.isRecoverable == true) {
            val rawMode = rawRejoinMeta.optString("d_selection_mode").takeIf { it.isNotBlank() }
            if (rawMode != null && rawMode != preparedContext.dSelectionMode.wireValue) {
                throw IllegalArgumentException(
                    "recoverable d_selection_mode mismatch: raw=$rawMode prepared=${preparedContext.dSelectionMode.wireValue}"
                )
            }
        }
        val requestContext = extractRequestContext(requestPayload)
        // Only the copy is overwritten with the SDK-derived mode. rawRejoinMeta keeps the native
        // value, and buildMergeDiagnostics reads that original.
        val rejoinMeta = deepCopy(rawRejoinMeta).put("d_selection_mode", dSelectionMode)
        // When the response has no native snapshot, the placeholder object is also passed to
        // buildMergeDiagnostics. There its lookups find nothing, and those keys fall through to
        // later sources or NOT_RECORDED.
        val nativeSnapshot =
            validatedResponse.optJSONObject("reroute_debug_snapshot")?.let(::deepCopy)
                ?: JSONObject().put("unavailable_reason", NATIVE_SNAPSHOT_NOT_RECORDED)
        val snapshot = JSONObject()
            .put("request_context", deepCopy(requestContext))
            .put("rejoin_meta", rejoinMeta)
            .put("native_snapshot", nativeSnapshot)
            .put("reroute_prefix_leg", deepCopy(validatedResponse.getJSONObject("reroute_prefix_leg")))
            .put(
                "merge_diagnostics",
                buildMergeDiagnostics(
                    dSelectionMode = dSelectionMode,
                    selectionMode = selectionMode,
                    preparedContext = preparedContext,
                    fallbackContext = fallbackContext,
                    rawMeta = rawRejoinMeta,
                    nativeSnapshot = nativeSnapshot,
                    nativeErrorJson = null,
                    mergeReject = mergeReject,
                ),
            )
            .put("validation_stage", validationStage.wireValue)
            .put("validation_status", validationStatus.wireValue)
        // The reject token and message appear both here and inside merge_diagnostics. A null
        // exception message becomes an empty string.
        if (mergeReject != null) {
            snapshot.put("merge_reject_token", RerouteMergeRejectClassifier.token(mergeReject))
            snapshot.put("merge_reject_message", mergeReject.message.orEmpty())
        }
        return snapshot.toString()
    }

    /**
     * Records a native reroute failure with a fixed NATIVE_REROUTE stage and REJECTED status. No
     * response is parsed, so rejoin_meta and the native snapshot are absent from the diagnostics.
     */
    fun buildNativeFailure(
        requestPayload: String,
        errorCode: Int,
        errorJson: String?,
        preparedContext: PreparedRerouteContext?,
        fallbackContext: PreparedLegEndFallbackContext?,
    ): String {
        requireSingleContext(preparedContext, fallbackContext)
        // Parsing is lenient: text that is not a JSON object, such as a plain word, yields null
        // instead of throwing. The text is then kept verbatim under error_json_raw.
        val parsedErrorJson = errorJson?.takeIf { it.isNotBlank() }?.let {
            runCatching { JSONObject(it) }.getOrNull()
        }
        // The selection mode is resolved with no response mode, so it is either prepare_no_d or
        // the prepared context's wire value. The NOT_RECORDED branch of selectionMode cannot be
        // reached after requireSingleContext.
        val snapshot = JSONObject()
            .put("request_context", deepCopy(extractRequestContext(requestPayload)))
            .put(
                "native_error",
                JSONObject().put("error_code", errorCode).apply {
                    // A null or blank errorJson writes neither error_json nor error_json_raw,
                    // which leaves error_code alone in native_error.
                    if (!errorJson.isNullOrBlank()) {
                        if (parsedErrorJson != null) {
                            put("error_json", deepCopy(parsedErrorJson))
                        } else {
                            put("error_json_raw", errorJson)
                        }
                    }
                },
            )
            .put(
                "merge_diagnostics",
                buildMergeDiagnostics(
                    dSelectionMode = selectionMode(preparedContext, fallbackContext, null),
                    selectionMode = null,
                    preparedContext = preparedContext,
                    fallbackContext = fallbackContext,
                    rawMeta = null,
                    nativeSnapshot = null,
                    nativeErrorJson = parsedErrorJson,
                    mergeReject = null,
                ),
            )
            .put("validation_stage", RerouteDebugValidationStage.NATIVE_REROUTE.wireValue)
            .put("validation_status", RerouteDebugValidationStatus.REJECTED.wireValue)
        return snapshot.toString()
    }

    /**
     * Precedence is a fallback context first, then a leg-end response mode, then the prepared
     * context's own mode. NOT_RECORDED is returned only when all three are absent.
     */
    private fun selectionMode(
        preparedContext: PreparedRerouteContext?,
        fallbackContext: PreparedLegEndFallbackContext?,
        responseSelectionMode: RerouteSelectionMode?,
    ): String = when {
        fallbackContext != null -> "prepare_no_d"
        responseSelectionMode == RerouteSelectionMode.LEG_END_FALLBACK -> "leg_end_fallback"
        preparedContext != null -> preparedContext.dSelectionMode.wireValue
        else -> NOT_RECORDED
    }

    /**
     * Each key takes the first recorded value from its sources, usually in this order: response
     * rejoin_meta, native snapshot, reroute_diagnostics in the error, structured error details.
     * build() passes no error JSON, and buildNativeFailure() passes no rawMeta or native snapshot,
     * so each caller fills keys from its own side only.
     */
    private fun buildMergeDiagnostics(
        dSelectionMode: String,
        selectionMode: RerouteSelectionMode?,
        preparedContext: PreparedRerouteContext?,
        fallbackContext: PreparedLegEndFallbackContext?,
        rawMeta: JSONObject?,
        nativeSnapshot: JSONObject?,
        nativeErrorJson: JSONObject?,
        mergeReject: IllegalArgumentException?,
    ): JSONObject {
        // The guidance envelope is reported only for recoverable selection modes. Otherwise every
        // k_guidance, guidance_group, guidance_owner and d_lead key becomes NOT_RECORDED.
        val guidanceEnvelope = preparedContext
            ?.takeIf { it.dSelectionMode.isRecoverable }
            ?.guidanceEnvelope
        val structuredNativeError = structuredNativeErrorDetails(nativeErrorJson)
        // reroute_diagnostics is looked up inside the structured details first, then at the top
        // level of the native error JSON.
        val rerouteDiagnostics = structuredNativeError
            ?.optJSONObject("reroute_diagnostics")
            ?: nativeErrorJson?.optJSONObject("reroute_diagnostics")
        // leg_end_fallback is looked up inside reroute_diagnostics first, then directly in the
        // structured details.
        val legEndFallback = rerouteDiagnostics?.optJSONObject("leg_end_fallback")
            ?: structuredNativeError?.optJSONObject("leg_end_fallback")
        // The native trigger is preferred. prepare_no_d is synthesized only when a fallback
        // context exists and neither rejoin_meta nor native leg_end_fallback recorded a trigger.
        val fallbackTrigger = firstRecorded(
            rawMeta?.opt("leg_end_fallback_trigger"),
            legEndFallback?.opt("trigger"),
            "prepare_no_d".takeIf { fallbackContext != null },
        )
        // Two rejoin_meta key spellings are checked before the native reject_reason and the native
        // snapshot. For example, with fallback_internal_reason blank and fallback_reason set, the
        // latter wins.
        val fallbackInternalReason = firstRecorded(
            rawMeta?.opt("fallback_internal_reason"),
            rawMeta?.opt("fallback_reason"),
            legEndFallback?.opt("reject_reason"),
            nativeSnapshot?.opt("fallback_internal_reason"),
        )
        // k_D and native_k_D are recorded side by side rather than merged. A non-finite
        // d_lead_before_group_m becomes NOT_RECORDED, since org.json rejects NaN and infinite
        // numbers. fallback_applied is synthesized as true only for a LEG_END_FALLBACK response,
        // and never on the native-failure path, where selectionMode is null.
        val diagnostics = JSONObject()
            .put("d_selection_mode", dSelectionMode)
            .put("d_contract_version", preparedContext?.dContractVersion.recorded())
            .put(
                "d_selection_kind",
                firstRecorded(
                    preparedContext?.dSelectionKind?.wireValue,
                    rawMeta?.opt("d_selection_kind"),
                ),
            )
            .put("d_search_tier", preparedContext?.dSearchTier?.wireValue.recorded())
            .put(
                "d_identity",
                firstRecorded(preparedContext?.dIdentity, rawMeta?.opt("d_identity")),
            )
            .put(
                "d_candidates_generated",
                preparedContext?.dSelectionDiagnostics?.generatedCandidateCount.recorded(),
            )
            .put(
                "d_candidates_accepted",
                preparedContext?.dSelectionDiagnostics?.acceptedCandidateCount.recorded(),
            )
            .put(
                "d_candidate_rejection_counts",
                preparedContext?.dSelectionDiagnostics?.rejectionCounts?.let(::stringIntMapJson)
                    ?: NOT_RECORDED,
            )
            .put(
                "d_selected_identity",
                preparedContext?.dSelectionDiagnostics?.selectedIdentity.recorded(),
            )
            .put(
                "tail_guidance_closed",
                preparedContext?.tailGuidanceClosure?.isClosed.recorded(),
            )
            .put(
                "tail_guidance_closure_step",
                preparedContext?.tailGuidanceClosure?.closureStepIndex.recorded(),
            )
            .put(
                "tail_guidance_cross_boundary_owner_count",
                preparedContext?.tailGuidanceClosure?.crossBoundaryOwners?.size.recorded(),
            )
            .put(
                "tail_guidance_unknown_owner_count",
                preparedContext?.tailGuidanceClosure?.unknownOwners?.size.recorded(),
            )
            .put(
                "tail_guidance_owners",
                preparedContext?.tailGuidanceClosure?.owners?.let(::guidanceOwnerEvidenceJson)
                    ?: NOT_RECORDED,
            )
            .put(
                "maneuver_risk",
                firstRecorded(preparedContext?.maneuverRisk?.name, rawMeta?.opt("maneuver_risk")),
            )
            .put("k_D", preparedContext?.kD.recorded())
            .put("native_k_D", rawMeta?.opt("k_D").recorded())
            .put(
                "prepared_d_coordinate",
                preparedContext?.dCoordinate?.let(::latLonJson) ?: NOT_RECORDED,
            )
            .put("k_guidance_start", guidanceEnvelope?.kGuidanceStart.recorded())
            .put("k_guidance_end", guidanceEnvelope?.kGuidanceEnd.recorded())
            .put("guidance_group_start", guidanceEnvelope?.groupStartIndex.recorded())
            .put("guidance_group_end", guidanceEnvelope?.groupEndIndex.recorded())
            .put(
                "guidance_owners",
                guidanceEnvelope?.owners?.let(::guidanceOwnersJson) ?: NOT_RECORDED,
            )
            .put(
                "guidance_owner_evidence",
                guidanceEnvelope?.ownerEvidence?.let(::guidanceOwnerEvidenceJson) ?: NOT_RECORDED,
            )
            .put(
                "d_lead_before_group_m",
                guidanceEnvelope?.dLeadBeforeGroupM
                    ?.takeIf { it.isFinite() }
                    ?.recorded()
                    ?: NOT_RECORDED,
            )
            .put(
                "d_lead_before_group_step_count",
                guidanceEnvelope?.dLeadBeforeGroupStepCount.recorded(),
            )
            .put(
                "tail_first_maneuver",
                guidanceEnvelope?.tailFirstManeuverType.recorded(),
            )
            .put(
                "approach_proof",
                firstRecorded(
                    rawMeta?.opt("approach_proof"),
                    nativeSnapshot?.opt("approach_proof"),
                    rerouteDiagnostics?.opt("approach_proof"),
                    structuredNativeError?.opt("approach_proof"),
                ),
            )
            .put(
                "corridor_continuity_requirement",
                preparedContext?.corridorContinuityRequirement?.let(::continuityRequirementJson)
                    ?: NOT_RECORDED,
            )
            .put(
                "corridor_continuity_proof",
                firstRecorded(
                    rawMeta?.opt("corridor_continuity_proof"),
                    nativeSnapshot?.opt("corridor_continuity_proof"),
                    rerouteDiagnostics?.opt("corridor_continuity_proof"),
                    structuredNativeError?.opt("corridor_continuity_proof"),
                ),
            )
            .put(
                "c_attempt_count",
                firstRecorded(
                    rawMeta?.opt("c_attempt_count"),
                    nativeSnapshot?.opt("c_attempt_count"),
                    rerouteDiagnostics?.opt("c_attempt_count"),
                ),
            )
            .put(
                "bamboo_invocation_count",
                firstRecorded(
                    rawMeta?.opt("bamboo_invocation_count"),
                    nativeSnapshot?.opt("bamboo_invocation_count"),
                    rerouteDiagnostics?.opt("bamboo_invocation_count"),
                ),
            )
            .put(
                "approach_proof_reject_tokens",
                firstRecordedRejectTokens(
                    rawMeta?.opt("approach_proof_reject_tokens"),
                    rawMeta?.opt("approach_proof_reject_token"),
                    nativeSnapshot?.opt("approach_proof_reject_tokens"),
                    nativeSnapshot?.opt("approach_proof_reject_token"),
                    rerouteDiagnostics?.opt("approach_proof_reject_tokens"),
                    rerouteDiagnostics?.opt("approach_proof_reject_token"),
                    structuredNativeError?.opt("approach_proof_reject_tokens"),
                    structuredNativeError?.opt("approach_proof_reject_token"),
                ),
            )
            .put(
                "approach_proof_reject_count",
                firstRecorded(
                    rawMeta?.opt("approach_proof_reject_count"),
                    nativeSnapshot?.opt("approach_proof_reject_count"),
                    rerouteDiagnostics?.opt("approach_proof_reject_count"),
                    structuredNativeError?.opt("approach_proof_reject_count"),
                ),
            )
            .put(
                "bamboo_invocations",
                firstRecorded(
                    rawMeta?.opt("bamboo_invocations"),
                    nativeSnapshot?.opt("bamboo_invocations"),
                    rerouteDiagnostics?.opt("bamboo_invocations"),
                    structuredNativeError?.opt("bamboo_invocations"),
                ),
            )
            .put("fallback_trigger", fallbackTrigger)
            .put(
                "fallback_applied",
                firstRecorded(
                    rawMeta?.opt("leg_end_fallback_applied"),
                    rawMeta?.opt("fallback_applied"),
                    true.takeIf { selectionMode == RerouteSelectionMode.LEG_END_FALLBACK },
                ),
            )
            .put("fallback_internal_reason", fallbackInternalReason)
        // These entries duplicate the snapshot's top-level merge_reject fields, so
        // merge_diagnostics stays complete when read on its own.
        if (mergeReject != null) {
            diagnostics.put("merge_reject_token", RerouteMergeRejectClassifier.token(mergeReject))
            diagnostics.put("merge_reject_message", mergeReject.message.orEmpty())
        }
        return diagnostics
    }

    /**
     * Details nested under error.details are preferred. If that path is missing or not an object,
     * top-level details is tried, and null is returned when neither exists.
     */
    private fun structuredNativeErrorDetails(errorJson: JSONObject?): JSONObject? {
        errorJson?.optJSONObject("error")?.optJSONObject("details")?.let { return it }
        return errorJson?.optJSONObject("details")
    }

    /**
     * Enum names are lowercased with Locale.ROOT so the keys do not change with the device locale.
     * Each value is the owning index for that field.
     */
    private fun guidanceOwnersJson(
        owners: Map<GuidanceField, Int>,
    ): JSONObject = JSONObject().apply {
        owners.forEach { (field, index) ->
            put(field.name.lowercase(Locale.ROOT), index)
        }
    }

    /**
     * Accepts either an array of tokens or a single token string, and wraps a string into a
     * one-element array. Recorded values of other types, such as numbers or objects, are skipped
     * and the search continues. For example, an absent plural key followed by a singular value t
     * yields [t].
     */
    private fun firstRecordedRejectTokens(vararg values: Any?): Any {
        values.forEach { value ->
            when (val recorded = value.normalizedRecorded()) {
                is JSONArray -> return recorded
                is String -> return JSONArray().put(recorded)
            }
        }
        return NOT_RECORDED
    }

    /**
     * Writes the coordinate as an object with lat and lon keys.
     */
    private fun latLonJson(value: LatLon): JSONObject = JSONObject()
        .put("lat", value.lat)
        .put("lon", value.lon)

    /**
     * Each field's list of indices becomes a JSON array under the lowercased field name, keeping
     * list order.
     */
    private fun guidanceOwnerEvidenceJson(
        owners: Map<GuidanceField, List<Int>>,
    ): JSONObject = JSONObject().apply {
        owners.forEach { (field, indices) ->
            put(field.name.lowercase(Locale.ROOT), JSONArray(indices))
        }
    }

    /**
     * Copies the map entries into a JSON object, with map keys used unchanged as JSON keys.
     */
    private fun stringIntMapJson(values: Map<String, Int>): JSONObject {
        val result = JSONObject()
        values.forEach { (key, value) -> result.put(key, value) }
        return result
    }

    /**
     * Serializes the corridor proof requirement, with both coordinates nested through latLonJson.
     */
    private fun continuityRequirementJson(
        value: CorridorContinuityProofRequirement,
    ): JSONObject = JSONObject()
        .put("reference_start_along_m", value.referenceStartAlongM)
        .put("reference_end_along_m", value.referenceEndAlongM)
        .put("f_coordinate", latLonJson(value.fCoordinate))
        .put("d_coordinate", latLonJson(value.dCoordinate))
        .put("max_heading_delta_deg", value.maxHeadingDeltaDeg)
        .put("max_lateral_deviation_m", value.maxLateralDeviationM)
        .put("max_length_ratio_delta", value.maxLengthRatioDelta)
        .put("max_backtrack_m", value.maxBacktrackM)
        .put("require_edge_sequence_match", value.requireEdgeSequenceMatch)

    /**
     * Skips null, JSON null and blank strings, but false and 0 count as recorded. For example, the
     * sources JSONObject.NULL, an empty string and 0 yield 0.
     */
    private fun firstRecorded(vararg values: Any?): Any =
        values.firstNotNullOfOrNull { it.normalizedRecorded() } ?: NOT_RECORDED

    /**
     * Gives a single value the same missing-value rules as firstRecorded, falling back to
     * NOT_RECORDED.
     */
    private fun Any?.recorded(): Any = normalizedRecorded() ?: NOT_RECORDED

    // Null, JSON null and blank strings count as missing; JSON containers are copied.
    private fun Any?.normalizedRecorded(): Any? = when (this) {
        null, JSONObject.NULL -> null
        is String -> takeIf { it.isNotBlank() }
        is JSONObject -> deepCopy(this)
        is JSONArray -> deepCopy(this)
        else -> this
    }

    /**
     * The payload is parsed twice, once for the context and once for the deadline. The put targets
     * the copy, so the payload itself is not changed. A missing request or original_route_context
     * throws JSONException. An absent or JSON null deadline is written as NOT_RECORDED.
     */
    private fun extractRequestContext(requestPayload: String): JSONObject =
        JSONObject(requestPayload)
            .getJSONObject("request")
            .getJSONObject("original_route_context")
            .let(::deepCopy)
            .put(
                "request_deadline_remaining_ms",
                JSONObject(requestPayload)
                    .getJSONObject("request")
                    .opt("deadline_remaining_ms")
                    .recorded(),
            )

    /**
     * The copy is made by serializing and reparsing, so nested objects and arrays are rebuilt and
     * share nothing with the source.
     */
    private fun deepCopy(source: JSONObject): JSONObject = JSONObject(source.toString())

    /**
     * Arrays are copied the same way, through a string round-trip.
     */
    private fun deepCopy(source: JSONArray): JSONArray = JSONArray(source.toString())

    /**
     * Exclusive-or check: passing both contexts or neither throws IllegalArgumentException.
     */
    private fun requireSingleContext(
        preparedContext: PreparedRerouteContext?,
        fallbackContext: PreparedLegEndFallbackContext?,
    ) {
        require((preparedContext != null) != (fallbackContext != null)) {
            "exactly one prepared reroute context is required"
        }
    }

    /**
     * The when covers every stage, so a new stage value will not compile here until it is given a
     * rule.
     */
    private fun requireTerminalResponseState(
        stage: RerouteDebugValidationStage,
        status: RerouteDebugValidationStatus,
        mergeReject: IllegalArgumentException?,
    ) {
        val valid = when (stage) {
            RerouteDebugValidationStage.NATIVE_REROUTE -> false
            RerouteDebugValidationStage.SDK_MERGE ->
                status == RerouteDebugValidationStatus.REJECTED && mergeReject != null
            RerouteDebugValidationStage.POST_SDK_MERGE ->
                status == RerouteDebugValidationStatus.VALIDATED && mergeReject == null
        }
        require(valid) {
            "invalid terminal snapshot state: stage=${stage.wireValue} status=${status.wireValue}"
        }
    }
}
