/*
 * Merges a server reroute response into an existing multi-leg route and returns the rebuilt route.
 * Both entry points check the parsed response metadata against the context captured at prepare
 * time, using require calls that throw IllegalArgumentException on the first mismatch. Only after
 * every check passes is the active leg rebuilt by a splicer or the leg-end merger. The rebuilt leg
 * is followed by the untouched later legs, and assembleRoute recomputes totals and geometry.
 * Validation always happens before any leg is built, so a rejected response never yields a partial
 * route.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.kits.directions.models.RouteLeg
import ai.garvevel.navigation.core.offline.guidance.LatLng
import java.util.Locale

/**
 * Stateless, so calls may run concurrently. Each call depends only on its arguments and on the
 * helper objects it invokes.
 */
internal object PlatformLegMergeEngine {
    fun merge(
        baseRoute: DirectionsRoute,
        parsed: ParsedRerouteResponse,
        preparedContext: PreparedRerouteContext,
    ): DirectionsRoute {
        val meta = parsed.meta
        val k_D = meta.kD
        val k_F = meta.kF
        // Computed before the rejoin checks because the leg-end fallback response carries no
        // k_C/k_F/k_D. Those index checks must be skipped on that path.
        val legEndFallbackMode = meta.selectionMode == RerouteSelectionMode.LEG_END_FALLBACK

        val baseLegs = baseRoute.legs().orEmpty()
        // The prepared context was built from the same baseline route. A different leg count means
        // the route changed between prepare and merge, so indices stored in the context could no
        // longer be trusted.
        require(baseLegs.size == preparedContext.routeContext.baselineLegCount) {
            "baseline leg count changed after prepare"
        }
        require(meta.activeLegIndex == preparedContext.activeLegIndex) {
            "active_leg_index differs from prepared context"
        }
        require(meta.activeLegIndex == preparedContext.routeContext.activeLegIndex) {
            "prepared active_leg_index is inconsistent"
        }
        // Guards every later baseLegs[meta.activeLegIndex] lookup. It also rejects a route with no
        // legs, because indices is then empty.
        require(meta.activeLegIndex in baseLegs.indices) { "active_leg_index out of range" }
        // Runs before the fallback branch, so contract fields are compared for fallback responses
        // too when the prepared version is 2 or higher.
        validateDContract(meta, preparedContext)

        if (legEndFallbackMode) {
            // A rejoin prepare can still receive a leg-end fallback when rejoining failed on the
            // server. The fallback context is rebuilt from the rejoin context, and only the
            // native_rejoin_failed trigger is accepted here.
            return mergeFallbackVariant(
                baseRoute = baseRoute,
                parsed = parsed,
                fallbackContext = PreparedLegEndFallbackContext(
                    activeLegIndex = preparedContext.activeLegIndex,
                    baselineLegCount = preparedContext.routeContext.baselineLegCount,
                    passthroughLegIndices = preparedContext.routeContext.passthroughLegIndices,
                    legEndAlongM = preparedContext.routeContext.legEndAlongM,
                    legEnd = preparedContext.routeContext.legEnd,
                ),
                expectedTrigger = "native_rejoin_failed",
            )
        }

        // The step count of the active leg bounds k_C, k_F and k_D.
        val baseSteps = baseLegs[meta.activeLegIndex].steps().orEmpty()

        require(meta.hasRejoinIndices) { "rejoin response missing k_C/k_F/k_D" }
        // The range is inclusive of size, so an index may point just past the last step. For
        // example, with 7 steps any value from 0 to 7 passes, and 8 fails.
        require(k_D in 0..baseSteps.size) { "k_D out of active-leg step range" }
        require(meta.kC in 0..baseSteps.size) { "k_C out of active-leg step range" }
        require(k_F in 0..baseSteps.size) { "k_F out of active-leg step range" }
        require(k_D >= meta.kC) { "k_D must not precede k_C" }
        // The response must name the same D step that prepare chose as the window end. Otherwise
        // the splice point would not match the window the prefix was computed for.
        require(k_D == preparedContext.kD) {
            "rejoin_meta.k_D ($k_D) != prepare k_win_end (${preparedContext.kD})"
        }

        // Every leg after the active one must be passed through unchanged.
        val expectedPassthrough = ((meta.activeLegIndex + 1) until baseLegs.size).toList()
        // Example: with 4 legs and active index 1, the expected list is [2, 3]. Both the prepared
        // list and the response list must equal it exactly, including order.
        require(preparedContext.routeContext.passthroughLegIndices == expectedPassthrough) {
            "prepared passthrough_leg_indices mismatch"
        }
        require(meta.passthroughLegIndices == expectedPassthrough) {
            "passthrough_leg_indices mismatch expected=$expectedPassthrough " +
                "actual=${meta.passthroughLegIndices}"
        }

        // Enforces F ≤ window end ≤ D-selection end ≤ leg end along the leg, with 0.001 m slack at
        // each step to absorb floating-point rounding.
        require(
            preparedContext.candidateBandEndM <= preparedContext.windowEndM + 0.001 &&
                preparedContext.windowEndM <= preparedContext.dSelectionEndM + 0.001 &&
                preparedContext.dSelectionEndM <= preparedContext.routeContext.legEndAlongM +
                    0.001,
        ) {
            "prepared F/D/E/leg_end ordering invalid"
        }

        // Corridor proofs exist only from contract version 2 on. Older contexts skip this check,
        // just as validateDContract returns early for them.
        if (preparedContext.dContractVersion >= 2) {
            validateCorridorContinuityProof(
                proof = requireNotNull(meta.corridorContinuityProof) { "corridor_continuity_proof_missing" },
                requirement = requireNotNull(preparedContext.corridorContinuityRequirement) {
                    "prepared corridor continuity requirement missing"
                },
            )
        }

        // The when is exhaustive over DSelectionMode, so adding a mode forces a decision here.
        // Only LEG_END accepts the short-circuit selection, and every other mode rejects it.
        when (preparedContext.dSelectionMode) {
            DSelectionMode.LEG_END -> {
                require(meta.selectionMode == RerouteSelectionMode.LEG_END_SHORT_CIRCUIT) {
                    "prepare LEG_END only accepts leg_end_short_circuit"
                }
            }
            DSelectionMode.COMPLETE_BOUNDARY,
            DSelectionMode.IN_STEP_BOUNDARY,
            -> {
                require(meta.selectionMode != RerouteSelectionMode.LEG_END_SHORT_CIRCUIT) {
                    "non-leg-end D rejects leg_end_short_circuit"
                }
            }
            DSelectionMode.GUIDANCE_RECOVERABLE_R1,
            DSelectionMode.GUIDANCE_RECOVERABLE_R2,
            DSelectionMode.GUIDANCE_RECOVERABLE_R3,
            -> {
                require(meta.selectionMode != RerouteSelectionMode.LEG_END_SHORT_CIRCUIT) {
                    "recoverable prepare rejects leg_end_short_circuit"
                }
                // The recoverable branch needs the response's maneuver risk to equal the one seen
                // at prepare. validateRecoverableGuidance branches on the prepared risk.
                require(meta.maneuverRisk == preparedContext.maneuverRisk) {
                    "recoverable maneuver_risk differs from prepare"
                }
                // Both proof and requirement must be present. A missing one throws with its own
                // message before any field is compared.
                validateApproachProof(
                    proof = requireNotNull(meta.approachProof) { "approach_proof_missing" },
                    requirement = requireNotNull(preparedContext.approachProofRequirement) {
                        "prepared approach proof requirement missing"
                    },
                    prefixSteps = parsed.prefixLeg.steps().orEmpty(),
                    preparedContext = preparedContext,
                )
                validateRecoverableGuidance(parsed.prefixLeg, preparedContext)
            }
            DSelectionMode.GUIDANCE_SAFE_BOUNDARY -> {
                require(meta.selectionMode != RerouteSelectionMode.LEG_END_SHORT_CIRCUIT) {
                    "guidance-safe prepare rejects leg_end_short_circuit"
                }
            }
        }

        // LEG_END and COMPLETE_BOUNDARY share the complete-boundary splicer. Only a D inside a
        // step needs the in-step splicer.
        val mergedActiveLeg = when (preparedContext.dSelectionKind) {
            DSelectionKind.LEG_END,
            DSelectionKind.COMPLETE_BOUNDARY,
            -> CompleteBoundarySplicer.splice(
                prefixLeg = parsed.prefixLeg,
                baseActiveLeg = baseLegs[meta.activeLegIndex],
                preparedContext = preparedContext,
                meta = meta,
            )
            DSelectionKind.IN_STEP_BOUNDARY -> InStepBoundarySplicer.splice(
                prefixLeg = parsed.prefixLeg,
                baseActiveLeg = baseLegs[meta.activeLegIndex],
                preparedContext = preparedContext,
                meta = meta,
            )
        }

        // The output starts at the merged active leg. Legs before the active index are not carried
        // into the result.
        val outLegs = buildList {
            add(mergedActiveLeg)
            for (index in (meta.activeLegIndex + 1) until baseLegs.size) {
                add(baseLegs[index])
            }
        }

        return assembleRoute(baseRoute = baseRoute, outLegs = outLegs)
    }

    /**
     * Entry point for when prepare found no D. Only a leg-end fallback carrying the prepare_no_d
     * trigger is accepted.
     */
    fun mergeFallback(
        baseRoute: DirectionsRoute,
        parsed: ParsedRerouteResponse,
        fallbackContext: PreparedLegEndFallbackContext,
    ): DirectionsRoute {
        return mergeFallbackVariant(
            baseRoute = baseRoute,
            parsed = parsed,
            fallbackContext = fallbackContext,
            expectedTrigger = "prepare_no_d",
        )
    }

    /**
     * Shared by both callers, which differ only in expectedTrigger. The trigger also selects the
     * error text, so a failure names the path that rejected it.
     */
    private fun mergeFallbackVariant(
        baseRoute: DirectionsRoute,
        parsed: ParsedRerouteResponse,
        fallbackContext: PreparedLegEndFallbackContext,
        expectedTrigger: String,
    ): DirectionsRoute {
        val meta = parsed.meta
        require(meta.selectionMode == RerouteSelectionMode.LEG_END_FALLBACK) {
            if (expectedTrigger == "prepare_no_d") {
                "prepare_no_d only accepts leg_end_fallback"
            } else {
                "rejoin prepare only accepts leg_end_fallback"
            }
        }
        // A fallback response must not carry rejoin indices. The leg-end merger does not use them,
        // and their presence would signal a mixed-up response.
        require(!meta.hasRejoinIndices) { "leg_end_fallback must omit k_C/k_F/k_D" }
        require(meta.legEndFallbackTrigger == expectedTrigger) {
            if (expectedTrigger == "prepare_no_d") {
                "prepare_no_d fallback trigger mismatch"
            } else {
                "rejoin prepare only accepts native_rejoin_failed fallback trigger"
            }
        }
        require(meta.activeLegIndex == fallbackContext.activeLegIndex) {
            "active_leg_index differs from fallback prepare"
        }

        val baseLegs = baseRoute.legs().orEmpty()
        require(baseLegs.size == fallbackContext.baselineLegCount) {
            "baseline leg count changed after fallback prepare"
        }
        require(fallbackContext.activeLegIndex in baseLegs.indices) {
            "fallback active_leg_index out of range"
        }
        val expectedPassthrough = ((fallbackContext.activeLegIndex + 1) until baseLegs.size).toList()
        // Both the prepared and the response passthrough lists must equal the computed list, so
        // the later legs appended below are exactly the ones both sides agreed on.
        require(
            fallbackContext.passthroughLegIndices == expectedPassthrough &&
                meta.passthroughLegIndices == expectedPassthrough,
        ) {
            "passthrough_leg_indices mismatch"
        }

        val mergedActiveLeg = LegEndReplacementMerger.merge(
            prefixLeg = parsed.prefixLeg,
            baseActiveLeg = baseLegs[fallbackContext.activeLegIndex],
            fallbackContext = fallbackContext,
            meta = meta,
        )
        val outLegs = buildList {
            add(mergedActiveLeg)
            // Iterates the validated expected list rather than either input list, though all three
            // are equal at this point.
            expectedPassthrough.forEach { add(baseLegs[it]) }
        }
        return assembleRoute(baseRoute = baseRoute, outLegs = outLegs)
    }

    /**
     * Rebuilds top-level totals from the new legs. A leg with null duration or distance counts as
     * 0, so two legs of 300.0 s and null sum to 300.0 s.
     */
    private fun assembleRoute(
        baseRoute: DirectionsRoute,
        outLegs: List<RouteLeg>,
    ): DirectionsRoute {
        val totalDuration = outLegs.fold(0.0) { acc, leg -> acc + (leg.duration() ?: 0.0) }
        val totalDistance = outLegs.fold(0.0) { acc, leg -> acc + (leg.distance() ?: 0.0) }
        // Each leg's geometry is derived from its steps, and a leg with null steps contributes an
        // empty list. The per-leg results are then rolled into one route geometry.
        val rolledGeometry = PlatformActiveLegMerger.rollupRouteGeometry(
            outLegs.map { leg -> PlatformActiveLegMerger.legGeometryFromSteps(leg.steps() ?: emptyList()) },
        )

        val routeBuilder = baseRoute.toBuilder()
            .legs(outLegs)
            .routeOptions(baseRoute.routeOptions())
            .duration(totalDuration)
            .distance(totalDistance)
        // An empty rollup leaves the geometry that toBuilder carried over from the base route
        // rather than setting an empty one.
        if (rolledGeometry.isNotEmpty()) {
            routeBuilder.geometry(rolledGeometry)
        }
        val route = routeBuilder.build()
        // Validation runs on the built route, so a splice that produced an inconsistent route
        // throws here instead of being returned.
        RouteAssemblyValidator.validate(route)
        return route
    }

    private fun validateDContract(
        meta: RejoinMeta,
        preparedContext: PreparedRerouteContext,
    ) {
        // Contexts below version 2 carry no D identity fields, so nothing is compared for them.
        if (preparedContext.dContractVersion < 2) {
            return
        }
        require(meta.dContractVersion == preparedContext.dContractVersion) {
            "d_contract_version differs from prepare"
        }
        require(meta.dSelectionKind == preparedContext.dSelectionKind) {
            "d_selection_kind differs from prepare"
        }
        require(meta.dIdentity == preparedContext.dIdentity) {
            "d_identity differs from prepare"
        }
        // Counts are optional, but when present they must be non-negative. Null, 0 and 5 pass,
        // while -1 fails.
        require(meta.cAttemptCount == null || meta.cAttemptCount >= 0) { "c_attempt_count invalid" }
        require(meta.bambooInvocationCount == null || meta.bambooInvocationCount >= 0) {
            "bamboo_invocation_count invalid"
        }
    }

    private fun validateCorridorContinuityProof(
        proof: CorridorContinuityProof,
        requirement: CorridorContinuityProofRequirement,
    ) {
        // Only proofs backed by an edge sequence or corridor geometry are accepted. Any other
        // source string fails.
        require(proof.proofSource in setOf("edge_sequence", "corridor_geometry")) {
            "corridor continuity proof source is not geometry-backed"
        }
        require(proof.branchFree && proof.monotonic) { "corridor_path_not_monotonic" }
        // Checked first because NaN makes every later comparison and range test false. Without
        // this check, a NaN would fail with a misleading message instead of this one.
        require(
            listOf(
                proof.matchedFromAlongM,
                proof.matchedToAlongM,
                proof.prefixStartCoordinate.lat,
                proof.prefixStartCoordinate.lon,
                proof.prefixTerminalCoordinate.lat,
                proof.prefixTerminalCoordinate.lon,
                proof.baseFCoordinate.lat,
                proof.baseFCoordinate.lon,
                proof.baseDCoordinate.lat,
                proof.baseDCoordinate.lon,
                proof.incomingHeadingDeltaDeg,
                proof.maxLateralDeviationM,
                proof.lengthRatio,
                proof.maxBacktrackM,
            ).all { it.isFinite() },
        ) {
            "corridor continuity proof contains non-finite value"
        }
        require(proof.matchedFromAlongM <= proof.matchedToAlongM) {
            "corridor continuity along range invalid"
        }
        // Tolerance is 3 m either way. With a reference start of 120.0, a matchedFrom of 122.5
        // passes and 123.5 fails.
        require(kotlin.math.abs(proof.matchedFromAlongM - requirement.referenceStartAlongM) <= 3.0) {
            "corridor proof does not start at F"
        }
        require(kotlin.math.abs(proof.matchedToAlongM - requirement.referenceEndAlongM) <= 3.0) {
            "corridor proof does not terminate at D"
        }
        // The ranges start at 0.0, so a negative heading delta, deviation or backtrack fails as
        // well as one above the limit.
        require(proof.incomingHeadingDeltaDeg in 0.0..requirement.maxHeadingDeltaDeg) {
            "corridor_heading_mismatch"
        }
        require(proof.maxLateralDeviationM in 0.0..requirement.maxLateralDeviationM) {
            "corridor_geometry_mismatch"
        }
        // Example: with maxLengthRatioDelta 0.1, a ratio of 1.08 passes and 0.85 fails. A ratio of
        // 0 or below is always rejected.
        require(proof.lengthRatio > 0.0 && kotlin.math.abs(proof.lengthRatio - 1.0) <= requirement.maxLengthRatioDelta) {
            "corridor_length_ratio_mismatch"
        }
        require(proof.maxBacktrackM in 0.0..requirement.maxBacktrackM) {
            "corridor_backtrack_exceeded"
        }
        // When edge matching is required, a corridor_geometry proof fails even if every other
        // check passed.
        if (requirement.requireEdgeSequenceMatch) {
            require(proof.proofSource == "edge_sequence" && proof.edgeSequenceMatch) {
                "corridor_edge_sequence_mismatch"
            }
        }

        val baseF = LatLng(requirement.fCoordinate.lat, requirement.fCoordinate.lon)
        val baseD = LatLng(requirement.dCoordinate.lat, requirement.dCoordinate.lon)
        val proofF = LatLng(proof.baseFCoordinate.lat, proof.baseFCoordinate.lon)
        val prefixStart = LatLng(proof.prefixStartCoordinate.lat, proof.prefixStartCoordinate.lon)
        val proofD = LatLng(proof.baseDCoordinate.lat, proof.baseDCoordinate.lon)
        val prefixTerminal = LatLng(proof.prefixTerminalCoordinate.lat, proof.prefixTerminalCoordinate.lon)
        // A chained check, each link strictly under 3 m. The prepared F must sit within 3 m of the
        // proof's F, and that F within 3 m of where the prefix starts, so the prefix start can be
        // up to about 6 m from the prepared F.
        require(ShapeAlongProjection.distanceM(baseF, proofF) < 3.0 &&
            ShapeAlongProjection.distanceM(proofF, prefixStart) < 3.0
        ) { "corridor_f_gap" }
        // The same chain at the other end ties the prepared D to the proof's D and then to the
        // prefix end. A gap here fails as seam_gap.
        require(ShapeAlongProjection.distanceM(baseD, proofD) < 3.0 &&
            ShapeAlongProjection.distanceM(proofD, prefixTerminal) < 3.0
        ) { "seam_gap" }
    }

    private fun validateApproachProof(
        proof: ApproachProof,
        requirement: ApproachProofRequirement,
        prefixSteps: List<LegStep>,
        preparedContext: PreparedRerouteContext,
    ) {
        require(proof.proofSource in setOf("edge_sequence", "full_step_geometry")) {
            "approach_proof source is not geometry-backed"
        }
        require(proof.fullStepMatch && proof.branchFree) { "approach_geometry_mismatch" }
        // The prefix range is half-open [start, end). Start must be a valid index, end must exceed
        // start by at least one, and end may equal the step count.
        require(
            proof.prefixStepStartIndex in prefixSteps.indices &&
                proof.prefixStepStartIndex + 1 <= proof.prefixStepEndIndex &&
                proof.prefixStepEndIndex <= prefixSteps.size,
        ) {
            "approach_proof prefix range invalid"
        }
        // Steps after the matched range may only be terminal-only fake arrives. When end equals
        // the step count, the list is empty and the check passes.
        val trailingSteps = prefixSteps.subList(proof.prefixStepEndIndex, prefixSteps.size)
        require(trailingSteps.all(PlatformActiveLegMerger::isTerminalOnlyFakeArrive)) {
            "approach_proof trailing prefix steps are not terminal-only fake arrive"
        }
        // The matched base range must be exactly the one prepare required, and it must end at the
        // prepared k_D.
        require(
            proof.baseStepStartIndex == requirement.baseStepStartIndex &&
                proof.baseStepEndIndex == requirement.baseStepEndIndex &&
                proof.baseStepEndIndex == preparedContext.kD,
        ) {
            "approach_proof base range differs from prepare"
        }
        // Example: a base range of 3 to 5 gives a length of 2. The prefix range must then also
        // span 2 (say 4 to 6), matchedFullStepCount must be 2, and minFullStepCount must be at
        // most 2.
        val matchLength = proof.baseStepEndIndex - proof.baseStepStartIndex
        require(
            proof.prefixStepEndIndex - proof.prefixStepStartIndex == matchLength &&
                proof.matchedFullStepCount == matchLength &&
                matchLength >= requirement.minFullStepCount,
        ) {
            "approach_proof full step count invalid"
        }
        require(listOf(
            proof.matchedFromAlongM,
            proof.matchedToAlongM,
            proof.incomingHeadingDeltaDeg,
            proof.maxLateralDeviationM,
            proof.lengthRatio,
            proof.prefixTerminalCoordinate.lat,
            proof.prefixTerminalCoordinate.lon,
            proof.baseDCoordinate.lat,
            proof.baseDCoordinate.lon,
        ).all { it.isFinite() }) { "approach_proof contains non-finite value" }
        // The check is strict, so a zero-length match is rejected.
        require(proof.matchedFromAlongM < proof.matchedToAlongM) { "approach path is not monotonic" }
        // The match must end strictly within 3 m of the prepared window end along the leg.
        require(kotlin.math.abs(proof.matchedToAlongM - preparedContext.windowEndM) < 3.0) {
            "approach proof does not terminate at D along"
        }
        require(proof.incomingHeadingDeltaDeg >= 0.0 &&
            proof.incomingHeadingDeltaDeg <= requirement.maxHeadingDeltaDeg
        ) { "approach_heading_mismatch" }
        require(proof.maxLateralDeviationM >= 0.0 &&
            proof.maxLateralDeviationM <= requirement.maxLateralDeviationM
        ) { "approach_geometry_mismatch" }
        require(proof.lengthRatio > 0.0) { "approach length ratio invalid" }
        // A null maxLengthRatioDelta skips the ratio bound. Only the positivity check above still
        // applies.
        requirement.maxLengthRatioDelta?.let { maxDelta ->
            require(kotlin.math.abs(proof.lengthRatio - 1.0) <= maxDelta) {
                "approach length ratio mismatch"
            }
        }
        if (requirement.requireEdgeSequenceMatch) {
            require(proof.proofSource == "edge_sequence" && proof.edgeSequenceMatch) {
                "edge_sequence_mismatch"
            }
        }
        // Same seam chain as in the corridor check. The prepared D links to the proof's D, which
        // links to the prefix's terminal coordinate, each strictly under 3 m.
        val preparedD = LatLng(preparedContext.dCoordinate.lat, preparedContext.dCoordinate.lon)
        val proofD = LatLng(proof.baseDCoordinate.lat, proof.baseDCoordinate.lon)
        val fakeArrive = LatLng(proof.prefixTerminalCoordinate.lat, proof.prefixTerminalCoordinate.lon)
        require(ShapeAlongProjection.distanceM(preparedD, proofD) < 3.0 &&
            ShapeAlongProjection.distanceM(proofD, fakeArrive) < 3.0
        ) { "seam_gap" }
    }

    /**
     * Checks that the prefix's guidance near D is compatible with the envelope captured at
     * prepare. It requires the envelope to be present.
     */
    internal fun validateRecoverableGuidance(
        prefixLeg: RouteLeg,
        preparedContext: PreparedRerouteContext,
    ) {
        val envelope = requireNotNull(preparedContext.guidanceEnvelope) {
            "recoverable guidance envelope missing"
        }
        // Drops arrive steps case-insensitively. A step with a null maneuver yields a null type,
        // which compares unequal to "arrive", so that step is kept.
        val nonFakeSteps = prefixLeg.steps().orEmpty().filter {
            !it.maneuver()?.type().equals("arrive", ignoreCase = true)
        }
        // Keeps steps whose maneuver point lies strictly within 3 m of the envelope target. Steps
        // with no location or an implausible coordinate are left out.
        val nearTarget = nonFakeSteps.filter { step ->
            val point = step.maneuver()?.location() ?: return@filter false
            if (!LatLngValidation.isPlausible(point.latitude(), point.longitude())) return@filter false
            ShapeAlongProjection.distanceM(
                LatLng(point.latitude(), point.longitude()),
                LatLng(envelope.fingerprint.target.lat, envelope.fingerprint.target.lon),
            ) < 3.0
        }
        // Under R1, every event near the target must match the fingerprint on type, modifier, exit
        // and road name. When there are no such steps, the check passes.
        if (preparedContext.maneuverRisk == ManeuverRisk.R1) {
            require(nearTarget.all { step ->
                val maneuver = requireNotNull(step.maneuver())
                // Type and modifier are trimmed and lowercased with Locale.ROOT, and exit is
                // turned into a string. The comparison is exact, so the fingerprint must hold
                // values in that same form.
                val type = maneuver.type()?.trim()?.lowercase(Locale.ROOT)
                val modifier = maneuver.modifier()?.trim()?.lowercase(Locale.ROOT)
                val exit = maneuver.exit()?.toString()
                val roadRef = step.name()?.trim()
                type == envelope.fingerprint.maneuverType &&
                    (modifier == envelope.fingerprint.modifier) &&
                    exit == envelope.fingerprint.exit &&
                    roadRef == envelope.fingerprint.roadRef
            }) { "guidance_event_conflict" }
        } else {
            // Under the other risks, the prefix may place no event at the target. Every non-arrive
            // step must also carry no voice, banner, lane, exit or destination guidance. Null
            // collections count as empty.
            require(nearTarget.isEmpty()) { "prefix_event_crosses_d" }
            require(nonFakeSteps.all { step ->
                (step.voiceInstructions()?.isEmpty() ?: true) &&
                    (step.maneuver()?.voiceInstructions()?.isEmpty() ?: true) &&
                    (step.bannerInstructions()?.isEmpty() ?: true) &&
                    step.intersections().orEmpty().all { intersection -> intersection.lanes().isNullOrEmpty() } &&
                    step.exits().isNullOrEmpty() &&
                    step.destinations().isNullOrBlank() &&
                    step.maneuver()?.exit() == null
            }) { "prefix_event_crosses_d" }
        }
    }
}
