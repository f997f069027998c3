/*
 * Builds a rerouted leg that rejoins a base leg at a complete-boundary candidate. It rebuilds the
 * prefix leg's steps, then checks that the candidate's predecessor and target base steps map
 * one-to-one onto the last two remapped steps. It then replaces the remapped target with a bridge
 * step whose geometry ends at the base target's final point, and appends the base steps that
 * follow. Every precondition is a require, so any mismatch throws IllegalArgumentException instead
 * of producing a partial leg. The merged list goes to RouteStepAligner.rebuildPrefixLeg together
 * with the number of steps up to and including the bridge.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.kits.directions.models.RouteLeg
import ai.garvevel.kits.directions.models.literals.Distance
import ai.garvevel.navigation.core.offline.GeometryMetric
import ai.garvevel.navigation.core.offline.RejoinCandidateKind
import ai.garvevel.navigation.core.offline.RejoinTargetRole
import ai.garvevel.navigation.core.offline.StepMappingKind

internal object RerouteRejoinResolver : RejoinResolver {
    override fun buildRejoinLeg(
        prefixLeg: RouteLeg,
        baseActiveLeg: RouteLeg,
        candidateContext: RejoinCandidateContext,
        evidence: RejoinEvidence,
        geometryMetric: GeometryMetric,
    ): RouteLeg {
        val candidate = candidateContext.candidate
        // Only complete-boundary candidates are handled; any other kind fails here before any work
        // is done.
        require(
            candidate.kind == RejoinCandidateKind.COMPLETE_BOUNDARY
        )
        val prefixAlignment = RouteStepAligner.rebuildPrefixLegSource(
            prefixLeg, evidence.temporaryTerminalStep, geometryMetric
        )
        val terminalStep = prefixAlignment.businessSteps
        val baseSteps = baseActiveLeg.steps() ?: emptyList()
        // At least one base step must follow the target, e.g. target index 3 needs five or more
        // steps, so the tail appended after the bridge is never empty.
        require(
            candidate.targetStepIndex + 1 < baseSteps.size
        )
        require(
            candidate.targetRole == RejoinTargetRole.ORDINARY
        )
        // single throws when zero or several mappings match, so the predecessor must map exactly
        // once; a null predecessor index also throws through requireNotNull.
        val localStepMapping = evidence.stepSourceMappings.single { mapping ->
            mapping.sourceStepIndex == requireNotNull(candidate.predecessorStepIndex)
        }
        val localTargetMapping = evidence.stepSourceMappings.single { mapping ->
            mapping.sourceStepIndex == candidate.targetStepIndex
        }
        // The target must be the last remapped step, directly preceded by the predecessor.
        require(localTargetMapping.outputStepIndex == terminalStep.lastIndex)
        require(localStepMapping.outputStepIndex == localTargetMapping.outputStepIndex - 1)
        val remappedPredecessorStep = terminalStep[localStepMapping.outputStepIndex]
        val remappedTargetStep = terminalStep[localTargetMapping.outputStepIndex]

        val predecessorSourceStep = baseSteps[requireNotNull(candidate.predecessorStepIndex)]
        val localTargetStep = baseSteps[candidate.targetStepIndex]
        requireValidLegPair(
            localStepMapping, predecessorSourceStep, remappedPredecessorStep
        )
        requireValidLegPair(localTargetMapping, localTargetStep, remappedTargetStep)

        val predecessorGeometry = remappedPredecessorStep.geometry() ?: ""
        // Both the remapped and the source versions of each step need at least two decoded points
        // to form a segment.
        require(PolylineCodec.decode(predecessorGeometry).size >= 2)
        val predecessorSourceGeometry = predecessorSourceStep.geometry() ?: ""
        require(PolylineCodec.decode(predecessorSourceGeometry).size >= 2)
        RouteStepAligner.compareGeometries(predecessorGeometry, predecessorSourceGeometry, geometryMetric)
        RouteStepAligner.compareSteps(remappedPredecessorStep, predecessorSourceStep, geometryMetric)

        val targetGeometry = remappedTargetStep.geometry() ?: ""
        require(PolylineCodec.decode(targetGeometry).size >= 2)
        val targetSourceGeometry = localTargetStep.geometry() ?: ""
        require(PolylineCodec.decode(targetSourceGeometry).size >= 2)
        RouteStepAligner.compareGeometries(targetGeometry, targetSourceGeometry, geometryMetric)
        RouteStepAligner.compareSteps(remappedTargetStep, localTargetStep, geometryMetric)

        // Native geometry up to its last point, closed with the base step's final point.
        val nativeCoordinates = RouteStepAligner.stepCoordinates(remappedTargetStep)
        val baseCoordinates = RouteStepAligner.stepCoordinates(localTargetStep)
        // Example: native coordinates [A, B, C] and base coordinates [X, Y, Z] give [A, B, Z], so
        // the bridge keeps the native shape but ends exactly where the base target step ends.
        val bridgeCoordinates = nativeCoordinates.dropLast(1) + baseCoordinates.last()
        val terminalStepIndex = localTargetMapping.outputStepIndex
        val initialGuidance = StepGuidanceMapper.buildNativeFinalStepGuidance(
            remappedTargetStep, localTargetStep, terminalStepIndex,
            prefixAlignment.guidanceContext, geometryMetric
        )
        val bridgeStep = remappedTargetStep.toBuilder()
            .geometry(PolylineCodec.encode(bridgeCoordinates))
            .distance(
                Distance().apply {
                    // Distance is recomputed from the bridge coordinates, so it matches the
                    // altered geometry rather than the native step's own distance.
                    value = RouteStepAligner.pathLength(bridgeCoordinates, geometryMetric)
                }
            )
            .voiceInstructions(initialGuidance.voice)
            .bannerInstructions(initialGuidance.banners)
            .build()
        val alignedBridgeStep = RouteStepAligner.alignManeuver(bridgeStep, geometryMetric)

        val mergedSteps =
            buildList<LegStep> {
                // Example: target output index 4 and base target index 6 of 9 give remapped steps
                // 0–3, the bridge, then base steps 7–8.
                addAll(terminalStep.subList(0, localTargetMapping.outputStepIndex))
                add(alignedBridgeStep)
                addAll(baseSteps.subList(candidate.targetStepIndex + 1, baseSteps.size))
            }

        // Counts the remapped steps before the target plus the bridge, which are the steps that
        // come from the rerouted side.
        val targetStepCount = localTargetMapping.outputStepIndex + 1

        return RouteStepAligner.rebuildPrefixLeg(
            prefixLeg, mergedSteps, targetStepCount, geometryMetric
        )
    }

    /**
     * Accepts a mapping only if it is COMPLETE and its source and output ranges are finite and
     * strictly increasing, and only if both steps have geometries of at least two points.
     */
    private fun requireValidLegPair(
        mapping: StepMapping,
        sourceStep: LegStep,
        outputStep: LegStep,
    ) {
        require(mapping.mappingKind == StepMappingKind.COMPLETE)
        require(
            !mapping.sourceGeometryFromM.isNaN() && !mapping.sourceGeometryToM.isNaN() &&
                !mapping.sourceGeometryFromM.isInfinite() &&
                !mapping.sourceGeometryToM.isInfinite()
        )
        require(
            !mapping.outputGeometryFromM.isNaN() && !mapping.outputGeometryToM.isNaN() &&
                !mapping.outputGeometryFromM.isInfinite() &&
                !mapping.outputGeometryToM.isInfinite()
        )
        // The strict inequality also rejects zero-length ranges where the from and to values are
        // equal.
        require(mapping.sourceGeometryFromM < mapping.sourceGeometryToM)
        require(mapping.outputGeometryFromM < mapping.outputGeometryToM)
        require(
            PolylineCodec.decode(
                sourceStep.geometry() ?: ""
            ).size >= 2
        )
        require(
            PolylineCodec.decode(
                outputStep.geometry() ?: ""
            ).size >= 2
        )
    }
}
