/*
 * Assembles one JSON debug record for a reroute attempt and returns it as a compact string.
 * buildPayload checks which context applies, parses the request and response payloads, and writes
 * fixed sections such as request, evidence, routes, counters, guidance and validation result.
 * buildMergeDiagnostics fills the merge_diagnostics section, and flattenSteps turns a route into
 * the step lists used for guidance before and after. Nested objects are copied by re-parsing their
 * text, so the record never holds the caller's JSONObject instances.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.navigation.core.offline.CandidateRejectionReason
import ai.garvevel.navigation.core.offline.LegEndRouteContext
import ai.garvevel.navigation.core.offline.PlatformRouteMerger
import ai.garvevel.navigation.core.offline.RerouteAttemptKind
import ai.garvevel.navigation.core.offline.RerouteDebugValidationStage
import ai.garvevel.navigation.core.offline.RerouteDebugValidationStatus
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the JSON debug record for one reroute validation attempt.
 */
object RerouteDebugJson {

    /**
     * Exactly one of candidateContext and legEndContext must be set, or neither for a
     * full-remaining-route attempt; that choice decides how rerouteJson and requestPayload are
     * read.
     */
    internal fun buildPayload(
        requestPayload: String,
        rerouteJson: String,
        candidateContext: CandidateContext?,
        legEndContext: LegEndRouteContext?,
        validationStage: RerouteDebugValidationStage,
        validationStatus: RerouteDebugValidationStatus,
        attemptKind: RerouteAttemptKind,
        normalCallCount: Int,
        fallbackCallCount: Int,
        fullReplacementCallCount: Int = 0,
        fullRemainingRouteContext: FullRemainingRouteContext? = null,
        preparedSelection: PreparedSelection?,
        candidateRejectionReason: CandidateRejectionReason?,
        mergeFailure: PlatformRouteMerger.TerminalRejoinMergeFailure? = null,
        baseRoute: DirectionsRoute?,
        mergedRoute: DirectionsRoute? = null,
    ): String {
        // With both contexts set, or neither set for any other attempt kind, this throws
        // IllegalArgumentException before any parsing.
        require((candidateContext == null) != (legEndContext == null) ||
            (attemptKind == RerouteAttemptKind.FULL_REMAINING_ROUTE &&
                candidateContext == null && legEndContext == null))
        // Candidate response evidence must be a direct top-level root-v4 object; wrapped or
        // malformed candidate evidence is rejected.
        val candidateJson = if (candidateContext != null) {
            // A response text that is not a JSON object fails here with JSONException; a response
            // missing any of the three typed root keys fails the require.
            JSONObject(rerouteJson).also { response ->
                require(response.opt("reroute_contract_version") is Number &&
                    response.opt("route_result_kind") is String &&
                    response.opt("reroute_evidence") is JSONObject) {
                    "reroute response must be a direct root-v4 object"
                }
            }
        } else {
            // Leg-end and full-remaining responses skip the root-v4 check and are later stored
            // whole under navigation_response.
            null
        }

        // Candidate requests carry the route request inside a `request` envelope.
        val requestJson = if (candidateJson != null) {
            // getJSONObject throws if the candidate request payload has no `request` object, so
            // the whole record fails rather than logging an unwrapped request.
            JSONObject(requestPayload).getJSONObject("request")
        } else {
            // Non-candidate requests are taken as the route request itself.
            JSONObject(requestPayload)
        }
        // Routes are serialized and re-parsed so their legs and steps can be read with the
        // org.json API.
        val resolvedBase = baseRoute?.toJson()?.let { JSONObject(it) }
        val resolvedMerged = mergedRoute?.toJson()?.let { JSONObject(it) }

        val record = JSONObject()
            .put("request_context", JSONObject(requestJson.toString()))
            // Copied verbatim from the candidate response; leg-end paths record only the active
            // leg index and the leg end point.
            .put(
                "reroute_evidence",
                candidateJson?.getJSONObject("reroute_evidence")?.let { JSONObject(it.toString()) }
                    ?: JSONObject()
                    .put("active_leg_index", legEndContext?.activeLegIndex)
                    .put("leg_end", legEndContext?.let {
                        // When there is no leg-end context, org.json drops keys put with a null
                        // value, so full-remaining attempts record an empty reroute_evidence
                        // object.
                        JSONObject()
                            .put("lat", it.legEnd.latitude)
                            .put("lon", it.legEnd.longitude)
                    }),
            )
            .put(
                "native_snapshot",
                candidateJson?.optJSONObject("reroute_debug_snapshot")?.let { JSONObject(it.toString()) }
                    ?: JSONObject().put("unavailable_reason", "native_snapshot_not_recorded"),
            )
            .put("reroute_prefix_leg", candidateJson?.optJSONObject("reroute_prefix_leg")
                ?.let { JSONObject(it.toString()) } ?: JSONObject.NULL)
            .put("navigation_response", when {
                // The leg-end path records the whole response because it has no reroute_evidence
                // to extract.
                legEndContext != null -> JSONObject(rerouteJson)
                // Full-remaining attempts also keep the whole response; candidate attempts get
                // JSON null because their evidence is copied into other sections.
                attemptKind == RerouteAttemptKind.FULL_REMAINING_ROUTE -> JSONObject(rerouteJson)
                else -> JSONObject.NULL
            })
            .put("base_route", resolvedBase ?: JSONObject.NULL)
            .put("merged_route", resolvedMerged ?: JSONObject.NULL)
            .put(
                "candidate_plan",
                preparedSelection?.let(RerouteDiagnostics2::selectionLedgerToJson)
                    ?: JSONObject.NULL,
            )
            .put(
                "execution_diagnostics",
                JSONObject()
                    .put("attempt_kind", attemptKind.rawValue)
                    .put("normal_call_count", normalCallCount)
                    .put("fallback_call_count", fallbackCallCount)
                    .put("full_replacement_call_count", fullReplacementCallCount)
                    .put(
                        "candidate_rejection_reason",
                        candidateRejectionReason?.rawValue ?: JSONObject.NULL,
                    )
                    .apply {
                        // These keys are present only when a full-remaining context is given;
                        // otherwise they are absent instead of set to null.
                        fullRemainingRouteContext?.let {
                            put("remaining_distance_m", it.remainingDistanceM)
                            put("remaining_distance_limit_m", it.remainingDistanceLimitM ?: JSONObject.NULL)
                            put("remaining_waypoint_count", it.remainingWaypointCount)
                            // A fixed value written as given, not read from the context.
                            put("independent_deadline_ms", 30_000L)
                        }
                    },
            )
            .put(
                "guidance",
                JSONObject()
                    .put(
                        "availability",
                        if (resolvedBase != null && resolvedMerged != null) "recorded" else "not_recorded",
                    )
                    .put("before", resolvedBase?.flattenSteps() ?: JSONObject.NULL)
                    .put("after", resolvedMerged?.flattenSteps() ?: JSONObject.NULL),
            )
            .put(
                "merge_diagnostics",
                buildMergeDiagnostics(candidateContext, legEndContext, candidateJson, mergeFailure),
            )
            .put("validation_stage", validationStage.rawValue)
            .put("validation_status", validationStatus.rawValue)
            .also { record ->
                mergeFailure?.let { failure ->
                    record.put("merge_failure_token", failure.kind.rawValue)
                    /**
                     * A failure whose error has no message is recorded with an empty string so the
                     * key is always present next to the token.
                     */
                    record.put("merge_failure_message", failure.error.message.orEmpty())
                }
            }

        // Serialized without indentation, as one line.
        return record.toString()
    }

    /**
     * The debug record's `merge_diagnostics` object. Fields without a corresponding context are
     * emitted as explicit JSON `null`.
     */
    internal fun buildMergeDiagnostics(
        candidateContext: CandidateContext?,
        legEndContext: LegEndRouteContext?,
        rerouteJson: JSONObject?,
        mergeFailure: PlatformRouteMerger.TerminalRejoinMergeFailure?,
    ): JSONObject {
        // contract_version is always 4 here, whatever number the response carries;
        // route_result_kind comes only from a candidate response, since other callers pass null.
        return JSONObject()
            .put("contract_version", 4)
            .put("route_result_kind", rerouteJson?.opt("route_result_kind") ?: JSONObject.NULL)
            .put("candidate_id", candidateContext?.candidate?.candidateId ?: JSONObject.NULL)
            .put("candidate_kind", candidateContext?.candidate?.candidateKind?.rawValue ?: JSONObject.NULL)
            .put("candidate_along_m", candidateContext?.candidate?.rejoinPoint ?: JSONObject.NULL)
            .put("target_step_index", candidateContext?.candidate?.targetStepIndex ?: JSONObject.NULL)
            .put("predecessor_step_index", candidateContext?.candidate?.predecessorStepIndex ?: JSONObject.NULL)
            .put("target_step_offset_m", candidateContext?.candidate?.targetStepOffsetM ?: JSONObject.NULL)
            .put("leg_end", legEndContext?.legEnd?.let {
                // Only latitude and longitude of the leg end are kept, as lat and lon.
                JSONObject()
                    .put("lat", it.latitude)
                    .put("lon", it.longitude)
            } ?: JSONObject.NULL)
            .put("merge_failure_token", mergeFailure?.kind?.rawValue ?: JSONObject.NULL)
    }

    /**
     * Produces one entry per step across all legs, in leg order; for legs with 2 and 3 steps the
     * result has 5 entries, the last with leg_index 1 and step_index 2. A route without `legs`
     * yields an empty array, and legs without `steps` are skipped.
     */
    private fun JSONObject.flattenSteps(): JSONArray = JSONArray().apply {
        val legs = optJSONArray("legs") ?: return@apply
        for (legIndex in 0 until legs.length()) {
            val steps = legs.optJSONObject(legIndex)?.optJSONArray("steps") ?: continue
            for (stepIndex in 0 until steps.length()) {
                // getJSONObject throws if a step entry is not an object; the step is copied so the
                // record does not share it with the route object.
                put(
                    JSONObject()
                        .put("leg_index", legIndex)
                        .put("step_index", stepIndex)
                        .put("raw", JSONObject(steps.getJSONObject(stepIndex).toString())),
                )
            }
        }
    }
}
