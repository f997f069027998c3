/*
 * Runs one offline reroute attempt as a chain that escalates step by step. It snaps the last
 * on-route position onto the active leg and asks the candidate selector for a rejoin target. It
 * then either routes a leg-end candidate directly, or sends a step-candidate request to native
 * code and checks the response strictly before merging it into the base route. When the candidate
 * path yields nothing usable, the leg-end fallback runs if its guard allows it, and full
 * remaining-route replacement runs last if the fallback policy permits. The shared SdkCallCounter
 * is recorded before each native call, so every result reports how many calls of each kind were
 * made.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.RouteLeg
import ai.garvevel.navigation.core.offline.models.ShapePoint
import ai.garvevel.navigation.internal.core.CandidateAcceptanceEvidence
import ai.garvevel.navigation.internal.core.CandidatePlanDiagnostics
import ai.garvevel.navigation.internal.core.CandidateRejectionEvidence
import ai.garvevel.navigation.internal.core.CandidateRouteMerger
import ai.garvevel.navigation.internal.core.CandidateSelection
import ai.garvevel.navigation.internal.core.ContinuityProof
import ai.garvevel.navigation.internal.core.FailureDescriptor
import ai.garvevel.navigation.internal.core.FullRouteReplacement
import ai.garvevel.navigation.internal.core.GeometryMath
import ai.garvevel.navigation.internal.core.InvocationFailure
import ai.garvevel.navigation.internal.core.LatLon
import ai.garvevel.navigation.internal.core.LegEndCandidateSelected
import ai.garvevel.navigation.internal.core.LegEndFallbackGuard
import ai.garvevel.navigation.internal.core.LegGeometryBuilder
import ai.garvevel.navigation.internal.core.NativeErrorEnvelope
import ai.garvevel.navigation.internal.core.RejoinCandidateContext
import ai.garvevel.navigation.internal.core.RejoinCandidateSelector
import ai.garvevel.navigation.internal.core.RerouteAttemptRequest
import ai.garvevel.navigation.internal.core.RerouteAttemptResult
import ai.garvevel.navigation.internal.core.RerouteDebugDiagnostics
import ai.garvevel.navigation.internal.core.RerouteRequestJson
import ai.garvevel.navigation.internal.core.RerouteResponse
import ai.garvevel.navigation.internal.core.RerouteResponseParser
import ai.garvevel.navigation.internal.core.RoadInfoFilters
import ai.garvevel.navigation.internal.core.RouteLegJsonParser
import ai.garvevel.navigation.internal.core.RoutingOptionsEncoder
import ai.garvevel.navigation.internal.core.SdkCallCounter
import ai.garvevel.navigation.internal.core.StepCandidateSelected
import ai.garvevel.navigation.internal.core.TemporaryTerminalStep

import org.json.JSONArray
import org.json.JSONObject

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.abs

/**
 * Runs one reroute attempt: the step-candidate native call, then the leg-end fallback and,
 * if the fallback policy allows it, the full remaining-route replacement.
 */
internal class RerouteAttemptCoordinator(
    private val requireCurrent: () -> Unit,
    private val remainingMs: (String) -> Long,
    private val invokeStepCandidateNative: (String) -> String,
    private val invokeLegEndInitialRoute: (LegEndRouteContext, RerouteAttemptKind) -> LegEndInitialRouteResult,
    private val invokeFullRemainingRoute: () -> Pair<InitialRouteNativeResult, FullRouteReplacement>,
    private val onSdkMerge: () -> Unit,
    private val recordDiagnostics: (String) -> Unit,
    private val newInvocationRequestId: () -> String = { UUID.randomUUID().toString() }
) {
    /** A native failure of a step candidate, carrying its descriptor (no message). */
    private class CandidateNativeFailure(
        val descriptor: FailureDescriptor
    ) : RuntimeException()

    /** The full-replacement stage failed; the final failure is the cause. */
    private class FullReplacementFailed(
        val finalFailure: Throwable
    ) : RuntimeException(finalFailure)

    /** Failures that must propagate unchanged instead of triggering a fallback. */
    private fun Throwable.isAbortFailure(): Boolean = this is NavigationException.Interrupted ||
        this is NavigationException.EngineSuperseded || this is CancellationException ||
        this is Error

    /** Interruptions and timeouts of the fallback take precedence over the primary failure. */
    private fun prioritizeFailure(primary: Throwable, fallbackFailure: Throwable): Throwable {
        // Only Interrupted, Timeout and CancellationException outrank the primary failure. For
        // example, a primary ExecutionFailed with a fallback IllegalStateException returns the
        // ExecutionFailed, carrying the IllegalStateException as suppressed. A fallback Timeout is
        // returned instead, carrying the ExecutionFailed as suppressed.
        if (fallbackFailure !is NavigationException.Interrupted &&
            fallbackFailure !is NavigationException.Timeout &&
            fallbackFailure !is CancellationException
        ) {
            primary.addSuppressed(fallbackFailure)
            return primary
        }
        fallbackFailure.addSuppressed(primary)
        return fallbackFailure
    }

    // Tries the cheapest recovery first and escalates. A selected leg-end candidate is routed
    // directly. Otherwise the chosen step candidate goes to native code. When there is no
    // candidate, the native call fails or the candidate is rejected, the leg-end fallback runs.
    // Each non-abort failure along the way hands over to executeFullReplacement. Every result
    // carries the counter's three call counts and the selection state.
    fun executeReroute(input: RerouteAttemptRequest, callCounter: SdkCallCounter): RerouteAttemptResult {
        val thresholds = input.tuning.withClampedValues()
        val routeLegs = input.baseRoute.legs().orEmpty()
        // The active leg index must address an existing leg; a null or empty leg list fails for
        // every index.
        require(input.activeLegIndex in routeLegs.indices)
        val baseLegs = input.baseRoute.legs().orEmpty()
        require(input.activeLegIndex in baseLegs.indices) { "activeLegIndex out of range" }
        LegGeometryBuilder.build(baseLegs[input.activeLegIndex], input.metric)
        // The active leg's geometry supplies the points, cumulative along-distances and start
        // offset that projection and candidate selection measure against.
        val activeLeg = LegGeometryBuilder.build(routeLegs[input.activeLegIndex], input.metric)
        // Projects the raw last on-route coordinate onto the active leg, with along-distances
        // counted from the leg's start offset. The result reports whether exactly one projection
        // was found.
        val lastProjectionHint = GeometryMath.project(
            activeLeg.points,
            activeLeg.cumulativeAlong,
            input.lastOnRoutePosition.latitude,
            input.lastOnRoutePosition.longitude,
            activeLeg.startAlong
        )
        // An ambiguous projection stops the attempt before any native call or fallback, since
        // there is no single along-position to rejoin from.
        if (!lastProjectionHint.isUnique) {
            throw ReroutePrepareFailure.of(
                "last_on_route_projection_ambiguous",
                "last-on-route coordinate has multiple active-leg projections"
            )
        }
        // The snapped point and its along-distance, not the raw input, drive candidate selection
        // and the request's last_on_route_position.
        val lastOnRouteResolved = lastProjectionHint.projection
        val projectedPoint = lastOnRouteResolved.point
        // Keeps the snapped coordinates but the point type of the raw input position.
        val lastOnRouteProjectedPoint = ShapePoint(
            projectedPoint.latitude,
            projectedPoint.longitude,
            input.lastOnRoutePosition.pointType
        )
        // Candidate search runs from the snapped point and its along-distance, using the clamped
        // window and minimum-usable thresholds. Its result is a leg-end candidate, a step
        // candidate or neither. It also carries the leg-end context and generation statistics that
        // are used later.
        val state = RejoinCandidateSelector.select(
            input.baseRoute,
            input.activeLegIndex,
            projectedPoint.latitude,
            projectedPoint.longitude,
            thresholds.requestedPlus,
            thresholds.requestedMinus,
            thresholds.minimumUsable,
            thresholds.generation,
            activeLeg,
            lastOnRouteResolved.along,
            input.collectDiagnostics,
            true,
            null,
            input.metric
        )

        // Called with a phase label; the returned milliseconds are discarded here. By contrast,
        // the value from the native_request call further down is sent in the payload.
        remainingMs("sdk_prepare")
        // Holds the ids drawn for invocations during this call; a repeated id fails the uniqueness
        // require below.
        val canonicalRequestIds = linkedSetOf<String>()
        // Set only when native code rejects the step candidate. It is then passed into the
        // fallback and full-replacement results so they report why the candidate was dropped.
        var autonomousRejection: CandidateRejectionReason? = null
        val selected = state.result
        // A leg-end candidate skips the native step request entirely and is counted as a NORMAL
        // call, not a fallback. Its result fills the leg-end slot and leaves the step context
        // null.
        if (selected is LegEndCandidateSelected) {
            // Whatever this try yields is returned, so the step-candidate path below never runs
            // for a leg-end selection.
            return try {
                val context = selected.legEndContext
                requireCurrent()
                remainingMs("leg_end_initial_route")
                callCounter.record(RerouteSdkCallKind.NORMAL)
                val initial = invokeLegEndInitialRoute(context, RerouteAttemptKind.NORMAL_LEG_END)
                RerouteAttemptResult(
                    initial.route, initial.requestJson, initial.responseJson,
                    null, context, RerouteAttemptKind.NORMAL_LEG_END,
                    callCounter.normalCallCount, callCounter.fallbackCallCount, callCounter.fullReplacementCallCount,
                    null, null, state
                )
            } catch (error: Throwable) {
                // Abort failures propagate untouched. Anything else goes straight to full
                // replacement with no rejection reason, because no step candidate was tried.
                if (error.isAbortFailure()) throw error
                executeFullReplacement(input, callCounter, state, error, null)
            }
        }

        // This is the failure reported when no step candidate was selected, with detail such as
        // "generated=4 accepted=0". It is replaced below if a candidate is tried and then fails or
        // is rejected.
        var candidateFailure: Throwable = NavigationException.ExecutionFailed(
            "Offline reroute found no usable Step candidate",
            "generated=${state.stats.generatedCount} accepted=${state.stats.acceptedCount}"
        )
        if (selected is StepCandidateSelected) {
            requireCurrent()
            remainingMs("normal_candidate_attempt")
            val context = selected.context
            // The exhaustive when maps each candidate kind to the attempt kind reported in results
            // and diagnostics.
            val attemptKind = when (context.candidate.kind) {
                RejoinCandidateKind.COMPLETE_BOUNDARY -> RerouteAttemptKind.COMPLETE_BOUNDARY
                RejoinCandidateKind.IN_STEP -> RerouteAttemptKind.IN_STEP
            }
            // The id is echoed by native code and compared with the response's request_id, so it
            // must be non-blank and 1 to 128 characters long.
            val attemptRequestId = newInvocationRequestId()
            require(attemptRequestId.isNotBlank() && attemptRequestId.length <= 128) {
                "invocation request_id must be non-blank and at most 128 characters"
            }
            // add returns false for an id already in the set, which fails the attempt with
            // IllegalArgumentException.
            require(canonicalRequestIds.add(attemptRequestId)) {
                "invocation request_id must be unique within a reroute session"
            }
            // Sent as session_generation and compared with the response's value after both are
            // converted to Long.
            val invocationGeneration = input.sessionGeneration
            val rawCurrentPosition = input.currentPosition
            val guidanceConfig = input.guidanceConfig
            val originalRequest = input.routeParams
            // Read from the unclamped tuning, so out-of-range values fail the requires below
            // instead of being adjusted.
            val requirement = input.tuning
            val maxDetourRatio = requirement.maxDetourRatio
            val uturnRejectDistanceM = requirement.uturnRejectDistanceM
            val collectDiagnostics = input.collectDiagnostics
            // This remaining budget is what native code receives, limited to 1..30000 ms when it
            // is written.
            val deadlineRemainingMs = remainingMs("native_request")

            // Request payload preconditions.
            require(attemptRequestId.isNotBlank() && attemptRequestId.length <= 128)
            require(invocationGeneration >= 0)
            // The ratio bounds are inclusive: 1.0 and 10.0 pass, while NaN and infinity fail. The
            // U-turn distance must lie in 20..2000 inclusive.
            require(maxDetourRatio.isFinite() && 1.0 <= maxDetourRatio && maxDetourRatio <= 10.0)
            require(uturnRejectDistanceM in 20..2000)
            // Bearings are checked only when the original request has some. In that case origin
            // and destination must be present, because the location count given to the encoder is
            // built from origin, destination and waypoints.
            if (originalRequest != null) {
                val bearings = originalRequest.bearings()
                if (bearings != null && bearings.isNotEmpty()) {
                    val origin = requireNotNull(originalRequest.origin()) { "reroute params.origin required" }
                    val destination = requireNotNull(originalRequest.destination()) {
                        "reroute params.destination required"
                    }
                    RoutingOptionsEncoder.validateBearings(
                        bearings,
                        RoutingOptionsEncoder.locations(origin, destination, originalRequest.waypoints()).size
                    )
                }
            }
            // The contract version 6 written here must match the version required of the response
            // further down.
            val payload = JSONObject()
                .put("reroute_contract_version", 6)
                .put("request_id", attemptRequestId)
                .put("session_generation", invocationGeneration)
                .put("current_position", RerouteRequestJson.position(rawCurrentPosition, originalRequest))
                .put("last_on_route_position", RerouteRequestJson.position(lastOnRouteProjectedPoint, null))
                .put("guidance_config", guidanceConfig.toJson())
            // Without original route parameters, only the costing "auto" is sent.
            val routingOptions = if (originalRequest == null) {
                JSONObject().put("costing", "auto")
            } else {
                // The encoders write into this scratch object; only whitelisted keys are copied
                // out of it below.
                val root = JSONObject()
                val costing = RoutingOptionsEncoder.costingFor(originalRequest.mode())
                root.put("costing", costing)
                RoadInfoFilters.apply(root, originalRequest.roadInfo())
                RoutingOptionsEncoder.putCostingOptions(root, costing, originalRequest)
                RoutingOptionsEncoder.putAvoid(root, originalRequest.avoid())
                // Cross-border permission is merged into the options object of the chosen costing,
                // creating costing_options and the per-costing object when absent. For example,
                // with costing "auto", an existing costing_options.auto object keeps its entries
                // and gains cross_border 1.0.
                if (originalRequest.crossBorder()) {
                    val costingKey = root.optString("costing", "auto")
                    val costingOptions = root.optJSONObject("costing_options") ?: JSONObject()
                    val modeOptions = costingOptions.optJSONObject(costingKey) ?: JSONObject()
                    modeOptions.put("cross_border", 1.0)
                    costingOptions.put(costingKey, modeOptions)
                    root.put("costing_options", costingOptions)
                }
                // The match ignores case, so "Shortest" or "SHORTEST" also sets the flag; any
                // other value, or null, leaves the flag out.
                val routeType = originalRequest.routeType()
                if (routeType != null && routeType.equals("shortest", ignoreCase = true)) {
                    root.put("shortest", true)
                }
                // A departure time of zero or less sends no date_time, and neither does a missing
                // origin.
                val departureTime = originalRequest.departureTime()
                if (departureTime > 0) {
                    val origin = originalRequest.origin()
                    if (origin != null) {
                        RoutingOptionsEncoder.putDateTime(root, departureTime, origin.latitude(), origin.longitude())
                    }
                }
                // Only these routing keys are forwarded to the native request.
                val filtered = JSONObject()
                // Anything the encoders wrote under other keys is dropped.
                for (key in listOf(
                    "costing", "costing_options", "filters", "exclude_polygons", "date_time", "shortest"
                )) {
                    // Keys the encoders did not write stay absent rather than being sent as null.
                    if (root.has(key)) filtered.put(key, root.get(key))
                }
                filtered
            }
            // The deadline is clamped into 1..30000: for example, 45000 becomes 30000, and 0 or a
            // negative value becomes 1.
            payload.put("routing_options", routingOptions)
                .put(
                    "path_quality_requirement",
                    JSONObject().put("max_detour_ratio", maxDetourRatio)
                        .put("uturn_reject_distance_m", uturnRejectDistanceM)
                )
                .put("deadline_remaining_ms", deadlineRemainingMs.coerceIn(1L, 30000L))
            // The flag is written only when enabled; false is expressed by its absence.
            if (collectDiagnostics) {
                payload.put("collect_diagnostics", true)
            }
            payload.put("reroute_mode", "rejoin_candidate")
            // The active leg index comes from the candidate context, and the response's evidence
            // must echo this same value.
            payload.put("active_leg_index", context.activeLegIndex)

            // The original route context describes the baseline the candidate rejoins: which legs
            // pass through unchanged, the leg end, the candidate, its corridor window, guidance
            // ownership and continuity requirement.
            val original = context.originalRouteContext
            val target = context.candidate
            val passthrough = JSONArray()
            // Passthrough indices are sent in the context's order, and the response's list must
            // equal this list exactly.
            for (index in original.passthroughLegIndices) {
                passthrough.put(index)
            }
            // This object becomes original_route_context; the candidate, corridor, ownership and
            // continuity sections are added to it below.
            val originalJson = JSONObject()
                .put("active_leg_index", original.activeLegIndex)
                .put("baseline_leg_count", original.baselineLegCount)
                .put("passthrough_leg_indices", passthrough)
                .put("leg_end", RerouteRequestJson.coordinate(original.legEnd))
                .put("leg_end_along_m", original.legEndAlongM)
            // The candidate's id, kind and target must match what native code reports back in its
            // candidate evidence.
            val candidateJson = JSONObject()
                .put("candidate_id", target.candidateId)
                .put("candidate_kind", target.kind.wireValue)
                .put("target_role", target.targetRole.wireValue)
                .put("search_expansion_index", target.searchExpansionIndex)
                .put(
                    "rejoin_point",
                    JSONObject().put("coordinate", RerouteRequestJson.coordinate(target.rejoinPoint))
                        .put("active_leg_along_m", target.activeLegAlongM)
                )
                .put("target_step_index", target.targetStepIndex)
            // Boundary candidates may name a predecessor step. In-step candidates must carry an
            // offset into the target step; a null offset throws IllegalArgumentException before
            // any native call.
            if (target.kind == RejoinCandidateKind.COMPLETE_BOUNDARY) {
                val predecessor = target.predecessorStepIndex
                if (predecessor != null) {
                    candidateJson.put("predecessor_step_index", predecessor)
                }
            } else {
                candidateJson.put("target_step_offset_m", requireNotNull(target.targetStepOffsetM))
            }
            originalJson.put("candidate", candidateJson)
            // The corridor window sends the step range, the along-distance bounds and the
            // serialized corridor leg itself.
            val corridor = original.corridorWindow
            originalJson.put(
                "corridor_window",
                JSONObject().put("first_step_index", corridor.firstStepIndex)
                    .put("step_count", corridor.stepCount)
                    .put("window_start_m", corridor.windowStartM)
                    .put("window_end_m", corridor.windowEndM)
                    .put("leg", RerouteRequestJson.leg(corridor.leg))
            )
            // The earliest and latest owner step indices are optional and omitted when null, while
            // both owner counts are always written.
            val ownership = target.guidanceOwnership
            val ownershipJson = JSONObject().put("closure_step_index", ownership.closureStepIndex)
                .put("is_closed", ownership.isClosed)
            val earliestOwner = ownership.earliestOwnerStepIndex
            if (earliestOwner != null) {
                ownershipJson.put("earliest_owner_step_index", earliestOwner)
            }
            val latestOwner = ownership.latestOwnerStepIndex
            if (latestOwner != null) {
                ownershipJson.put("latest_owner_step_index", latestOwner)
            }
            ownershipJson.put("cross_boundary_owner_count", ownership.crossBoundaryOwnerCount)
                .put("unknown_owner_count", ownership.unknownOwnerCount)
            originalJson.put("guidance_ownership", ownershipJson)
            // The heading, lateral-deviation and backtrack limits written here (5.0, 3.0, 1.0)
            // match the limits that the accepted response's proof is checked against below.
            val continuity = target.continuityRequirement
            originalJson.put(
                "continuity_requirement",
                JSONObject().put("reference_start_along_m", continuity.referenceStartAlongM)
                    .put("reference_end_along_m", continuity.referenceEndAlongM)
                    .put("reference_start_coordinate", RerouteRequestJson.coordinate(continuity.referenceStartCoordinate))
                    .put("rejoin_coordinate", RerouteRequestJson.coordinate(continuity.rejoinCoordinate))
                    .put("reference_geometry", continuity.referenceGeometry)
                    .put("max_heading_delta_deg", 5.0)
                    .put("max_lateral_deviation_m", 3.0)
                    .put("max_length_ratio_delta", 0.05)
                    .put("max_backtrack_m", 1.0)
                    .put("require_edge_sequence_match", false)
            )
            payload.put("original_route_context", originalJson)
            // The whole payload is wrapped under a single "request" key; this string is also what
            // diagnostics snapshots record.
            val requestPayload = JSONObject().put("request", payload).toString()

            var responseJson: String?
            try {
                // This resolves to the member function below, not the injected property, so the
                // call is counted and native errors become CandidateNativeFailure. Other
                // throwables are not caught here.
                responseJson = invokeStepCandidateNative(
                    input,
                    requestPayload,
                    context,
                    RerouteSdkCallKind.NORMAL,
                    attemptKind,
                    callCounter,
                    state
                )
            } catch (error: CandidateNativeFailure) {
                // A cancelled native run is rethrown as its exception and ends the attempt. Any
                // other native failure only marks the candidate as failed, so the leg-end fallback
                // still runs.
                val failedOutput = error.descriptor
                if (failedOutput.terminationCause == TerminationCause.CANCELLED) {
                    throw InvocationFailureExceptions.toException(failedOutput)
                }
                candidateFailure = NavigationException.ExecutionFailed(
                    "Offline reroute Native candidate failed",
                    "candidate_id=${context.candidate.candidateId}"
                )
                // A null response makes the code skip parsing and go to the fallback with the
                // failure set just above.
                responseJson = null
            }
            if (responseJson != null) {
                val routeParams = input.routeParams
                val expectedGeneration = input.sessionGeneration
                val metric = input.metric
                val root = JSONObject(responseJson)
                // Shape checks come first, so a response of the wrong form fails before any field
                // is read. Every require in this block throws IllegalArgumentException, which is
                // not caught here, so a malformed or mismatched response ends the attempt without
                // a fallback.
                require(
                    root.opt("reroute_contract_version") is Number &&
                        root.opt("route_result_kind") is String &&
                        root.opt("reroute_evidence") is JSONObject
                ) { "reroute response must be a direct root-v4 object" }
                // The wire value is mapped to a RouteResultKind; only CANDIDATE_REJECTED selects
                // the rejection branch below.
                val resultKind = RouteResultKind.fromWireValue(
                    RerouteResponseParser.requiredString(root, "route_result_kind")
                )
                // reroute_prefix_leg joins the required root keys for every kind except
                // CANDIDATE_REJECTED. reroute_debug_snapshot is passed as the allowed extra key.
                val kindKeys = if (resultKind == RouteResultKind.CANDIDATE_REJECTED) {
                    emptySet()
                } else {
                    setOf("reroute_prefix_leg")
                }
                RerouteResponseParser.requireExactKeys(
                    root,
                    RerouteResponseParser.rootRequiredKeys + kindKeys,
                    setOf("reroute_debug_snapshot"),
                    "reroute response"
                )
                // The response version must equal the 6 sent in the request.
                require(
                    RerouteResponseParser.requireInt(
                        root.get("reroute_contract_version"),
                        "reroute_contract_version"
                    ) == 6
                )
                // The echoed id must be the one drawn for this invocation.
                require(RerouteResponseParser.requiredString(root, "request_id") == attemptRequestId) {
                    "request_id mismatch"
                }
                // The generation may arrive as any JSON number, so it is checked as a double
                // before toLong. It must be finite, whole, non-negative and within the bound. For
                // example, 3.0 passes, while 3.5 and -1 fail.
                val generationValue = root.get("session_generation")
                require(generationValue is Number)
                val generation = generationValue.toDouble()
                require(
                    generation.isFinite() && generation % 1.0 == 0.0 &&
                        generation >= 0.0 && generation <= 9.223372036854776E18
                )
                // A response from another session generation is refused even if everything else is
                // well formed.
                require(generation.toLong() == expectedGeneration.toLong()) { "session_generation mismatch" }
                val fingerprint = RerouteResponseParser.requiredString(root, "guidance_config_fingerprint")
                // The fingerprint must be non-blank here and is compared with the current guidance
                // config after parsing.
                require(fingerprint.isNotBlank())
                val evidence = RerouteResponseParser.requiredObject(root, "reroute_evidence")
                // Each entry must be a non-negative integer.
                val passthroughArray = RerouteResponseParser.requiredArray(evidence, "passthrough_leg_indices")
                val passthroughIndices = (0 until passthroughArray.length()).map { index ->
                    val value = RerouteResponseParser.requireIntAt(passthroughArray, index)
                    require(value >= 0)
                    value
                }
                // The list equals its own distinct sorted copy only when it is strictly ascending
                // with no repeats: [0, 2, 3] passes, while [2, 0] and [1, 1] fail.
                require(passthroughIndices == passthroughIndices.distinct().sorted())

                // Exactly one of acceptance or rejection is filled, and prefixLeg is set only on
                // acceptance.
                var prefixLeg: RouteLeg? = null
                var acceptance: CandidateAcceptanceEvidence? = null
                var rejection: CandidateRejectionEvidence? = null
                // A rejection still carries candidate evidence, the native reason and a phase
                // timeline. It must refer to the same active leg and passthrough legs as the
                // request.
                if (resultKind == RouteResultKind.CANDIDATE_REJECTED) {
                    RerouteResponseParser.requireKeys(
                        evidence,
                        RerouteResponseParser.rejectionEvidenceKeys,
                        "candidate rejection meta"
                    )
                    val candidateEvidence = RerouteResponseParser.parseCandidate(
                        RerouteResponseParser.requiredObject(evidence, "candidate"),
                        context.candidate,
                        metric
                    )
                    val rejectionJson = RerouteResponseParser.requiredObject(evidence, "candidate_rejection")
                    RerouteResponseParser.requireKeys(rejectionJson, setOf("reason"), "candidate_rejection")
                    require(
                        RerouteResponseParser.requireInt(evidence.get("active_leg_index"), "active_leg_index") ==
                            context.activeLegIndex
                    )
                    require(passthroughIndices == context.originalRouteContext.passthroughLegIndices)
                    val reason = CandidateRejectionReason.fromWireValue(
                        RerouteResponseParser.requiredString(rejectionJson, "reason")
                    )
                    // The timeline is kept as its JSON string, unparsed.
                    val phaseTimeline = RerouteResponseParser.requiredObject(evidence, "phase_timeline").toString()
                    rejection = CandidateRejectionEvidence(
                        context.activeLegIndex,
                        candidateEvidence,
                        reason,
                        passthroughIndices,
                        phaseTimeline
                    )
                } else {
                    // In accepted responses, temporary_terminal_step is the only optional evidence
                    // key.
                    RerouteResponseParser.requireExactKeys(
                        evidence,
                        RerouteResponseParser.acceptedEvidenceKeys,
                        setOf("temporary_terminal_step"),
                        "reroute_evidence"
                    )
                    val candidateEvidence = RerouteResponseParser.parseCandidate(
                        RerouteResponseParser.requiredObject(evidence, "candidate"),
                        context.candidate,
                        metric
                    )
                    // Step mappings are parsed with the sent candidate; their output indices are
                    // range-checked against the prefix leg further down.
                    val stepMappings = RerouteResponseParser.parseStepSourceMappings(
                        RerouteResponseParser.requiredArray(evidence, "step_source_mappings"),
                        context.candidate
                    )
                    // Every proof field is required and read before any is judged. The fields are
                    // then checked against fixed rules and against the continuity requirement that
                    // was sent.
                    val proofJson = RerouteResponseParser.requiredObject(evidence, "continuity_proof")
                    RerouteResponseParser.requireKeys(
                        proofJson,
                        setOf(
                            "proof_source", "matched_from_along_m", "matched_to_along_m",
                            "prefix_start_coordinate", "prefix_terminal_coordinate",
                            "reference_start_coordinate", "rejoin_coordinate", "branch_free", "monotonic",
                            "incoming_heading_delta_deg", "max_lateral_deviation_m", "length_ratio",
                            "max_backtrack_m", "edge_sequence_match"
                        ),
                        "continuity_proof"
                    )
                    val proofSource = RerouteResponseParser.requiredString(proofJson, "proof_source")
                    val matchedFrom = RerouteResponseParser.requiredDouble(proofJson, "matched_from_along_m")
                    val matchedTo = RerouteResponseParser.requiredDouble(proofJson, "matched_to_along_m")
                    val prefixStart = RerouteResponseParser.parseCoordinate(
                        RerouteResponseParser.requiredObject(proofJson, "prefix_start_coordinate")
                    )
                    val prefixTerminal = RerouteResponseParser.parseCoordinate(
                        RerouteResponseParser.requiredObject(proofJson, "prefix_terminal_coordinate")
                    )
                    val referenceStart = RerouteResponseParser.parseCoordinate(
                        RerouteResponseParser.requiredObject(proofJson, "reference_start_coordinate")
                    )
                    val rejoin = RerouteResponseParser.parseCoordinate(
                        RerouteResponseParser.requiredObject(proofJson, "rejoin_coordinate")
                    )
                    val branchFree = RerouteResponseParser.requiredBoolean(proofJson, "branch_free")
                    val monotonic = RerouteResponseParser.requiredBoolean(proofJson, "monotonic")
                    val headingDelta = RerouteResponseParser.requiredDouble(proofJson, "incoming_heading_delta_deg")
                    val lateralDeviation = RerouteResponseParser.requiredDouble(proofJson, "max_lateral_deviation_m")
                    val lengthRatio = RerouteResponseParser.requiredDouble(proofJson, "length_ratio")
                    val backtrack = RerouteResponseParser.requiredDouble(proofJson, "max_backtrack_m")
                    val edgeSequenceMatch = RerouteResponseParser.requiredBoolean(proofJson, "edge_sequence_match")
                    val proof = ContinuityProof(
                        proofSource, matchedFrom, matchedTo, prefixStart, prefixTerminal, referenceStart, rejoin,
                        branchFree, monotonic, headingDelta, lateralDeviation, lengthRatio, backtrack,
                        edgeSequenceMatch
                    )
                    // Only corridor-geometry proofs pass. The matched range must start at 0 or
                    // later and be non-empty, the path must be branch-free and monotonic, the
                    // measures non-negative and the length ratio positive. edge_sequence_match
                    // must be false, in line with require_edge_sequence_match false in the
                    // request.
                    require(proofSource == "corridor_geometry")
                    require(matchedFrom >= 0.0 && matchedTo > matchedFrom)
                    require(branchFree && monotonic)
                    require(headingDelta >= 0.0 && lateralDeviation >= 0.0)
                    require(lengthRatio > 0.0 && backtrack >= 0.0)
                    require(!edgeSequenceMatch)
                    val expectedContinuity = context.candidate.continuityRequirement
                    // The matched along-range must equal the requested reference range within
                    // 0.001. With a requested start of 120.0, 120.0005 passes and 120.002 fails.
                    require(abs(matchedFrom - expectedContinuity.referenceStartAlongM) < 0.001)
                    require(abs(matchedTo - expectedContinuity.referenceEndAlongM) < 0.001)
                    // The reference start and rejoin coordinates may each lie at most 3.0 from the
                    // sent ones, measured with the input's metric.
                    require(
                        GeometryMath.distance(
                            RerouteResponseParser.toLatLon(referenceStart),
                            RerouteResponseParser.toLatLon(expectedContinuity.referenceStartCoordinate),
                            metric
                        ) <= 3.0
                    )
                    require(
                        GeometryMath.distance(
                            RerouteResponseParser.toLatLon(rejoin),
                            RerouteResponseParser.toLatLon(expectedContinuity.rejoinCoordinate),
                            metric
                        ) <= 3.0
                    )
                    require(headingDelta <= 5.0)
                    require(lateralDeviation <= 3.0)
                    require(backtrack <= 1.0)
                    require(!edgeSequenceMatch)
                    // An optional temporary terminal step must be the native arrive step, be
                    // marked terminal_only, and lie within 3.0 of the candidate's rejoin point.
                    val terminalStep = if (evidence.has("temporary_terminal_step")) {
                        val stepJson = RerouteResponseParser.requiredObject(evidence, "temporary_terminal_step")
                        val candidate = context.candidate
                        RerouteResponseParser.requireKeys(
                            stepJson,
                            setOf("output_step_index", "identity", "coordinate", "maneuver_type", "terminal_only"),
                            "temporary_terminal_step"
                        )
                        require(
                            RerouteResponseParser.requiredString(stepJson, "identity") ==
                                "native_temporary_destination"
                        )
                        require(RerouteResponseParser.requiredString(stepJson, "maneuver_type") == "arrive")
                        require(RerouteResponseParser.requiredBoolean(stepJson, "terminal_only"))
                        val coordinate = RerouteResponseParser.parseCoordinate(
                            RerouteResponseParser.requiredObject(stepJson, "coordinate")
                        )
                        require(
                            GeometryMath.distance(
                                LatLon(coordinate.latitude, coordinate.longitude),
                                RerouteResponseParser.toLatLon(candidate.rejoinPoint),
                                metric
                            ) <= 3.0
                        )
                        // output_step_index is not range-checked here; it is tied to the last step
                        // of the parsed prefix leg below.
                        TemporaryTerminalStep(
                            RerouteResponseParser.requireInt(stepJson.get("output_step_index"), "output_step_index"),
                            coordinate
                        )
                    } else {
                        null
                    }
                    // As in the rejection branch, the active leg and the passthrough list must
                    // echo the request exactly.
                    require(
                        RerouteResponseParser.requireInt(evidence.get("active_leg_index"), "active_leg_index") ==
                            context.activeLegIndex
                    )
                    require(passthroughIndices == context.originalRouteContext.passthroughLegIndices)
                    // The prefix leg is parsed only after the evidence checks pass, using the
                    // original route parameters.
                    val leg = RouteLegJsonParser.parse(
                        RerouteResponseParser.requiredObject(root, "reroute_prefix_leg"),
                        routeParams
                    )
                    // With a leg of 5 steps, mappings may point to steps 0..4, a terminal step
                    // must be step 4, and no mapping may point to it. A leg with no steps fails.
                    val stepCount = leg.steps().orEmpty().size
                    require(stepCount > 0)
                    for (mapping in stepMappings) {
                        require(mapping.outputStepIndex in 0 until stepCount)
                    }
                    require(terminalStep == null || terminalStep.outputStepIndex == stepCount - 1)
                    for (mapping in stepMappings) {
                        require(terminalStep == null || mapping.outputStepIndex != terminalStep.outputStepIndex)
                    }
                    val phaseTimeline = RerouteResponseParser.requiredObject(evidence, "phase_timeline").toString()
                    acceptance = CandidateAcceptanceEvidence(
                        context.activeLegIndex,
                        candidateEvidence,
                        stepMappings,
                        proof,
                        terminalStep,
                        passthroughIndices,
                        phaseTimeline
                    )
                    prefixLeg = leg
                }
                val response = RerouteResponse(resultKind, prefixLeg, acceptance, rejection, fingerprint, passthroughIndices)
                // The fingerprint must equal the current guidance config's, so a response produced
                // under different guidance settings is never merged.
                require(fingerprint == input.guidanceConfig.fingerprint()) {
                    "reroute guidance config fingerprint mismatch"
                }
                // Only accepted kinds are merged; a rejection falls through to record its reason
                // and then tries the leg-end fallback.
                if (resultKind != RouteResultKind.CANDIDATE_REJECTED) {
                    // onSdkMerge runs before the merge is attempted, so it fires even when the
                    // merge then fails.
                    onSdkMerge()
                    val mergedRoute = try {
                        CandidateRouteMerger.merge(
                            input.baseRoute,
                            selected,
                            response,
                            input.routeParams,
                            input.metric
                        ).route
                    } catch (failure: PlatformRouteMerger.TerminalRejoinMergeFailure) {
                        // A terminal-rejoin merge failure is recorded as an SDK_MERGE rejection
                        // when diagnostics are on and then rethrown. It does not fall back to the
                        // leg-end route.
                        if (input.collectDiagnostics) {
                            recordDiagnostics(
                                RerouteDebugDiagnostics.snapshot(
                                    requestPayload, responseJson, context, null,
                                    RerouteDebugValidationStage.SDK_MERGE,
                                    RerouteDebugValidationStatus.REJECTED,
                                    attemptKind, callCounter.normalCallCount, callCounter.fallbackCallCount,
                                    selection = state,
                                    rejectionReason = null,
                                    mergeFailure = failure,
                                    baseRoute = input.baseRoute
                                )
                            )
                        }
                        throw failure
                    }
                    // On success the result holds the merged route with the raw request and
                    // response, the step context set and the leg-end slot null.
                    return RerouteAttemptResult(
                        mergedRoute, requestPayload, responseJson,
                        context, null, attemptKind,
                        callCounter.normalCallCount, callCounter.fallbackCallCount, callCounter.fullReplacementCallCount,
                        null, null, state
                    )
                }
                // Only rejected responses reach this point, so rejection is always set.
                val rejectionEvidence = requireNotNull(rejection)
                val reason = rejectionEvidence.reason
                // The reason is kept for the fallback and full-replacement results built below.
                autonomousRejection = reason
                if (input.collectDiagnostics) {
                    recordDiagnostics(
                        RerouteDebugDiagnostics.snapshot(
                            requestPayload, responseJson, context, null,
                            RerouteDebugValidationStage.NATIVE_REROUTE,
                            RerouteDebugValidationStatus.REJECTED,
                            attemptKind, callCounter.normalCallCount, callCounter.fallbackCallCount,
                            selection = state,
                            rejectionReason = reason,
                            baseRoute = input.baseRoute
                        )
                    )
                }
                // The new failure names the candidate and reason, for example "candidate_id=7
                // reason=<wire value>", and becomes the primary failure for the fallbacks.
                candidateFailure = NavigationException.ExecutionFailed(
                    "Offline reroute candidate rejected",
                    "candidate_id=${context.candidate.candidateId} reason=${reason.wireValue}"
                )
            }
        }

        // The leg-end context from selection is used for the fallback even when no leg-end
        // candidate was chosen.
        val legEndContext = state.legEndContext
        try {
            // Any throwable from the guard means the leg-end fallback is not run.
            LegEndFallbackGuard.check(input.currentPosition, legEndContext, input.fallbackPolicy, input.metric)
        } catch (fallbackFailure: Throwable) {
            // If the guard's failure is not an abort kind, full replacement is tried with the
            // combined failure. Otherwise the combined failure is rethrown. For Interrupted or
            // CancellationException, that is the guard failure itself. For EngineSuperseded or
            // Error, it is the candidate failure carrying the guard failure as suppressed.
            candidateFailure = prioritizeFailure(candidateFailure, fallbackFailure)
            if (!fallbackFailure.isAbortFailure()) {
                return executeFullReplacement(input, callCounter, state, candidateFailure, autonomousRejection)
            }
            throw candidateFailure
        }
        return try {
            requireCurrent()
            remainingMs("leg_end_initial_route")
            // The call is counted as FALLBACK_LEG_END before it runs, so a failing call is still
            // counted. The result keeps any native rejection reason.
            callCounter.record(RerouteSdkCallKind.FALLBACK_LEG_END)
            val initial = invokeLegEndInitialRoute(legEndContext, RerouteAttemptKind.FALLBACK_LEG_END)
            RerouteAttemptResult(
                initial.route, initial.requestJson, initial.responseJson,
                null, legEndContext, RerouteAttemptKind.FALLBACK_LEG_END,
                callCounter.normalCallCount, callCounter.fallbackCallCount, callCounter.fullReplacementCallCount,
                null, autonomousRejection, state
            )
        } catch (fallbackFailure: Throwable) {
            // Abort failures propagate as thrown. Others are combined with the candidate failure;
            // for a Timeout, this means the Timeout becomes the reported failure.
            if (fallbackFailure.isAbortFailure()) throw fallbackFailure
            candidateFailure = prioritizeFailure(candidateFailure, fallbackFailure)
            executeFullReplacement(input, callCounter, state, candidateFailure, autonomousRejection)
        }
    }

    // This is the last resort, and it is also called directly from the leg-end candidate path. The
    // call is counted before it runs, and the native domain route is converted into the route
    // returned in the result.
    fun executeFullReplacement(
        input: RerouteAttemptRequest,
        callCounter: SdkCallCounter,
        selection: CandidateSelection,
        candidateNativeFailure: Throwable,
        automaticCandidateRejectionReason: CandidateRejectionReason?
    ): RerouteAttemptResult {
        requireCurrent()
        // When the policy forbids full replacement, the incoming failure is rethrown unchanged and
        // no call is counted.
        if (!input.fallbackPolicy.allowFullReplacement) throw candidateNativeFailure
        callCounter.record(RerouteSdkCallKind.FULL_REMAINING_ROUTE)
        try {
            // The pair supplies the native initial-route result, which gives the raw JSON, and the
            // domain route. The domain route is both converted for the route slot and returned as
            // is.
            val (initial, domainRoute) = invokeFullRemainingRoute()
            return RerouteAttemptResult(
                FullReplacementRoutes.toDirectionsRoute(initial.route, domainRoute),
                initial.requestJson,
                initial.responseJson,
                null,
                null,
                RerouteAttemptKind.FULL_REMAINING_ROUTE,
                callCounter.normalCallCount,
                callCounter.fallbackCallCount,
                callCounter.fullReplacementCallCount,
                domainRoute,
                automaticCandidateRejectionReason,
                selection
            )
        } catch (error: Throwable) {
            // Any failure here is surfaced as a full-replacement failure carrying the candidate failure.
            if (error is FullReplacementFailed) throw error
            // Throwable.addSuppressed rejects suppressing an exception into itself, which is why
            // the identity check is needed.
            if (error !== candidateNativeFailure) error.addSuppressed(candidateNativeFailure)
            throw FullReplacementFailed(error)
        }
    }

    /**
     * Calls the native step-candidate reroute; a native error is recorded as diagnostics when
     * enabled and rethrown as [CandidateNativeFailure].
     */
    fun invokeStepCandidateNative(
        input: RerouteAttemptRequest,
        requestJson: String,
        selection: RejoinCandidateContext,
        sdkCallKind: RerouteSdkCallKind,
        attemptKind: RerouteAttemptKind,
        callCounter: SdkCallCounter,
        selectionState: CandidateSelection
    ): String {
        // The currency check, phase report and counter update all happen before invoking, so a
        // failing native call still counts.
        requireCurrent()
        remainingMs("native_request")
        callCounter.record(sdkCallKind)

        try {
            // The injected function receives only the request string; every other parameter serves
            // counting and diagnostics.
            return invokeStepCandidateNative.invoke(requestJson)
        } catch (error: NativeException) {
            // Diagnostics capture a copy of the request object, the native code and parsed error
            // JSON, merge diagnostics and the candidate plan. Error JSON that is null, blank or
            // not a JSON object is recorded as JSON null.
            if (input.collectDiagnostics) {
                val errorCode = error.errorCode
                val errorJson = error.errorJson
                val normalCallCount = callCounter.normalCallCount
                val fallbackCallCount = callCounter.fallbackCallCount
                val requestContext = JSONObject(requestJson).getJSONObject("request")
                val parsedErrorJson: Any = if (errorJson != null && errorJson.isNotBlank()) {
                    runCatching { JSONObject(errorJson) }.getOrNull() ?: JSONObject.NULL
                } else {
                    JSONObject.NULL
                }
                val diagnostics = JSONObject()
                    .put("request_context", JSONObject(requestContext.toString()))
                    .put(
                        "native_error",
                        JSONObject().put("error_code", errorCode).put("error_json", parsedErrorJson)
                    )
                    .put("merge_diagnostics", RerouteDebugDiagnostics.mergeDiagnostics(selection, null, null, null))
                    .put("candidate_plan", CandidatePlanDiagnostics.toJson(selectionState) ?: JSONObject.NULL)
                    .put(
                        "execution_diagnostics",
                        JSONObject().put("attempt_kind", attemptKind.wireValue)
                            .put("normal_call_count", normalCallCount)
                            .put("fallback_call_count", fallbackCallCount)
                            .put("full_replacement_call_count", 0)
                            .put("candidate_rejection_reason", JSONObject.NULL)
                    )
                    .put("validation_stage", RerouteDebugValidationStage.NATIVE_REROUTE.wireValue)
                    .put("validation_status", RerouteDebugValidationStatus.REJECTED.wireValue)
                    .toString()
                recordDiagnostics(diagnostics)
            }
            // When parse returns null, the failure is ORDINARY with code
            // malformed_native_reroute_error_envelope and empty details. A parsed envelope
            // supplies its own termination cause, code and details, and its code and details are
            // nested in the exception's error JSON.
            val envelope = NativeErrorEnvelope.parse(error.errorJson)
            val failure = if (envelope == null) {
                InvocationFailure(
                    FailureSourceDomain.NATIVE,
                    TerminationCause.ORDINARY,
                    "malformed_native_reroute_error_envelope",
                    JSONObject(),
                    error.errorCode,
                    NavigationException.fromNative(error.errorCode, error.errorJson)
                )
            } else {
                val nativeFailure = NavigationException.fromNative(
                    error.errorCode,
                    JSONObject()
                        .put(
                            "error",
                            JSONObject().put("message", "Native reroute failed")
                                .put(
                                    "details",
                                    JSONObject().put("native_error_code", envelope.code)
                                        .put("native_details", envelope.details)
                                )
                        )
                        .toString()
                )
                InvocationFailure(
                    FailureSourceDomain.NATIVE,
                    envelope.cause,
                    envelope.code,
                    envelope.details,
                    error.errorCode,
                    nativeFailure
                )
            }
            // Callers see only CandidateNativeFailure; executeReroute reads its termination cause
            // to choose between aborting and falling back.
            throw CandidateNativeFailure(failure)
        }
    }
}
