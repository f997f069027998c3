/*
 * Picks candidate D boundary points along the active leg, each at or beyond the candidate band
 * end, and returns them with a count of attempts and of rejections by reason. `generate` tries, in
 * order: the leg end when it lies within e0, then step starts whose tail guidance is closed, then
 * splits inside steps, and finally the leg end as a fallback. Every builder returns null as soon
 * as one check fails: seam gap, projection residual, continuity proof window, forbidden intervals,
 * or ingress size. `generate` turns each null into a counted rejection reason. One
 * `GuidanceOwnerIndex` is built per call and shared by every builder and closure analysis.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.kits.directions.models.instruction.BannerInstructions
import ai.garvevel.navigation.core.offline.guidance.LatLng
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Builds E0/E1/E2 D candidates with tail guidance closure analysis. */
internal object DCandidateGenerator {
    /**
     * Largest allowed gap between a step's start and the previous step's end, and largest allowed
     * projection residual for a point onto the shape.
     */
    private const val SEAM_LIMIT_M = 3.0

    /**
     * Shortest allowed continuity proof window between its origin and D.
     */
    private const val MIN_PROOF_LENGTH_M = 5.0

    /**
     * An in-step split must lie at least this far past the band end. This is also the look-back
     * used for a proof window when D sits close to the band end.
     */
    private const val MIN_IN_STEP_LEAD_FROM_F_M = 30.0

    /**
     * Half-width of the exclusion zone around each intersection, and the length kept clear after a
     * step's start.
     */
    private const val MANEUVER_EXCLUSION_M = 15.0

    /**
     * Half-width of the exclusion zone around each voice or banner trigger point.
     */
    private const val EVENT_EXCLUSION_M = 5.0

    /**
     * Length that must remain in a step after an in-step split.
     */
    private const val MIN_SUFFIX_M = 10.0

    /**
     * Tolerance for along-shape comparisons, so that points within a millimetre count as reached.
     */
    private const val ALONG_EPSILON_M = 0.001

    /**
     * Size caps on the serialized ingress corridor; candidates over either cap are dropped.
     */
    const val MAX_INGRESS_BYTES = 524_288
    const val MAX_INGRESS_STEPS = 256

    /**
     * `generatedCount` counts every attempt, including rejected ones, so it equals the candidate
     * count plus the sum of `rejectionCounts`.
     */
    data class GenerationResult(
        val candidates: List<DSelectionCandidate>,
        val generatedCount: Int,
        val rejectionCounts: Map<String, Int>,
    )

    fun generate(
        geometry: ActiveLegGeometryIndex,
        windowStartM: Double,
        candidateBandEndM: Double,
        e0M: Double,
        e1M: Double,
        e2M: Double,
    ): GenerationResult {
        val guidanceOwners = GuidanceOwnerIndex.build(geometry.steps)
        val candidates = mutableListOf<DSelectionCandidate>()
        val rejections = mutableMapOf<String, Int>()
        var generated = 0

        /**
         * Tallies each failure reason so callers can see why attempts were dropped.
         */
        fun reject(reason: String) {
            rejections[reason] = rejections.getOrDefault(reason, 0) + 1
        }

        /**
         * When the leg end is already within e0, it is tried first and the fallback at the end is
         * skipped, so the leg end is attempted at most once.
         */
        val legEndWithinE0 = e0M + ALONG_EPSILON_M >= geometry.legEndAlongM
        if (legEndWithinE0) {
            generated++
            buildCompleteCandidate(
                geometry, guidanceOwners, windowStartM, candidateBandEndM, e0M, e1M, e2M,
                geometry.steps.size, DSelectionKind.LEG_END, emptyLegEndClosure(geometry.steps.size),
            )?.let(candidates::add) ?: reject("leg_end_candidate_invalid")
        }

        /**
         * Starts at step 1 because a step boundary needs a previous step whose end is checked
         * against this step's start. Steps that start before the band end are skipped.
         */
        for (step in 1..geometry.steps.lastIndex) {
            if (geometry.stepStartAlongM[step] + ALONG_EPSILON_M < candidateBandEndM) continue
            generated++
            val closure = TailGuidanceClosureAnalyzer.analyze(guidanceOwners, step, geometry.steps.size)
            if (!closure.isClosed) {
                // Unknown owners take precedence as the reason, so an open closure caused by them
                // is not reported as merely unclosed.
                reject(if (closure.unknownOwners.isNotEmpty()) "guidance_owner_unknown" else "tail_guidance_not_closed")
                continue
            }
            buildCompleteCandidate(
                geometry, guidanceOwners, windowStartM, candidateBandEndM, e0M, e1M, e2M,
                step, DSelectionKind.COMPLETE_BOUNDARY, closure,
            )?.let(candidates::add) ?: reject("complete_boundary_invalid")
        }

        /**
         * In-step splits are attempted only when no step-boundary candidate survived; an accepted
         * leg-end candidate does not suppress them.
         */
        if (candidates.none { it.kind == DSelectionKind.COMPLETE_BOUNDARY }) {
            for (step in geometry.steps.indices) {
                // A step qualifies only if it ends more than 30 m past the band end. For example,
                // with the band end at 200 m, a step ending at 230 m is skipped.
                if (geometry.stepEndAlongM[step] <= candidateBandEndM + MIN_IN_STEP_LEAD_FROM_F_M) continue
                generated++
                buildInStepCandidate(
                    geometry, guidanceOwners, windowStartM, candidateBandEndM,
                    e0M, e1M, e2M, step,
                )?.let(candidates::add) ?: reject("split_interval_unavailable")
            }
        }
        /**
         * Last resort: the leg end is tried only when nothing else was produced and it was not
         * tried at the top.
         */
        if (!legEndWithinE0 && candidates.isEmpty()) {
            generated++
            buildCompleteCandidate(
                geometry, guidanceOwners, windowStartM, candidateBandEndM, e0M, e1M, e2M,
                geometry.steps.size, DSelectionKind.LEG_END, emptyLegEndClosure(geometry.steps.size),
            )?.let(candidates::add) ?: reject("leg_end_candidate_invalid")
        }
        return GenerationResult(candidates, generated, rejections)
    }

    /**
     * A `dStepIndex` equal to the step count means the leg end; any other index means the start of
     * that step.
     */
    private fun buildCompleteCandidate(
        geometry: ActiveLegGeometryIndex,
        guidanceOwners: GuidanceOwnerIndex,
        windowStartM: Double,
        candidateBandEndM: Double,
        e0M: Double,
        e1M: Double,
        e2M: Double,
        dStepIndex: Int,
        kind: DSelectionKind,
        closure: ai.garvevel.navigation.core.offline.TailGuidanceClosure =
            TailGuidanceClosureAnalyzer.analyze(guidanceOwners, dStepIndex, geometry.steps.size),
    ): DSelectionCandidate? {
        val boundary = if (dStepIndex == geometry.steps.size) {
            geometry.legEndAlongM to geometry.legEndPoint.toLatLon()
        } else {
            val dStart = geometry.stepStartPoint(dStepIndex)
            val priorEnd = geometry.stepEndPoint(dStepIndex - 1)
            // Rejects boundaries where consecutive steps do not meet within 3 m, so D lies on a
            // continuous shape.
            if (ShapeAlongProjection.distanceM(priorEnd, dStart) >= SEAM_LIMIT_M) return null
            val projected = geometry.project(dStart.lat, dStart.lng)
            if (projected.residualM >= SEAM_LIMIT_M) return null
            projected.alongM to projected.point.toLatLon()
        }
        val (dAlongM, dCoordinate) = boundary
        // A boundary projected behind the band end, beyond tolerance, is not a forward candidate.
        if (dAlongM + ALONG_EPSILON_M < candidateBandEndM) return null
        val continuity = buildContinuityRequirement(
            geometry, windowStartM, candidateBandEndM, dAlongM, dCoordinate,
        ) ?: return null
        // For the leg end, `dStepIndex` equals the step count, so it is clamped to the last step
        // for ingress.
        val stats = ingressStats(
            geometry,
            windowStartM,
            dAlongM,
            minOf(dStepIndex, geometry.steps.lastIndex),
        ) ?: return null
        if (stats.stepCount > MAX_INGRESS_STEPS || stats.bytes > MAX_INGRESS_BYTES) return null
        return DSelectionCandidate(
            alongM = dAlongM,
            coordinate = dCoordinate,
            kD = dStepIndex,
            kind = kind,
            searchTier = tierFor(dAlongM, e0M, e1M, e2M),
            closure = closure,
            continuityRequirement = continuity,
            ingressBytes = stats.bytes,
            ingressStepCount = stats.stepCount,
            typedOwnerCount = closure.owners.values.sumOf { it.size },
            distanceFromFM = (dAlongM - candidateBandEndM).coerceAtLeast(0.0),
        )
    }

    /**
     * Splits one step at a point clear of its start, intersections and guidance triggers. D then
     * becomes the start of the step's remaining part, and the next step index owns the tail.
     */
    private fun buildInStepCandidate(
        geometry: ActiveLegGeometryIndex,
        guidanceOwners: GuidanceOwnerIndex,
        windowStartM: Double,
        candidateBandEndM: Double,
        e0M: Double,
        e1M: Double,
        e2M: Double,
        stepIndex: Int,
    ): DSelectionCandidate? {
        val step = geometry.steps[stepIndex]
        val stepStartM = geometry.stepStartAlongM[stepIndex]
        val stepEndM = geometry.stepEndAlongM[stepIndex]
        val stepLengthM = stepEndM - stepStartM
        // The step must be at least 30 + 15 + 10 = 55 m long to fit the lead, the start exclusion
        // and the suffix.
        if (stepLengthM < MIN_IN_STEP_LEAD_FROM_F_M + MANEUVER_EXCLUSION_M + MIN_SUFFIX_M) return null
        val group = guidanceOwners.maneuverGroups.firstOrNull { stepIndex in it.firstStepIndex..it.lastStepIndex }
        // Steps inside a multi-step maneuver group are never split.
        if (group != null && group.firstStepIndex != group.lastStepIndex) return null

        val forbidden = mutableListOf<ClosedFloatingPointRange<Double>>()
        forbidden += stepStartM..minOf(stepEndM, stepStartM + MANEUVER_EXCLUSION_M)
        (step.intersections() ?: emptyList()).forEach { intersection ->
            val point = intersection.location()
            val projected = geometry.project(point.latitude(), point.longitude())
            // Any intersection that is off the shape or outside this step aborts the split rather
            // than being ignored.
            if (projected.residualM >= SEAM_LIMIT_M ||
                projected.alongM < stepStartM - ALONG_EPSILON_M ||
                projected.alongM > stepEndM + ALONG_EPSILON_M
            ) return null
            forbidden += (projected.alongM - MANEUVER_EXCLUSION_M).coerceAtLeast(stepStartM)..
                (projected.alongM + MANEUVER_EXCLUSION_M).coerceAtMost(stepEndM)
        }
        // Voice instructions attached to both the step and its maneuver are collected.
        val voiceInstructions = buildList {
            addAll(step.voiceInstructions() ?: emptyList())
            addAll(step.maneuver().voiceInstructions() ?: emptyList())
        }
        // A conversion that throws or yields null aborts the whole candidate.
        voiceInstructions.forEach { instruction ->
            val remaining = runCatching {
                RerouteVoiceDistance.toMeters(
                    instruction.distanceAlongGeometry(),
                    instruction.unit(),
                )
            }.getOrNull() ?: return null
            if (!remaining.isFinite() || remaining < 0.0 || remaining > stepLengthM + ALONG_EPSILON_M) return null
            // Trigger distances are measured back from the step end. For example, with the step
            // ending at 500 m and 120 m remaining, the trigger sits at 380 m and 375..385 m is
            // forbidden.
            val at = stepEndM - remaining
            forbidden += (at - EVENT_EXCLUSION_M).coerceAtLeast(stepStartM)..
                (at + EVENT_EXCLUSION_M).coerceAtMost(stepEndM)
        }
        (step.bannerInstructions() ?: emptyList<BannerInstructions>()).forEach { instruction ->
            val remaining = instruction.distanceAlongGeometry()
            if (!remaining.isFinite() || remaining < 0.0 || remaining > stepLengthM + ALONG_EPSILON_M) return null
            val at = stepEndM - remaining
            forbidden += (at - EVENT_EXCLUSION_M).coerceAtLeast(stepStartM)..
                (at + EVENT_EXCLUSION_M).coerceAtMost(stepEndM)
        }

        // Push the split point past every forbidden interval it falls into, in order of interval start.
        var splitAlongM = maxOf(candidateBandEndM + MIN_IN_STEP_LEAD_FROM_F_M, stepStartM + MANEUVER_EXCLUSION_M)
        // Example: band end 100 m and a step from 90 to 300 m. The split starts at max(130, 105) =
        // 130 and must not pass 290. A forbidden range 125..140 pushes it to 140.001. Sorting by
        // start lets overlapping ranges chain the push forward.
        val lastLegalSplitM = stepEndM - MIN_SUFFIX_M
        for (range in forbidden.sortedBy { it.start }) {
            // Stops early once the split has been pushed past the last legal position.
            if (splitAlongM > lastLegalSplitM) return null
            if (splitAlongM + ALONG_EPSILON_M >= range.start &&
                splitAlongM - ALONG_EPSILON_M <= range.endInclusive
            ) {
                splitAlongM = range.endInclusive + ALONG_EPSILON_M
            }
        }
        if (splitAlongM > lastLegalSplitM) return null

        val dCoordinate = ShapeAlongProjection.pointAtAlong(
            geometry.shapePoints,
            geometry.shapePrefixM,
            splitAlongM,
        ).toLatLon()
        // Encodes the part of the step that remains after the split; fewer than two decodable
        // points means no usable geometry.
        val splitWindow = geometry.encodeWindow(splitAlongM, stepEndM)
        if (Polyline6Codec.decodePlausiblePoints(splitWindow).size < 2) return null
        // Share of the step kept after the split. For example, a 200 m step split 150 m before its
        // end gives 0.75, which scales the step's distance and duration.
        val splitFraction = ((stepEndM - splitAlongM) / stepLengthM).coerceIn(0.0, 1.0)
        val split = StepSplitDescriptor(
            splitStepIndex = stepIndex,
            splitOffsetM = splitAlongM - stepStartM,
            splitCoordinate = dCoordinate,
            tangentBearingDeg = tangentBearing(geometry, splitAlongM),
            suffixGeometry = splitWindow,
            suffixDistanceM = step.distance() * splitFraction,
            suffixDurationS = step.duration() * splitFraction,
        )
        val continuity = buildContinuityRequirement(
            geometry, windowStartM, candidateBandEndM, splitAlongM, dCoordinate,
        ) ?: return null
        // Only owners and groups strictly after the split step are used to decide closure, since
        // the analysis starts at the next step.
        val suffix = GuidanceOwnerIndex(
            guidanceOwners.references.filter { it.ownerStepIndex > stepIndex },
            guidanceOwners.maneuverGroups.filter { it.firstStepIndex > stepIndex },
        )
        val closure = TailGuidanceClosureAnalyzer.analyze(
            ownerIndex = suffix,
            closureStepIndex = stepIndex + 1,
            stepCount = geometry.steps.size,
        )
        if (!closure.isClosed) return null
        // The reported owners also include the split step itself, because its tail stays in the
        // candidate. They are grouped by field, with indices made distinct and sorted.
        val retainedOwners = guidanceOwners.references
            .filter { it.ownerStepIndex >= stepIndex }
            .groupBy { it.field }
            .mapValues { (_, refs) -> refs.map { it.ownerStepIndex }.distinct().sorted() }
        // The closure reports the split step as its `closureStepIndex`, while the candidate
        // reports `stepIndex + 1` as k_D.
        val composedClosure = closure.copy(
            closureStepIndex = stepIndex,
            owners = retainedOwners,
            earliestOwner = retainedOwners.values.flatten().minOrNull(),
            latestOwner = retainedOwners.values.flatten().maxOrNull(),
        )
        // The split step's snapshot is replaced by its clipped prefix, so the ingress ends at the
        // split point.
        val stats = ingressStats(
            geometry,
            windowStartM,
            splitAlongM,
            stepIndex,
            clippedStep = clippedIngressStep(step, geometry, stepIndex, splitAlongM),
        ) ?: return null
        if (stats.stepCount > MAX_INGRESS_STEPS || stats.bytes > MAX_INGRESS_BYTES) return null
        return DSelectionCandidate(
            alongM = splitAlongM,
            coordinate = dCoordinate,
            kD = stepIndex + 1,
            kind = DSelectionKind.IN_STEP_BOUNDARY,
            searchTier = tierFor(splitAlongM, e0M, e1M, e2M),
            closure = composedClosure,
            continuityRequirement = continuity,
            splitDescriptor = split,
            ingressBytes = stats.bytes,
            ingressStepCount = stats.stepCount,
            typedOwnerCount = retainedOwners.values.sumOf { it.size },
            distanceFromFM = splitAlongM - candidateBandEndM,
        )
    }

    /**
     * Builds snapshots from the step covering the window start through `ingressEndIndex`,
     * substituting the clipped step last if given. It estimates the corridor JSON length from
     * those snapshots. It returns null when the end index precedes the start or the encoded window
     * is blank.
     */
    private fun ingressStats(
        geometry: ActiveLegGeometryIndex,
        windowStartM: Double,
        windowEndM: Double,
        ingressEndIndex: Int,
        clippedStep: IngressStepSnapshot? = null,
    ): IngressStats? {
        val startIndex = geometry.stepIndexCoveringStart(windowStartM)
        if (ingressEndIndex < startIndex) return null
        val snapshots = (startIndex..ingressEndIndex).map { index ->
            if (index == ingressEndIndex && clippedStep != null) {
                clippedStep
            } else {
                IngressStepSnapshot.fromLegStep(geometry.steps[index])
            }
        }
        val encodedGeometry = geometry.encodeWindow(windowStartM, windowEndM)
        val corridor = encodedGeometry.takeIf { it.isNotBlank() }?.let {
            CorridorLegSnapshot(snapshots, it)
        }
            ?: return null
        return IngressStats(
            bytes = RerouteBoundarySerializer.estimateCorridorLegJsonLength(corridor),
            stepCount = snapshots.size,
        )
    }

    /**
     * The proof starts at the band end when D is at least 5 m beyond it; otherwise it starts up to
     * 30 m before D, but not before the window start. Example: band end 100 m, D at 103 m and
     * window start 101 m give a proof start of 101 m. That is only 2 m long, so the result is
     * null.
     */
    private fun buildContinuityRequirement(
        geometry: ActiveLegGeometryIndex,
        windowStartM: Double,
        candidateBandEndM: Double,
        dAlongM: Double,
        dCoordinate: LatLon,
    ): CorridorContinuityProofRequirement? {
        val proofStartM = when {
            dAlongM - candidateBandEndM >= MIN_PROOF_LENGTH_M -> candidateBandEndM
            else -> maxOf(windowStartM, dAlongM - MIN_IN_STEP_LEAD_FROM_F_M)
        }
        if (dAlongM - proofStartM < MIN_PROOF_LENGTH_M) return null
        val encodedWindow = geometry.encodeWindow(proofStartM, dAlongM)
        if (Polyline6Codec.decodePlausiblePoints(encodedWindow).size < 2) return null
        val origin = ShapeAlongProjection.pointAtAlong(geometry.shapePoints, geometry.shapePrefixM, proofStartM)
        return CorridorContinuityProofRequirement(
            referenceStartAlongM = proofStartM,
            referenceEndAlongM = dAlongM,
            fCoordinate = origin.toLatLon(),
            dCoordinate = dCoordinate,
            referenceGeometry = encodedWindow,
        )
    }

    /**
     * Picks the first tier whose limit, plus tolerance, is at or beyond D; anything past e2 is the
     * adaptive tail.
     */
    private fun tierFor(
        dAlongM: Double,
        e0M: Double,
        e1M: Double,
        e2M: Double,
    ): DSearchTier = when {
        dAlongM <= e0M + ALONG_EPSILON_M -> DSearchTier.INITIAL_400M
        dAlongM <= e1M + ALONG_EPSILON_M -> DSearchTier.EXPANDED_1000M
        dAlongM <= e2M + ALONG_EPSILON_M -> DSearchTier.EXPANDED_2000M
        else -> DSearchTier.ADAPTIVE_TAIL
    }

    /**
     * A leg-end closure has no owners and is always closed.
     */
    private fun emptyLegEndClosure(legStepCount: Int): ai.garvevel.navigation.core.offline.TailGuidanceClosure {
        return ai.garvevel.navigation.core.offline.TailGuidanceClosure(
            closureStepIndex = legStepCount, targetManeuverStepIndex = null, maneuverGroup = null,
            owners = emptyMap(), earliestOwner = null, latestOwner = null,
            crossBoundaryOwners = emptyList(), unknownOwners = emptyList(), isClosed = true,
        )
    }

    /**
     * Snapshot of the step prefix from its start to D. Raw distance and duration are scaled by the
     * kept share, and null raw values stay null. For example, a step from 100 to 300 m cut at 250
     * m keeps 0.75.
     */
    internal fun clippedIngressStep(
        step: LegStep,
        geometry: ActiveLegGeometryIndex,
        stepIndex: Int,
        dAlongM: Double,
    ): IngressStepSnapshot {
        val stepStartM = geometry.stepStartAlongM[stepIndex]
        val stepEndM = geometry.stepEndAlongM[stepIndex]
        val keptFraction = ((dAlongM - stepStartM) / (stepEndM - stepStartM)).coerceIn(0.0, 1.0)
        val base = IngressStepSnapshot.fromLegStep(step)
        return base.copy(
            distance = step.rawDistance()?.value?.times(keptFraction),
            duration = step.rawDuration()?.value?.times(keptFraction),
            geometry = geometry.encodeWindow(stepStartM, dAlongM),
        )
    }

    /**
     * Bearing of the shape at `alongM`, from points 2 m behind and ahead, clamped to the leg. It
     * uses the initial great-circle bearing formula, normalized to the range 0–360 degrees.
     */
    private fun tangentBearing(geometry: ActiveLegGeometryIndex, alongM: Double): Double {
        val start = ShapeAlongProjection.pointAtAlong(
            geometry.shapePoints, geometry.shapePrefixM, (alongM - 2.0).coerceAtLeast(0.0),
        )
        val end = ShapeAlongProjection.pointAtAlong(
            geometry.shapePoints, geometry.shapePrefixM, (alongM + 2.0).coerceAtMost(geometry.legEndAlongM),
        )
        val lat1 = Math.toRadians(start.lat)
        val lat2 = Math.toRadians(end.lat)
        val lon = Math.toRadians(end.lng - start.lng)
        val y = sin(lon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(lon)
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    private fun LatLng.toLatLon(): LatLon = LatLon(lat, lng)

    /**
     * Estimated serialized size and step count of an ingress corridor, compared against the caps.
     */
    private data class IngressStats(
        val bytes: Int,
        val stepCount: Int,
    )
}
