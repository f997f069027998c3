/*
 * Turns a prepared reroute selection into one JSON diagnostics text for a single request.
 * prepareDiagnosticsText builds GeoJSON point features for the current position, the last on-route
 * point, the reference start, each search expansion and any contextual rejoin candidate.
 * selectionLedgerToJson serializes the candidate ledger and checks its rejection counts.
 * buildDiagnosticsDocument wraps both in a fixed-schema envelope with runtime input and timing.
 * The object holds no state, but every call stamps the current clock, so two calls on the same
 * input differ in generated_at.
 */
package ai.garvevel.navigation.internal.core

import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object RerouteDiagnostics2 {

    fun prepareDiagnosticsText(input: RerouteDiagnosticsInput): String {
        // The cast throws ClassCastException for any other selection type, so callers must pass a
        // ReroutePreparedSelection.
        val selection = input.selection as ReroutePreparedSelection
        val diagnostics = selection.diagnostics
        val candidateFeatures = JSONArray()
        // Role "O" is the current position and is the only feature written with a null along_m.
        candidateFeatures.put(toGeoJsonFeature(input.requestId, "O", input.currentPosition.latitude, input.currentPosition.longitude, null))
        // Role "L" marks the last on-route point and carries the ledger's anchor distance rather
        // than input.lastOnRouteAlongM.
        candidateFeatures.put(toGeoJsonFeature(input.requestId, "L", input.lastOnRoute.latitude, input.lastOnRoute.longitude, diagnostics.anchorAlongM))
        val referenceStart = diagnostics.referenceStartAlongM
        // Clamping keeps interpolation inside the polyline. A reference start of -5 m maps to the
        // first point, and one past the route length maps to the last point. distances.last()
        // throws on an empty distance list.
        val referenceCoordinate = input.routeGeometry.let { GeodesicShapeUtils.interpolateAtDistance(it.points, it.distances, referenceStart.coerceIn(0.0, it.distances.last())) }
        candidateFeatures.put(toGeoJsonFeature(input.requestId, "F", referenceCoordinate.latitude, referenceCoordinate.longitude, referenceStart))
        // This emits one feature per expansion, and none when expansionCount is zero or negative.
        // With reference 100 m, step 50 m and count 3, the features sit at 150, 200 and 250 m.
        // Each is capped at the route length, so near the end several E features can share one
        // point.
        for (expansionIndex in 1..diagnostics.expansionCount) {
            val expandedReferenceStart = (referenceStart + diagnostics.expansionStepM * expansionIndex).coerceAtMost(input.routeGeometry.distances.last())
            // The lower clamp matters when the reference start is negative and the step is too
            // small to lift the value above zero.
            val coordinate = input.routeGeometry.let { GeodesicShapeUtils.interpolateAtDistance(it.points, it.distances, expandedReferenceStart.coerceIn(0.0, it.distances.last())) }
            candidateFeatures.put(toGeoJsonFeature(input.requestId, "E$expansionIndex", coordinate.latitude, coordinate.longitude, expandedReferenceStart))
        }
        // Only a contextual target adds a candidate feature. A normal leg-end target or no target
        // leaves the collection with the O, L, F and E points only.
        when (val target = selection.target) {
            is ContextualRerouteTarget -> {
                val candidate = target.context.candidate
                candidateFeatures.put(
                    toGeoJsonFeature(
                        input.requestId,
                        "candidate",
                        candidate.rejoinCoordinate.latitude,
                        candidate.rejoinCoordinate.longitude,
                        candidate.rejoinAlongM
                    ).apply {
                        // The full candidate record is nested under the feature's properties, so
                        // the map point and its ledger entry can be read together.
                        getJSONObject("properties").put("candidate", candidateToJson(candidate))
                    }
                )
            }
            is NormalLegEndCandidate -> Unit
            null -> Unit
        }
        // Passing null for stage timing means the performance block carries only prepare_wall_ms.
        return buildDiagnosticsDocument(input, candidateFeatures, selectionLedgerToJson(selection), null).toString()
    }

    /**
     * Serializes the ledger and throws IllegalStateException when the per-step evaluations
     * disagree with the recorded rejection totals.
     */
    fun selectionLedgerToJson(selection: ReroutePreparedSelection): JSONObject {
        val diagnostics = selection.diagnostics
        // The recount uses only evaluations whose status is "rejected" and whose reason is
        // non-null. Rejected entries without a reason drop out of the tally.
        val rejectionCounts = diagnostics.stepEvaluations
            .filter { it.status == "rejected" && it.reason != null }
            .groupingBy { it.reason!! }
            .eachCount()
        // The check is skipped when the ledger is empty. Otherwise two rejected evaluations with
        // reason X must match a recorded map of exactly {X=2}, with no extra keys or differing
        // counts.
        check(diagnostics.stepEvaluations.isEmpty() || rejectionCounts == diagnostics.rejectionCounts) {
            "step evaluation ledger does not conserve rejection_counts"
        }
        // Optional fields are written as JSONObject.NULL because org.json's put with a null value
        // removes the key. Consumers therefore always see every key, with an explicit null where
        // needed.
        return JSONObject()
            .put("availability", "recorded")
            .put("anchor_along_m", diagnostics.anchorAlongM)
            .put("reference_start_along_m", diagnostics.referenceStartAlongM)
            .put("search_limit_m", diagnostics.searchLimitM)
            .put("expansion_step_m", diagnostics.expansionStepM)
            .put("expansion_count", diagnostics.expansionCount)
            .put("generated_candidate_count", diagnostics.generatedCandidateCount)
            .put("accepted_candidate_count", diagnostics.acceptedCandidateCount)
            .put("rejection_counts", JSONObject(diagnostics.rejectionCounts))
            .put(
                "step_evaluations",
                JSONArray().also { array ->
                    diagnostics.stepEvaluations.forEach { item ->
                        array.put(
                            JSONObject()
                                .put("evaluation_ordinal", item.evaluationOrdinal)
                                .put("candidate_kind", item.candidateKind.wireName())
                                .put("target_step_index", item.targetStepIndex)
                                .put("predecessor_step_index", item.predecessorStepIndex ?: JSONObject.NULL)
                                .put("search_expansion_index", item.searchExpansionIndex ?: JSONObject.NULL)
                                .put("candidate_along_m", item.candidateAlongM ?: JSONObject.NULL)
                                .put("status", item.status)
                                .put("stage", item.stage)
                                .put("reason", item.reason ?: JSONObject.NULL)
                                .put("risk_tier", item.riskTier?.wireName() ?: JSONObject.NULL)
                                .put("risk_classification_reason", item.riskClassificationReason ?: JSONObject.NULL)
                                .put("risk_scan_ordinal", item.riskScanOrdinal ?: JSONObject.NULL)
                        )
                    }
                }
            )
            .put(
                "complete_step_dispositions",
                JSONArray().also { array ->
                    diagnostics.completeStepDispositions.forEach { item ->
                        array.put(
                            JSONObject()
                                .put("step_index", item.stepIndex)
                                .put("predecessor_step_index", item.predecessorStepIndex ?: JSONObject.NULL)
                                .put("step_start_along_m", item.stepStartAlongM)
                                .put("step_end_along_m", item.stepEndAlongM)
                                .put("maneuver_type", item.maneuverType)
                                .put("status", item.status)
                                .put("stage", item.stage)
                                .put("reason", item.reason ?: JSONObject.NULL)
                        )
                    }
                }
            )
            .put(
                "enabled_risk_tiers",
                JSONArray(diagnostics.enabledRiskTiers.map { it.wireName() })
            )
            .put("highest_risk_tier_attempted", diagnostics.highestRiskTierAttempted?.wireName() ?: JSONObject.NULL)
            .put(
                "leg_end_decision",
                diagnostics.legEndDecision?.let { decision ->
                    JSONObject()
                        .put("leg_end_along_m", decision.legEndAlongM)
                        .put("e5_along_m", decision.e5AlongM)
                        .put("normal_leg_end_selected", decision.normalLegEndReached)
                        .put("fallback_authorized", decision.fallbackAuthorized)
                        .put("risk_scan_allowed", decision.legEndPastE5)
                } ?: JSONObject.NULL
            )
            .put(
                "selection",
                when (val target = selection.target) {
                    is ContextualRerouteTarget -> candidateToJson(target.context.candidate).apply {
                        // Risk details come from the last accepted evaluation. If none was
                        // accepted, the three risk keys are omitted rather than set to null.
                        val accepted = diagnostics.stepEvaluations.lastOrNull { it.status == "accepted" }
                        if (accepted != null) {
                            put("risk_tier", accepted.riskTier?.wireName() ?: JSONObject.NULL)
                            put("risk_classification_reason", accepted.riskClassificationReason ?: JSONObject.NULL)
                            put("risk_scan_ordinal", accepted.riskScanOrdinal ?: JSONObject.NULL)
                        }
                    }
                    is NormalLegEndCandidate -> JSONObject()
                        .put("candidate_kind", "normal_leg_end")
                        .put("active_leg_along_m", target.context.activeLegAlongM)
                    // With no target, "selection" holds an explicit JSON null instead of being
                    // dropped.
                    null -> JSONObject.NULL
                }
            )
    }

    /**
     * Assembles the top-level document. Its status and execution fields are fixed: the plan is
     * always reported ready and reroute_reached is always false.
     */
    fun buildDiagnosticsDocument(
        input: RerouteDiagnosticsInput,
        candidateFeatures: JSONArray,
        candidatePlan: JSONObject,
        prepareStageTiming: JSONObject?
    ): JSONObject {
        // Schema name, version and operation are constants, so any change in field layout needs a
        // matching schema_version change for readers that key on it.
        return JSONObject()
            .put("schema_name", "offline-reroute-diagnostics")
            .put("schema_version", "1.2.0")
            .put(
                "generated_at",
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                    // The pattern appends a literal 'Z' rather than a zone offset, which is
                    // correct only because the zone is forced to UTC here. A new formatter per
                    // call avoids sharing a SimpleDateFormat, which is not thread-safe.
                    timeZone = TimeZone.getTimeZone("UTC")
                    isLenient = false
                }.format(Date(System.currentTimeMillis()))
            )
            .put("request_id", input.requestId)
            .put("operation", "prepare_only")
            .put("status", "candidate_plan_ready")
            .put(
                "runtime_input",
                JSONObject()
                    .put(
                        "current",
                        JSONObject().put("lat", input.currentPosition.latitude).put("lon", input.currentPosition.longitude)
                    )
                    .put(
                        "last_on_route",
                        JSONObject().put("lat", input.lastOnRoute.latitude).put("lon", input.lastOnRoute.longitude)
                    )
                    .put("active_leg_index", input.routeProgress.currentLegIndex)
                    .put("last_on_route_residual_m", input.lastOnRouteResidualM)
                    .put("last_on_route_along_m", input.lastOnRouteAlongM)
            )
            .put("execution", JSONObject().put("reroute_reached", false))
            .put(
                "spatial_evidence",
                JSONObject()
                    .put("type", "FeatureCollection")
                    .put("features", candidateFeatures)
            )
            .put("route_payloads", JSONObject().put("availability", "not_applicable"))
            .put("guidance", JSONObject().put("availability", "recorded"))
            .put("diagnostics", JSONObject().put("candidate_plan", candidatePlan))
            .put(
                "phase_timeline",
                JSONArray().put(
                    JSONObject()
                        .put("phase", "REROUTE_PREPARE")
                        .put("sequence", 0)
                        .put("duration_ms", input.prepareDurationMs)
                        .put("status", "success")
                )
            )
            .put(
                "performance",
                JSONObject()
                    .put("prepare_wall_ms", input.prepareDurationMs)
                    .apply { if (prepareStageTiming != null) put("prepare_stage_timing", prepareStageTiming) }
            )
            .put("evidence_completeness", JSONObject().put("visualization_complete", true))
    }

    /**
     * Exports rejoinAlongM under active_leg_along_m, the same key the normal leg-end selection
     * uses, so both selection shapes expose their leg position under one name.
     */
    fun candidateToJson(candidate: RejoinCandidate): JSONObject {
        return JSONObject()
            .put("candidate_id", candidate.candidateId)
            .put("candidate_kind", candidate.kind.wireName())
            .put("target_role", candidate.targetRole.wireName())
            .put("search_expansion_index", candidate.searchExpansionIndex)
            .put("active_leg_along_m", candidate.rejoinAlongM)
            .put("target_step_index", candidate.targetStepIndex)
            .put("predecessor_step_index", candidate.predecessorStepIndex ?: JSONObject.NULL)
            .put("target_step_offset_m", candidate.targetStepOffsetM ?: JSONObject.NULL)
            .put("ingress_bytes", candidate.ingressBytes)
    }

    /**
     * Builds a GeoJSON Point feature whose id joins the request id, "point" and the role. Role
     * "E2" in request "r1" yields "r1:point:E2", so ids stay unique only while roles within a
     * request are distinct.
     */
    fun toGeoJsonFeature(
        requestId: String,
        role: String,
        latitude: Double,
        longitude: Double,
        alongM: Double?
    ): JSONObject {
        // along_m falls back to an explicit JSON null so the property key is always present.
        return JSONObject()
            .put("type", "Feature")
            .put("id", "$requestId:point:$role")
            .put(
                "geometry",
                JSONObject()
                    .put("type", "Point")
                    // GeoJSON orders coordinates as longitude, latitude
                    .put("coordinates", JSONArray().put(longitude).put(latitude))
            )
            .put(
                "properties",
                JSONObject()
                    .put("role", role)
                    .put("availability", "recorded")
                    .put("producer", "sdk")
                    .put("request_id", requestId)
                    .put("along_m", alongM ?: JSONObject.NULL)
            )
    }
}
