/*
 * Describes one candidate point for rejoining a route. The init block checks every field
 * combination at construction and throws IllegalArgumentException on the first rule that fails.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.RejoinCandidateKind
import ai.garvevel.navigation.core.offline.RejoinTargetRole

internal data class RejoinCandidate(
    val candidateId: String,
    val kind: RejoinCandidateKind,
    val searchExpansionIndex: Int,
    val rejoinAlongM: Double,
    val rejoinCoordinate: LatLon,
    val targetStepIndex: Int,
    val predecessorStepIndex: Int?,
    val targetStepOffsetM: Double?,
    val guidanceOwnership: GuidanceOwnershipSnapshot,
    val continuityRequirement: CorridorContinuityProofRequirement,
    val ingressBytes: Int,
    val distanceFromFM: Double,
    val targetRole: RejoinTargetRole
) {
    init {
        // The id must be exactly 64 lowercase hex characters, so uppercase letters are rejected.
        require(Regex("[0-9a-f]{64}").matches(candidateId))
        // guidanceOwnership, continuityRequirement, ingressBytes and distanceFromFM are not part
        // of the fingerprint, so candidates that differ only in those fields share an id.
        require(
            candidateId == RejoinFingerprints.computeFingerprint(
                kind = kind,
                searchExpansionIndex = searchExpansionIndex,
                rejoinAlongM = rejoinAlongM,
                rejoinCoordinate = rejoinCoordinate,
                targetStepIndex = targetStepIndex,
                predecessorStepIndex = predecessorStepIndex,
                targetStepOffsetM = targetStepOffsetM,
                targetRole = targetRole
            )
        )
        require(searchExpansionIndex in 1..5)
        require(targetStepIndex >= 0)
        // COMPLETE_BOUNDARY requires a predecessor step and IN_STEP forbids one. Only IN_STEP
        // carries a step offset.
        require(kind != RejoinCandidateKind.COMPLETE_BOUNDARY || predecessorStepIndex != null)
        require(kind != RejoinCandidateKind.IN_STEP || predecessorStepIndex == null)
        require((kind == RejoinCandidateKind.IN_STEP) == (targetStepOffsetM != null))
        require(rejoinAlongM >= 0.0)
        require(targetStepOffsetM == null || targetStepOffsetM >= 0.0)
        require(kind != RejoinCandidateKind.COMPLETE_BOUNDARY || targetRole == RejoinTargetRole.ORDINARY)
        // For IN_STEP, a target step of 0 and the LEG_INITIAL role must go together, and either
        // one without the other fails.
        if (kind == RejoinCandidateKind.IN_STEP) {
            require((targetStepIndex == 0) == (targetRole == RejoinTargetRole.LEG_INITIAL))
        }
        require(guidanceOwnership.isClosed)
        // ingress is capped at 512 KiB
        require(ingressBytes in 1..524_288)
    }
}
