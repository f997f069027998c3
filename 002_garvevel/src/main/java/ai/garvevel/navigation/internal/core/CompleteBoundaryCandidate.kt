/*
 * Wraps a rejoin candidate context as a reroute target and fails with IllegalArgumentException at
 * construction unless its candidate kind is COMPLETE_BOUNDARY.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.RejoinCandidateKind

/**
 * Complete-boundary candidate; its context must carry a COMPLETE_BOUNDARY candidate kind.
 */
internal data class CompleteBoundaryCandidate(
    override val context: RejoinCandidateContext,
) : ContextualRerouteTarget {

    init {
        require(context.candidate.candidateKind == RejoinCandidateKind.COMPLETE_BOUNDARY)
    }
}
