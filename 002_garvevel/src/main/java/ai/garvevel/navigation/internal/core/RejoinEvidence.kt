/*
 * Groups the evidence for rejoining one active leg; the temporary terminal step may be null and
 * the phase timeline stays raw JSON.
 */
package ai.garvevel.navigation.internal.core

internal data class RejoinEvidence(
    val activeLegIndex: Int,
    val candidate: CandidateEcho,
    val stepSourceMappings: ArrayList<StepSourceMapping>,
    val continuityProof: CorridorContinuityProof,
    val temporaryTerminalStep: TemporaryTerminalStep?,
    val passthroughLegIndices: ArrayList<Int>,
    val phaseTimelineJson: String,
)
