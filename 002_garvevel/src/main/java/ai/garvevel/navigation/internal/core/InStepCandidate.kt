/*
 * Wraps a rejoin context as a reroute target and rejects any candidate that is not IN_STEP at
 * construction.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.RejoinCandidateKind
import ai.garvevel.navigation.core.offline.RejoinPlanPhase

internal data class InStepCandidate(override val context: RejoinCandidateContext) : ContextualRerouteTarget {
    init {
        require(context.candidate.kind == RejoinCandidateKind.IN_STEP)
    }

    /**
     * The phase is fixed, not taken from the context.
     */
    val phase: RejoinPlanPhase = RejoinPlanPhase.COMPLETE_BOUNDARY
}
