/*
 * Builds the rejoin route leg for an IN_STEP candidate. It strips the temporary terminal step from
 * the prefix leg and fuses the last remaining prefix step with the old step at the target index.
 * After that step it appends the old steps that follow the target, then rebuilds the leg from the
 * combined list.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.RouteLeg
import ai.garvevel.navigation.core.offline.GeometryMetric
import ai.garvevel.navigation.core.offline.RejoinCandidateKind
import ai.garvevel.navigation.core.offline.StepMappingKind

internal object RejoinPlanner2 : RejoinResolver {
    override fun planRejoinLeg(
        prefixLeg: RouteLeg,
        baseActiveLeg: RouteLeg,
        candidateContext: RejoinCandidateContext,
        evidence: RejoinEvidence,
        geometryMetric: GeometryMetric
    ): RouteLeg {
        val candidate = candidateContext.candidate
        // Any other candidate kind throws an IllegalArgumentException.
        require(candidate.kind == RejoinCandidateKind.IN_STEP)
        val extracted = RouteStepAligner.extractTerminalStep(prefixLeg, evidence.temporaryTerminalStep, geometryMetric)
        val prefixSteps = extracted.businessSteps
        // single() throws unless there is exactly one mapping, and that mapping must be PREFIX and
        // point at the last prefix step.
        val mapping = evidence.stepSourceMappings.single()
        require(mapping.mappingKind == StepMappingKind.PREFIX)
        require(mapping.outputStepIndex == prefixSteps.lastIndex)
        val oldSteps = baseActiveLeg.steps().orEmpty()
        val targetOldStep = oldSteps[candidate.targetStepIndex]
        val newPrefixStep = RouteStepAligner.fuseInStepPrefix(
            candidateInStep = prefixSteps.last(),
            targetOldStep = targetOldStep,
            sourceMapping = mapping,
            targetOffsetM = checkNotNull(candidate.targetStepOffsetM),
            rejoinCoordinate = candidate.rejoinCoordinate,
            temporaryTerminal = extracted.temporaryTerminal,
            geometryMetric = geometryMetric
        )
        // For example, prefix steps [p0,p1,p2] with target 3 of old steps [o0..o6] give
        // [p0,p1,fused,o4,o5,o6].
        val finalSteps = prefixSteps.dropLast(1) +
            newPrefixStep +
            oldSteps.drop(candidate.targetStepIndex + 1)
        // An identity check that the fused step appears exactly once in the result.
        require(finalSteps.count { it === newPrefixStep } == 1)
        return RouteStepAligner.rebuildPrefixLeg(prefixLeg, finalSteps, prefixSteps.size, geometryMetric)
    }
}
