/*
 * Pairs a rejected rejoin candidate with its rejection reason, active leg index, passthrough leg
 * indices and a phase timeline held as JSON text.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.CandidateRejectionReason

internal data class CandidateRejectedMeta(
    val activeLegIndex: Int,
    val candidate: RejoinCandidate,
    val reason: CandidateRejectionReason,
    val passthroughLegIndices: ArrayList<Int>,
    val phaseTimelineJson: String,
)
