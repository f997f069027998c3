/*
 * Supplies the RejoinPolicy answers for the COMPOUND_TRANSITION tier.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.RejoinRiskTier

/**
 * Rejoin rule for the compound-transition risk tier; it never blocks rejoin or suppresses reroute.
 */
internal object CompoundTransitionRejoinRule : RejoinPolicy {
    override val riskTier: RejoinRiskTier = RejoinRiskTier.COMPOUND_TRANSITION

    /**
     * Both predicates ignore the classification they receive, so every input, including one from
     * another tier, yields false.
     */
    override fun isRejoinBlocked(classification: CandidateRiskClassification): Boolean = false

    override fun isRerouteSuppressed(classification: CandidateRiskClassification): Boolean = false
}
