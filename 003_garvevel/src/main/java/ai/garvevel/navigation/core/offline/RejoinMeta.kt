/*
 * Holds indices, the selection mode, passthrough legs and optional proofs and counters in an
 * immutable data class. Only activeLegIndex, kC, kF, kD, selectionMode and passthroughLegIndices
 * are required; the rest default to null, true or 1.
 */
package ai.garvevel.navigation.core.offline

internal data class RejoinMeta(
    val activeLegIndex: Int,
    val kC: Int,
    val kF: Int,
    val kD: Int,
    val hasRejoinIndices: Boolean = true,
    val selectionMode: RerouteSelectionMode,
    val passthroughLegIndices: List<Int>,
    val maneuverRisk: ManeuverRisk? = null,
    val approachProof: ApproachProof? = null,
    val dContractVersion: Int = 1,
    val dSelectionKind: DSelectionKind? = null,
    val dIdentity: String? = null,
    val corridorContinuityProof: CorridorContinuityProof? = null,
    val cAttemptCount: Int? = null,
    val bambooInvocationCount: Int? = null,
    val legEndFallbackTrigger: String? = null
)
