/*
 * Records one evaluation of a rejoin candidate against route steps: its order, kind, target and
 * predecessor steps, search expansion, along-route distance, status, stage, reason and risk
 * classification.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.RejoinCandidateKind
import ai.garvevel.navigation.core.offline.RejoinRiskTier

internal data class CandidateStepEvaluation(
    val evaluationOrdinal: Int,
    val candidateKind: RejoinCandidateKind,
    val targetStepIndex: Int,
    val predecessorStepIndex: Int?,
    val searchExpansionIndex: Int?,
    val candidateAlongM: Double?,
    val status: String,
    val stage: String,
    val reason: String?,
    val riskTier: RejoinRiskTier?,
    val riskClassificationReason: String?,
    val riskScanOrdinal: Int?
)
