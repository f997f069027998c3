/*
 * Carries one rejoin candidate's details: id, kind, search expansion index, rejoin point and
 * along-route distance, target and predecessor step indexes, target step offset and role.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.RejoinCandidateKind
import ai.garvevel.navigation.core.offline.RejoinTargetRole

internal data class CandidateEcho(
    val candidateId: String,
    val candidateKind: RejoinCandidateKind,
    val searchExpansionIndex: Int,
    val rejoinPoint: LatLon,
    val rejoinAlongM: Double,
    val targetStepIndex: Int,
    val predecessorStepIndex: Int?,
    val targetStepOffsetM: Double?,
    val targetRole: RejoinTargetRole,
)
