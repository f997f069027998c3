/*
 * Rebuilds the active leg when a reroute rejoins partway through a step. The step at the split
 * index is cut down to its suffix, and the later steps are copied after it. splice checks the
 * split descriptor and boundary. buildSuffix rewrites the cut step's geometry, distance, duration,
 * maneuver and guidance metadata, and PlatformActiveLegMerger joins the result with the prefix
 * leg. The distance filters and intersectionIsInSuffix share one 0.05 m margin, so entries sitting
 * on the seam fall out of the suffix.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.kits.directions.models.RouteLeg
import ai.garvevel.kits.directions.models.StepIntersection
import ai.garvevel.kits.directions.models.instruction.VoiceInstructions
import ai.garvevel.kits.directions.models.literals.Coordinate
import ai.garvevel.kits.directions.models.literals.Distance
import ai.garvevel.kits.directions.models.literals.Duration
import ai.garvevel.navigation.core.offline.guidance.LatLng

/**
 * Runtime D-integrity splice for boundary `k_D = split_step_index + 1`.
 *
 * The synthetic suffix belongs to the split step; all later steps of the active leg are
 * copied after it.
 *
 * Metadata filter:
 * - Verbal keep: distance along geometry converted to meters is finite and
 *   `distance_along_geometry + E < d_suffix` where `E = 0.05`; kept entries are rewritten in meters
 * - Visual keep: `abs(distance_along_geometry) <= Double.MAX_VALUE` and
 *   `distance_along_geometry + E < d_suffix`
 * - Intersection drop: `project(intersection.location, D)` residual `>= 3` OR `along <= E`
 */
internal object InStepBoundarySplicer : RerouteSplicer {

    private const val PARTITION_EPSILON_M = 0.05

    // Suffix membership tolerance for intersections, in meters.
    private const val INTERSECTION_SEAM_M = 3.0

    override fun splice(
        prefixLeg: RouteLeg,
        baseActiveLeg: RouteLeg,
        preparedContext: PreparedRerouteContext,
        meta: RejoinMeta,
    ): RouteLeg {
        // Fails with IllegalArgumentException when the context has no split, the index lies
        // outside the steps, or k_D is not exactly one past the split step; an empty leg always
        // fails the range check.
        val split = requireNotNull(preparedContext.splitDescriptor) {
            "in-step D missing split descriptor"
        }
        val sourceSteps = baseActiveLeg.steps().orEmpty()
        val stepCount = sourceSteps.size
        require(split.splitStepIndex in 0 until stepCount) {
            "split_step_index out of range"
        }
        require(meta.kD == split.splitStepIndex + 1) {
            "native k_D differs from in-step exclusive boundary"
        }

        val baseStep = sourceSteps[split.splitStepIndex]
        val suffixStep = buildSuffix(baseStep, split)
        val alignedSteps = buildList {
            add(suffixStep)
            for (index in (split.splitStepIndex + 1) until sourceSteps.size) {
                add(sourceSteps[index].toBuilder().build())
            }
        }

        return PlatformActiveLegMerger.mergeWithExplicitTail(
            prefixLeg = prefixLeg,
            tailSteps = alignedSteps,
            expectedD = preparedContext.dCoordinate,
            activeLegIndex = meta.activeLegIndex,
            preparedContext = preparedContext,
            passthroughLegCount = meta.passthroughLegIndices.size,
            baseTerminalStep = sourceSteps.lastOrNull(),
        )
    }

    internal fun buildSuffix(baseStep: LegStep, split: StepSplitDescriptor): LegStep {
        val suffixPoints = Polyline6Codec.decodePlausiblePoints(split.suffixGeometry)
        // A suffix needs at least two decoded points to form a line that intersections can be
        // projected onto.
        if (suffixPoints.size < 2) {
            throw IllegalArgumentException("split suffix geometry invalid")
        }
        val suffixAlong = split.suffixDistanceM

        val maneuverNotificationCoordinate = Coordinate.builder()
            .latitude(split.splitCoordinate.lat)
            .longitude(split.splitCoordinate.lon)
            .build()
        val bearingAtSplit = split.tangentBearingDeg
        // The suffix starts mid-step, so its maneuver becomes a plain continue at the split point,
        // heading along the tangent both before and after, with no instruction, exit or voice of
        // its own; GuidanceOwnerIndex treats continue as a non-action type.
        val maneuver = baseStep.maneuver().toBuilder()
            .coordinate(maneuverNotificationCoordinate)
            .bearingBefore(bearingAtSplit)
            .bearingAfter(bearingAtSplit)
            .bearing(null)
            .type("continue")
            .modifier(null)
            .instruction(null)
            .displayInstruction(null)
            .voiceInstructions(emptyList<VoiceInstructions>())
            .exit(null)
            .muted(null)
            .build()

        // Voice distances may be in other units; compare and store them in meters.
        val verbal = baseStep.voiceInstructions().orEmpty().filter { instruction ->
            val alongMeters = runCatching {
                // A conversion that throws drops the prompt instead of failing the splice.
                RerouteVoiceDistance.toMeters(instruction.distanceAlongGeometry(), instruction.unit())
            }.getOrNull()
            if (alongMeters == null || !alongMeters.isFinite()) {
                return@filter false
            }
            // With a 120 m suffix, a prompt 100 m along is kept, while one at 119.96 m gives
            // 120.01, which is not below 120, so it is dropped.
            alongMeters + PARTITION_EPSILON_M < suffixAlong
        }.map { instruction ->
            instruction.toBuilder()
                .distanceAlongGeometry(
                    RerouteVoiceDistance.toMeters(instruction.distanceAlongGeometry(), instruction.unit())
                )
                .unit("meters")
                .build()
        }

        val visual = baseStep.bannerInstructions().orEmpty().filter { instruction ->
            if (!instruction.distanceAlongGeometry().isFinite()) {
                return@filter false
            }
            // Banner distances are compared as stored, without unit conversion, after NaN and
            // infinite values are dropped.
            instruction.distanceAlongGeometry() + PARTITION_EPSILON_M < suffixAlong
        }

        val baseIntersections = baseStep.intersections().orEmpty()
        val suffixIntersections = baseIntersections.filter { intersection ->
            intersectionIsInSuffix(intersection, suffixPoints)
        }

        // Distance and duration come from the split descriptor, and exit, destination and rotary
        // fields are cleared, so GuidanceOwnerIndex emits no EXIT, DESTINATION, SIGN or
        // ROUNDABOUT_EXIT slot for this step.
        return baseStep.toBuilder()
            .geometry(split.suffixGeometry)
            .rawDistance(Distance().apply { value = suffixAlong })
            .rawDuration(Duration().apply { value = split.suffixDurationS })
            .maneuver(maneuver)
            .voiceInstructions(verbal)
            .bannerInstructions(visual)
            .intersections(suffixIntersections)
            .exits(null)
            .destinations(null)
            .rotaryName(null)
            .rotaryPronunciation(null)
            .build()
    }

    private fun intersectionIsInSuffix(
        intersection: StepIntersection,
        suffixPoints: List<LatLng>,
    ): Boolean {
        val location = intersection.location()
        val projection = ShapeAlongProjection.projectOnto(
            points = suffixPoints,
            lat = location.latitude(),
            lon = location.longitude(),
        )
        // An intersection is kept only within 3 m of the suffix line and more than 0.05 m past its
        // start: residual 2.5 m with along 0.04 m is dropped as on the seam, and residual 3.0 m is
        // always dropped.
        if (projection.residualM >= INTERSECTION_SEAM_M) {
            return false
        }
        return projection.alongM > PARTITION_EPSILON_M
    }
}
