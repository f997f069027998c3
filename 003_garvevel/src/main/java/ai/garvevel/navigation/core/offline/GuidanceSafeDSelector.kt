/*
 * Chooses the boundary D on the active leg where the tail entry begins, along with the step index
 * K that starts there. selectExpanded first checks whether D can sit at the leg end. If not, it
 * widens through three distance tiers of guidance-safe step starts, and finally, when allowed,
 * through recoverable maneuver candidates taken in R1, R2, R3 order. Safe candidates are filtered
 * by boundary projection, tail-entry type and guidance checks, then sorted by distance.
 * Recoverable candidates also get a GuidanceEnvelope built from the steps' voice, banner, lane,
 * exit and sign data, plus an ApproachProofRequirement, and are ranked by feasibility, step
 * continuity, evidence and payload. Everything is stateless apart from constant type tables.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.navigation.core.offline.guidance.LatLng
import kotlin.math.abs

/**
 * Guidance-safe D selector: picks the boundary D on the active leg where the tail entry starts.
 *
 * The default is a guidance-safe base-step start in `[candidateBandEndM, e0M]`. If no such D
 * exists, the search expands to `(e0M, e1M]` and then to `(e1M, e2M]`; if none exists there
 * either, a non-R0/non-R4 recoverable D up to `e2M` may be used when allowed. A base-step start
 * is guidance-safe when:
 *   - it projects onto the shape within [MAX_BOUNDARY_ERROR_M] and meets the previous step's end
 *   - it is a simple tail-entry step (continue/new name)
 *   - the previous step K-1 carries no voice (step or maneuver level) and no banner guidance
 *   - voice and banner guidance owned before the next non-simple step starts at or after D
 */
internal object GuidanceSafeDSelector {

    /**
     * A D/K selection. [alongM] is the prefix boundary on the currently active leg.
     */
    data class Selection(
        val alongM: Double,
        val coordinate: LatLon,
        val kD: Int,
        val mode: DSelectionMode,
        val searchTier: DSearchTier,
        val maneuverRisk: ManeuverRisk,
        val guidanceEnvelope: GuidanceEnvelope? = null,
        val approachProofRequirement: ApproachProofRequirement? = null
    )

    /** Where the step preceding a recoverable D starts relative to the window and F. */
    enum class ProofFeasibilityTier {
        /**
         * Declaration order matters: recoverableCandidates sorts by this enum descending, so
         * AT_OR_AFTER_F ranks first and BEFORE_WINDOW last.
         */
        BEFORE_WINDOW,
        WINDOW_BEFORE_F,
        AT_OR_AFTER_F
    }

    /**
     * Boundary tolerance in meters. Both tests against it are strict, so a residual or gap of
     * exactly 3.0 is rejected.
     */
    private const val MAX_BOUNDARY_ERROR_M = 3.0
    /**
     * Slack in meters for the leg-end match and for shifting the approach start in
     * proofFeasibilityTier.
     */
    private const val LEG_END_EPSILON_M = 1e-3

    // Tail-entry type names.
    private val simpleTypes = setOf("continue", "new name")
    /**
     * Any type in this set, or a blank type, is classified R4 and never yields a recoverable D.
     */
    private val nonRecoverableTypes = setOf(
        "arrive", "depart", "notification", "unknown"
    )
    /**
     * Plain turn types are R1 only when the step has no lane, destination or exit data; otherwise
     * classifyBaseRisk upgrades them to R2.
     */
    private val r1Types = setOf(
        "turn", "end of road", "left", "right", "slight left", "slight right",
        "sharp left", "sharp right", "keep", "keep left", "keep right"
    )
    private val r2Types = setOf("merge", "fork", "off ramp", "on ramp", "ramp", "highway exit", "exit")
    /**
     * Any type here is R3 regardless of modifier, and a u-turn modifier makes any non-simple,
     * non-R4 type R3 as well.
     */
    private val r3Types = setOf(
        "roundabout", "roundabout turn", "rotary", "exit roundabout", "exit rotary",
        "uturn", "u-turn", "u turn"
    )
    private val uTurnModifiers = setOf("uturn", "u-turn", "u turn")
    /**
     * Added per step in estimatedPayloadBytes even when the step has no decodable geometry.
     */
    private const val ESTIMATED_STEP_FIXED_OVERHEAD_BYTES = 96

    /**
     * Base risks that count as an action maneuver when grouping neighbours and building envelopes.
     */
    private val KNOWN_ACTION_RISKS = setOf(ManeuverRisk.R1, ManeuverRisk.R2, ManeuverRisk.R3)

    /**
     * Passes selectionEndM as every tier bound. With lowerExclusive, the two expanded ranges (x,
     * x] are empty, so only the first tier can match. Recoverable D is off, and finding nothing
     * throws instead of returning null.
     */
    fun select(
        geometry: ActiveLegGeometryIndex,
        candidateBandEndM: Double,
        selectionEndM: Double
    ): Selection {
        return selectExpanded(
            geometry = geometry,
            windowStartM = 0.0,
            candidateBandEndM = candidateBandEndM,
            e0M = selectionEndM,
            e1M = selectionEndM,
            e2M = selectionEndM,
            allowRecoverableD = false
        ) ?: throw IllegalStateException("no_guidance_safe_d")
    }

    /**
     * Returns the first hit in strict order: leg end, then the safe tiers [candidateBandEndM,
     * e0M], (e0M, e1M] and (e1M, e2M], then recoverable R1, R2, R3. Returns null when nothing
     * qualifies.
     */
    fun selectExpanded(
        geometry: ActiveLegGeometryIndex,
        windowStartM: Double,
        candidateBandEndM: Double,
        e0M: Double,
        e1M: Double,
        e2M: Double,
        allowRecoverableD: Boolean
    ): Selection? {
        // Leg-end shortcut. Example: legEndAlongM 2400 and e0M 2400.0005 differ by 0.0005, which
        // is at most 1e-3, so D is the leg end. kD is steps.size, one past the last step index, so
        // no step follows D.
        if (geometry.legEndAlongM + LEG_END_EPSILON_M >= windowStartM &&
            abs(e0M - geometry.legEndAlongM) <= LEG_END_EPSILON_M
        ) {
            return Selection(
                alongM = geometry.legEndAlongM,
                coordinate = toLatLon(geometry.legEndPoint),
                kD = geometry.steps.size,
                mode = DSelectionMode.LEG_END,
                searchTier = DSearchTier.INITIAL_400M,
                maneuverRisk = ManeuverRisk.R0
            )
        }
        // safeCandidates always builds INITIAL_400M, so each tier re-stamps its own tier onto the
        // copy.
        safeCandidates(geometry, candidateBandEndM, e0M).firstOrNull()?.let {
            return it.copy(searchTier = DSearchTier.INITIAL_400M)
        }
        safeCandidates(geometry, e0M, e1M, lowerExclusive = true).firstOrNull()?.let {
            return it.copy(searchTier = DSearchTier.EXPANDED_1000M)
        }
        safeCandidates(geometry, e1M, e2M, lowerExclusive = true).firstOrNull()?.let {
            return it.copy(searchTier = DSearchTier.EXPANDED_2000M)
        }
        // Recoverable candidates are searched between candidateBandEndM and e2M, not from
        // windowStartM. windowStartM is used only for ranking.
        if (!allowRecoverableD) return null
        // Lower risk wins outright. An R1 candidate anywhere in range beats every R2 candidate,
        // whatever their rankings.
        for (risk in listOf(ManeuverRisk.R1, ManeuverRisk.R2, ManeuverRisk.R3)) {
            recoverableCandidates(geometry, windowStartM, candidateBandEndM, e2M, risk)
                .firstOrNull()?.let { return it }
        }
        return null
    }

    /**
     * Classifies where step kD-1 starts. Example: stepStartAlongM[kD-1] = 800, windowStartM = 500
     * and F = 1000 give 800.001, which is at least 500 and below 1000, so WINDOW_BEFORE_F.
     */
    internal fun proofFeasibilityTier(
        geometry: ActiveLegGeometryIndex,
        kD: Int,
        windowStartM: Double,
        candidateBandEndM: Double
    ): ProofFeasibilityTier {
        // kD of 0 has no preceding step, and kD of steps.size (the leg-end D) has no step at kD,
        // so both throw.
        require(kD in 1..geometry.steps.lastIndex) {
            "recoverable D must have a complete preceding base step"
        }
        val approachStartM = geometry.stepStartAlongM[kD - 1] + LEG_END_EPSILON_M
        return when {
            approachStartM >= candidateBandEndM -> ProofFeasibilityTier.AT_OR_AFTER_F
            approachStartM >= windowStartM -> ProofFeasibilityTier.WINDOW_BEFORE_F
            else -> ProofFeasibilityTier.BEFORE_WINDOW
        }
    }

    /**
     * R0 and R4 pass through unchanged. Otherwise a base-R3 step, or an action step next to
     * another R1 to R3 step, becomes R3. Example: a right turn followed directly by a merge is R3,
     * not R1.
     */
    internal fun classifyRisk(geometry: ActiveLegGeometryIndex, index: Int): ManeuverRisk {
        val base = classifyBaseRisk(geometry.steps[index])
        return if (base == ManeuverRisk.R0 || base == ManeuverRisk.R4) {
            base
        } else if (base == ManeuverRisk.R3 || hasConsecutiveComplexManeuvers(geometry, index)) {
            ManeuverRisk.R3
        } else {
            base
        }
    }

    /**
     * Neighbours past either end of the step list count as non-actions through getOrNull.
     */
    private fun hasConsecutiveComplexManeuvers(
        geometry: ActiveLegGeometryIndex,
        index: Int
    ): Boolean = isKnownActionManeuver(geometry, index - 1) || isKnownActionManeuver(geometry, index + 1)

    /**
     * Extends outward from index across the contiguous run of R1 to R3 base steps. Example: steps
     * 4, 5 and 6 are actions and 3 and 7 are not, giving 4..6. classifyRisk only returns R3 for a
     * step whose own base risk is R1 to R3, so the require holds for every R3 caller.
     */
    private fun complexGroupRange(
        geometry: ActiveLegGeometryIndex,
        index: Int
    ): IntRange {
        require(isKnownActionManeuver(geometry, index)) { "complex maneuver group requires a complex member" }
        var first = index
        while (isKnownActionManeuver(geometry, first - 1)) first--
        var last = index
        while (isKnownActionManeuver(geometry, last + 1)) last++
        return first..last
    }

    private fun isKnownActionManeuver(geometry: ActiveLegGeometryIndex, candidate: Int): Boolean {
        val step = geometry.steps.getOrNull(candidate) ?: return false
        return classifyBaseRisk(step) in KNOWN_ACTION_RISKS
    }

    /**
     * Returns every qualifying step start in range, nearest first, with kD breaking ties at equal
     * distance. Index 0 is skipped because a boundary needs a previous step.
     */
    private fun safeCandidates(
        geometry: ActiveLegGeometryIndex,
        lowerM: Double,
        upperM: Double,
        lowerExclusive: Boolean = false
    ): List<Selection> {
        val candidates = ArrayList<Selection>()
        for (k in 1..geometry.steps.lastIndex) {
            val projection = validBoundaryProjection(geometry, k) ?: continue
            val inWindow = if (lowerExclusive) {
                projection.alongM > lowerM && projection.alongM <= upperM
            } else {
                projection.alongM >= lowerM && projection.alongM <= upperM
            }
            if (!inWindow) continue
            // The step that begins at D must itself be a continue or new-name step.
            if (!isSafeTailEntry(geometry.steps[k])) continue
            // Guidance carried by the previous step would span the boundary at K.
            if (hasCrossBoundaryGuidance(geometry.steps[k - 1])) continue
            // Rejects D when guidance for the next non-simple step would already be playing before
            // D.
            if (!laterComplexGuidanceStartsAtOrAfterD(geometry, k, projection.alongM)) continue
            candidates += Selection(
                alongM = projection.alongM,
                coordinate = toLatLon(projection.point),
                kD = k,
                mode = DSelectionMode.GUIDANCE_SAFE_BOUNDARY,
                searchTier = DSearchTier.INITIAL_400M,
                maneuverRisk = ManeuverRisk.R0
            )
        }
        return candidates.sortedWith(compareBy<Selection> { it.alongM }.thenBy { it.kD })
    }

    /**
     * Builds candidates for a single risk level. D is placed at the step where guidance starts,
     * and it must project within [lowerM, upperM].
     */
    private fun recoverableCandidates(
        geometry: ActiveLegGeometryIndex,
        windowStartM: Double,
        lowerM: Double,
        upperM: Double,
        requestedRisk: ManeuverRisk
    ): List<Selection> {
        val candidates = ArrayList<Selection>()
        for (k in 1..geometry.steps.lastIndex) {
            val risk = classifyRisk(geometry, k)
            if (risk != requestedRisk) continue
            // An R3 group is handled once, from its first member. Later members are skipped so
            // that one group yields one candidate.
            val complexGroup = if (risk == ManeuverRisk.R3) {
                complexGroupRange(geometry, k)
            } else {
                k..k
            }
            if (risk == ManeuverRisk.R3 && k != complexGroup.first) continue
            // For R2 and R3 the envelope only exists when a step before the group owns guidance.
            // That makes envelope.kGuidanceStart the step just before complexGroup.first.
            val envelope = buildEnvelope(geometry, k, risk, complexGroup) ?: continue
            // R1 enters at the maneuver step itself; R2/R3 enter where their guidance starts.
            val kGuidanceStart = when (risk) {
                ManeuverRisk.R1 -> k
                ManeuverRisk.R2, ManeuverRisk.R3 -> envelope.kGuidanceStart
                else -> continue
            }
            // Only affects R3. It requires D to start no later than the guidance, before the
            // group, with guidance covering through the group's last member.
            val complexUsesMonotonicStart = kGuidanceStart <= envelope.kGuidanceStart &&
                envelope.kGuidanceStart < complexGroup.first &&
                envelope.kGuidanceEnd >= complexGroup.last
            // kGuidanceStart 0 is excluded because no boundary precedes step 0. So an R2 at step
            // 1, whose guidance starts at step 0, is dropped. An R3 also needs its guidance-start
            // step to be a continue or new-name step.
            if (
                kGuidanceStart <= 0 ||
                kGuidanceStart > geometry.steps.lastIndex ||
                (risk == ManeuverRisk.R2 && !(kGuidanceStart <= envelope.kGuidanceStart &&
                    envelope.kGuidanceStart < k
                )) ||
                ((risk == ManeuverRisk.R3 && !(complexUsesMonotonicStart &&
                    isSafeTailEntry(geometry.steps[kGuidanceStart])
                )))
            ) continue
            val guidedKProjection = validBoundaryProjection(
                geometry,
                kGuidanceStart
            ) ?: continue
            if (guidedKProjection.alongM < lowerM || guidedKProjection.alongM > upperM) continue
            // dLeadBeforeGroupM is measured from D to the start of the group's first step and
            // clamped at 0. Example: a group start at 1320 with D at 1200 gives 120.
            val normalizedEnvelope = envelope.copy(
                dLeadBeforeGroupM = (
                    geometry.stepStartAlongM[complexGroup.first] -
                        guidedKProjection.alongM
                    ).coerceAtLeast(0.0),
                // Offset from the guidance start to the first step of the group.
                dLeadBeforeGroupStepCount = complexGroup.first - kGuidanceStart,
                tailFirstManeuverType = normalizedType(geometry.steps[kGuidanceStart])
            )
            // Its numeric arguments differ only by whether the risk is R1.
            val approachRequirement = ApproachProofRequirement(
                kGuidanceStart - 1,
                kGuidanceStart,
                1,
                toLatLon(guidedKProjection.point),
                if (risk == ManeuverRisk.R1) 10.0 else 5.0,
                if (risk == ManeuverRisk.R1) 5.0 else 3.0,
                if (risk == ManeuverRisk.R1) 0.05 else null,
                false
            )
            candidates += Selection(
                alongM = guidedKProjection.alongM,
                coordinate = toLatLon(guidedKProjection.point),
                kD = kGuidanceStart,
                mode = when (risk) {
                    ManeuverRisk.R1 -> DSelectionMode.GUIDANCE_RECOVERABLE_R1
                    ManeuverRisk.R2 -> DSelectionMode.GUIDANCE_RECOVERABLE_R2
                    ManeuverRisk.R3 -> DSelectionMode.GUIDANCE_RECOVERABLE_R3
                    else -> throw IllegalStateException("unreachable")
                },
                searchTier = DSearchTier.RECOVERABLE,
                maneuverRisk = risk,
                guidanceEnvelope = normalizedEnvelope,
                approachProofRequirement = approachRequirement
            )
        }
        // Reachability is the first key among recoverable candidates. Once feasible, more full steps
        // before D and richer guidance win; payload cost and distance to the lower bound break ties.
        return candidates.sortedWith(
            compareByDescending<Selection> {
                // F here is lowerM, which selectExpanded passes as candidateBandEndM.
                proofFeasibilityTier(geometry, it.kD, windowStartM, lowerM)
            }
                .thenByDescending { contiguousFullStepsBefore(geometry, it.kD) }
                .thenByDescending { it.guidanceEnvelope?.ownerEvidence?.values?.sumOf(List<Int>::size) ?: 0 }
                .thenBy { estimatedPayloadBytes(geometry, it.kD) }
                .thenBy { abs(it.alongM - lowerM) }
                .thenBy { it.kD }
        )
    }

    /**
     * Returns null for unusable input: an R3 call that does not start at its group, a missing or
     * implausible maneuver location, a non-action step inside the group, or no guidance owned
     * before the group for R2 or R3.
     */
    private fun buildEnvelope(
        geometry: ActiveLegGeometryIndex,
        maneuverIndex: Int,
        risk: ManeuverRisk,
        complexGroup: IntRange = maneuverIndex..maneuverIndex
    ): GuidanceEnvelope? {
        if (risk == ManeuverRisk.R3 && (complexGroup.isEmpty() || maneuverIndex != complexGroup.first)) {
            return null
        }
        val step = geometry.steps[maneuverIndex]
        val maneuver = step.maneuver() ?: return null
        val location = maneuver.location() ?: return null
        if (!LatLngValidation.isPlausible(location.latitude(), location.longitude())) return null
        val owners = LinkedHashMap<GuidanceField, MutableList<Int>>()
        // Keeps each step index once per field, in first-seen order, so recording the same step
        // twice changes nothing.
        fun record(field: GuidanceField, ownerIndex: Int) {
            val owned = owners.getOrPut(field) { mutableListOf() }
            if (ownerIndex !in owned) owned += ownerIndex
        }
        // Guidance rendered on the step before the group. Step-level voice is preferred;
        // maneuver-level voice is a fallback.
        val queuedEntry = complexGroup.first - 1
        // Only the step just before the group is checked. Guidance on earlier steps never enters
        // the envelope.
        if (queuedEntry >= 0) {
            val queuedStep = geometry.steps[queuedEntry]
            val queuedVoice = queuedStep.voiceInstructions()
            val queuedManeuver = queuedStep.maneuver()
            val queuedManeuverVoice = queuedManeuver?.voiceInstructions()
            if (
                !queuedVoice.isNullOrEmpty() ||
                (queuedVoice.isNullOrEmpty() && !queuedManeuverVoice.isNullOrEmpty())
            ) {
                record(GuidanceField.VOICE, queuedEntry)
            }
            if (!queuedStep.bannerInstructions().isNullOrEmpty()) {
                record(GuidanceField.BANNER, queuedEntry)
            }
        }
        // Every member of the group must be a plausible action maneuver, or the whole envelope is
        // discarded.
        for (stepIndex in complexGroup) {
            val observedStep = geometry.steps[stepIndex]
            if (classifyBaseRisk(observedStep) !in KNOWN_ACTION_RISKS) return null
            val observedManeuver = observedStep.maneuver() ?: return null
            val observedLocation = observedManeuver.location() ?: return null
            if (!LatLngValidation.isPlausible(observedLocation.latitude(), observedLocation.longitude())) {
                return null
            }
            record(GuidanceField.MANEUVER, stepIndex)
            // Structural guidance on each grouped action in [K,M].
            val hasStepVoice = !observedStep.voiceInstructions().isNullOrEmpty()
            val hasManeuverVoice = !observedManeuver.voiceInstructions().isNullOrEmpty()
            if (hasStepVoice || hasManeuverVoice) record(GuidanceField.VOICE, stepIndex)
            if (!observedStep.bannerInstructions().isNullOrEmpty()) record(GuidanceField.BANNER, stepIndex)
            if ((observedStep.intersections() ?: emptyList()).any { !it.lanes().isNullOrEmpty() }) {
                record(GuidanceField.LANE, stepIndex)
            }
            if (observedStep.exits().isNullOrEmpty().not() || observedManeuver.exit() != null) {
                record(GuidanceField.EXIT, stepIndex)
            }
            if (!observedStep.name().isNullOrBlank()) record(GuidanceField.ROAD_REF, stepIndex)
            if (!observedStep.destinations().isNullOrBlank()) record(GuidanceField.SIGN, stepIndex)
        }
        val normalizedOwners = owners.mapValues { (_, values) -> values.toList() }
        // The owner of each field is the first step recorded for it. Since the queued entry is
        // recorded before the group, it owns voice or banner whenever it carries them.
        val owner = normalizedOwners.mapValues { (_, values) -> values.first() }
        val allOwners = normalizedOwners.values.flatten()
        // The guidance span runs from the lowest to the highest recording step across all fields.
        // MANEUVER is always recorded for the group, so both ends exist once the group loop
        // finishes.
        val kGuidanceStart = allOwners.minOrNull() ?: return null
        val kGuidanceEnd = allOwners.maxOrNull() ?: return null
        // For R2 and R3 this keeps only envelopes whose guidance starts strictly before the group.
        if ((risk == ManeuverRisk.R2 || risk == ManeuverRisk.R3) &&
            kGuidanceStart >= complexGroup.first
        ) {
            return null
        }
        // The fingerprint describes maneuverIndex, the group's first step, even when the group
        // spans several steps.
        val fingerprint = GuidanceEventFingerprint(
            LatLon(
                location.latitude(),
                location.longitude()
            ),
            normalizedType(step),
            maneuver.modifier()?.trim()?.lowercase(),
            maneuver.exit()?.toString(),
            step.name()?.trim(),
            "maneuver"
        )
        return GuidanceEnvelope(
            kGuidanceStart = kGuidanceStart,
            kManeuver = maneuverIndex,
            kGuidanceEnd = kGuidanceEnd,
            owners = owner,
            ownerEvidence = normalizedOwners,
            fingerprint = fingerprint,
            groupStartIndex = complexGroup.first,
            groupEndIndex = complexGroup.last
        )
    }

    /**
     * Accepts the start of step k only if it lies within 3 m of the leg shape and within 3 m of
     * the end of step k-1. The caller must keep k at 1 or above.
     */
    private fun validBoundaryProjection(
        geometry: ActiveLegGeometryIndex,
        k: Int
    ): ShapeAlongProjection.ProjectionResult? {
        val boundary = geometry.stepStartPoint(k)
        val projection = geometry.project(boundary.lat, boundary.lng)
        if (projection.residualM >= MAX_BOUNDARY_ERROR_M) return null
        val previousEnd = geometry.stepEndPoint(k - 1)
        if (ShapeAlongProjection.distanceM(previousEnd, boundary) >= MAX_BOUNDARY_ERROR_M) return null
        return projection
    }

    private fun normalizedType(step: LegStep): String =
        step.maneuver()?.type()?.trim()?.lowercase().orEmpty()

    /**
     * Any lane, destination, exit list or maneuver exit counts. Only classifyBaseRisk uses this,
     * to lift a plain turn to R2.
     */
    private fun hasStructuralGuidance(step: LegStep): Boolean {
        val hasLane = (step.intersections() ?: emptyList()).any { !it.lanes().isNullOrEmpty() }
        if (hasLane) return true
        if (!step.destinations().isNullOrBlank() || !step.exits().isNullOrEmpty()) return true
        return step.maneuver()?.exit() != null
    }

    /**
     * The order of checks decides overlaps. A continue step with a u-turn modifier stays R0, while
     * a turn or merge with a u-turn modifier becomes R3. An unlisted type falls to R4.
     */
    private fun classifyBaseRisk(step: LegStep): ManeuverRisk {
        val type = normalizedType(step)
        val modifier = step.maneuver()?.modifier()?.trim()?.lowercase().orEmpty()
        return when {
            type in simpleTypes -> ManeuverRisk.R0
            type.isBlank() || type in nonRecoverableTypes -> ManeuverRisk.R4
            type in r3Types || modifier in uTurnModifiers -> ManeuverRisk.R3
            type in r2Types -> ManeuverRisk.R2
            type in r1Types -> {
                if (hasStructuralGuidance(step)) ManeuverRisk.R2 else ManeuverRisk.R1
            }
            else -> ManeuverRisk.R4
        }
    }

    /**
     * Voice and banner guidance owned by the step before the first later non-simple step must
     * start at or after the chosen D. A false value rejects the candidate.
     */
    private fun laterComplexGuidanceStartsAtOrAfterD(
        geometry: ActiveLegGeometryIndex,
        kD: Int,
        dAlongM: Double
    ): Boolean {
        // Looks at the first later step that is not continue or new name. If every later step is
        // simple, nothing can conflict and D is accepted.
        val kComplex = (kD + 1..geometry.steps.lastIndex)
            .firstOrNull { !isSafeTailEntry(geometry.steps[it]) }
            ?: return true
        val tailEntryIndex = kComplex - 1
        val tailEntryStep = geometry.steps[tailEntryIndex]
        // Voice distances count back from the end of the tail-entry step. Example: the step ends
        // at 1500 and a voice distance is 200 m, so the prompt starts at 1300. D at 1250 passes; D
        // at 1350 fails.
        val tailEntryStart = geometry.stepStartAlongM[kComplex]
        val ownedVoiceInstructions = buildList {
            addAll(tailEntryStep.voiceInstructions().orEmpty())
            addAll(tailEntryStep.maneuver()?.voiceInstructions().orEmpty())
        }
        for (voice in ownedVoiceInstructions) {
            val localM = voice.distanceAlongGeometry()
                ?.let {
                    runCatching { RerouteVoiceDistance.toMeters(it, voice.unit()) }.getOrNull()
                }
                ?: return false
            if (!localM.isFinite() || tailEntryStart - localM < dAlongM) return false
        }
        // Banner distances are added to the start of the tail-entry step, unlike voice distances,
        // which are subtracted from its end. Negative or non-finite banner distances reject D.
        val complexStart = geometry.stepStartAlongM[tailEntryIndex]
        for (banner in tailEntryStep.bannerInstructions().orEmpty()) {
            val localM = banner.distanceAlongGeometry()
            if (!localM.isFinite() || localM < 0.0 || complexStart + localM < dAlongM) return false
        }
        return true
    }

    /**
     * Matches the same two types as simpleTypes, so a safe tail entry is exactly an R0 step.
     */
    private fun isSafeTailEntry(step: LegStep): Boolean {
        val type = normalizedType(step)
        return type == "continue" || type == "new name"
    }

    /**
     * Whether the step before a boundary carries voice (step or maneuver level) or banner guidance
     * that would span the boundary.
     */
    private fun hasCrossBoundaryGuidance(previous: LegStep): Boolean {
        // A banner alone is enough to return true. Otherwise any step-level or maneuver-level
        // voice counts.
        if (!previous.bannerInstructions().isNullOrEmpty()) return true
        val ownGuidance = buildList {
            addAll(previous.voiceInstructions().orEmpty())
            addAll(previous.maneuver()?.voiceInstructions().orEmpty())
        }
        return ownGuidance.isNotEmpty()
    }

    private fun toLatLon(point: LatLng): LatLon = LatLon(point.lat, point.lng)

    /**
     * Estimated payload of steps 0..[kD]: the re-encoded Polyline(6dp) geometry of each step plus a
     * fixed per-step overhead.
     */
    internal fun estimatedPayloadBytes(geometry: ActiveLegGeometryIndex, kD: Int): Int {
        var bytes = 0
        for (step in geometry.steps.take(kD + 1)) {
            val geometryText = step.geometry()?.trim().orEmpty()
            val points = Polyline6Codec.decodePlausiblePoints(geometryText)
            bytes += (if (points.size >= 2) {
                Polyline6Codec.encode(points).toByteArray(Charsets.UTF_8).size
            } else {
                0
            }) + ESTIMATED_STEP_FIXED_OVERHEAD_BYTES
        }
        return bytes
    }

    /**
     * Count full base steps walking backward from [kD]. Continuity holds while a step's last point
     * lies within [MAX_BOUNDARY_ERROR_M] of the next step's first point.
     */
    internal fun contiguousFullStepsBefore(geometry: ActiveLegGeometryIndex, kD: Int): Int {
        var full = 0
        var nextStart: LatLng? = null
        for (index in (kD - 1) downTo 0) {
            val geometryText = geometry.steps[index].geometry()?.trim().orEmpty()
            val points = Polyline6Codec.decodePlausiblePoints(geometryText)
            if (points.size < 2) break
            val end = points.last()
            // Compares this step's end with the start of the step after it, recorded in the
            // previous iteration. A gap of 3 m or more ends the count.
            if (nextStart != null && ShapeAlongProjection.distanceM(end, nextStart) >=
                MAX_BOUNDARY_ERROR_M
            ) break
            full += 1
            nextStart = points.first()
        }
        return full
    }
}
