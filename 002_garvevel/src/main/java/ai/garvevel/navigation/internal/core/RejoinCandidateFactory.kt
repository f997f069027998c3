/*
 * Classifies the step at a rejoin index into a risk tier with a reason string. It also records the
 * enclosing multi-step maneuver group, if any, and the rejoin kinds that tier permits. The checks
 * run in a fixed order, and the first one that matches decides the tier.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.navigation.core.offline.RejoinCandidateKind
import ai.garvevel.navigation.core.offline.RejoinRiskTier

internal object RejoinCandidateFactory {
    fun buildRejoinCandidate(
        steps: List<LegStep>,
        ownerIndex: GuidanceOwnerIndex,
        rejoinIdx: Int
    ): CandidateRiskClassification {
        require(rejoinIdx in steps.indices)
        val type = GuidanceIndexer.maneuverType(steps[rejoinIdx])
        // Only groups covering more than one step count. A group whose start equals its end is
        // ignored.
        val group = ownerIndex.maneuverGroups.firstOrNull { group ->
            group.startIndex != group.endIndex && rejoinIdx in group.startIndex..group.endIndex
        }
        val tier: RejoinRiskTier
        val reason: String
        // A compound check wins over every other check. For example, "roundabout" is
        // COMPOUND_TRANSITION even if it is a known instruction type. A "fork" outside any group
        // is SIMPLE_TRANSITION only when instructionTypes contains it; otherwise it is UNKNOWN.
        if (group != null || type in ROUNDABOUT_MANEUVER_TYPES) {
            tier = RejoinRiskTier.COMPOUND_TRANSITION
            reason = if (group != null) "cross_step_maneuver_group" else "compound_maneuver_type"
        } else if (GuidanceIndexer.maneuverType(steps[rejoinIdx]) !in GuidanceIndexer.instructionTypes) {
            tier = RejoinRiskTier.UNKNOWN
            reason = "unknown_maneuver_type"
        } else if (type in TRANSITION_MANEUVER_TYPES) {
            tier = RejoinRiskTier.SIMPLE_TRANSITION
            reason = "simple_transition_maneuver_type"
        } else {
            tier = RejoinRiskTier.ORDINARY
            reason = "ordinary_maneuver_type"
        }
        return CandidateRiskClassification(
            riskTier = tier,
            candidateStepIndex = rejoinIdx,
            maneuverType = type,
            reason = reason,
            maneuverGroupRange = group?.let { it.startIndex..it.endIndex },
            compatibleRejoinKinds = when (tier) {
                RejoinRiskTier.SIMPLE_TRANSITION, RejoinRiskTier.ORDINARY -> setOf(
                    RejoinCandidateKind.COMPLETE_BOUNDARY,
                    RejoinCandidateKind.IN_STEP
                )
                RejoinRiskTier.UNKNOWN, RejoinRiskTier.COMPOUND_TRANSITION -> emptySet()
            }
        )
    }

    /**
     * Matched against the maneuver type string exactly, including case and spaces.
     */
    val TRANSITION_MANEUVER_TYPES = setOf("merge", "on ramp", "off ramp", "fork")
    val ROUNDABOUT_MANEUVER_TYPES = setOf(
        "roundabout",
        "roundabout turn",
        "rotary",
        "exit roundabout",
        "exit rotary"
    )
}
