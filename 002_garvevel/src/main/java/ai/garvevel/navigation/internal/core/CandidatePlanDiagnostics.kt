package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.RejoinRiskTier

/**
 * Diagnostics describing how rejoin candidate plans were searched,
 * generated and filtered.
 */
data class CandidatePlanDiagnostics(
    val anchorAlongM: Double,
    val referenceStartAlongM: Double,
    val searchLimitM: Double,
    val expansionStepM: Int,
    val expansionCount: Int,
    val generatedCandidateCount: Int,
    val acceptedCandidateCount: Int,
    val rejectionCounts: Map<*, *>,
    val stepEvaluations: List<*> = emptyList(),
    val completeStepDispositions: List<*> = emptyList(),
    val enabledRiskTiers: List<RejoinRiskTier> = listOf(
        RejoinRiskTier.ORDINARY,
        RejoinRiskTier.SIMPLE_TRANSITION,
    ),
    val highestRiskTierAttempted: RejoinRiskTier?,
    val legEndDecision: LegEndDecisionSnapshot?
)
