package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.RejoinCandidateKind
import ai.garvevel.navigation.core.offline.RejoinRiskTier

/**
 * Risk tier assigned to a rejoin candidate's target step, with the reason for the classification.
 */
data class CandidateRiskClassification(
    val tier: RejoinRiskTier,
    val targetStepIndex: Int,
    val maneuverType: String,
    val classificationReason: String,
    val maneuverGroupRange: IntRange?,
    val supportedCandidateKinds: Set<RejoinCandidateKind>,
)
