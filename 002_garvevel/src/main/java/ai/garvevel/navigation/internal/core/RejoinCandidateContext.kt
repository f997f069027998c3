/*
 * Pairs a rejoin candidate with the route context it was found against, and refuses to construct
 * unless the two agree.
 */
package ai.garvevel.navigation.internal.core

internal data class RejoinCandidateContext(
    val routeFingerprint: String,
    val activeLegIndex: Int,
    val routeContext: OriginalRouteContextSnapshot,
    val candidate: RejoinCandidate
) {
    /**
     * Any mismatch throws IllegalArgumentException; along-distances are compared with exact Double
     * equality, so even tiny rounding differences fail.
     */
    init {
        require(routeFingerprint == routeContext.routeFingerprint)
        require(activeLegIndex == routeContext.activeLegIndex)
        require(candidate.rejoinAlongM == routeContext.corridorWindow.endAlongM)
        require(candidate.rejoinCoordinate == candidate.continuityRequirement.rejoinCoordinate)
        require(
            candidate.continuityRequirement.referenceEndAlongM == candidate.rejoinAlongM
        )
        require(candidate.guidanceOwnership.isOwned)
    }
}
