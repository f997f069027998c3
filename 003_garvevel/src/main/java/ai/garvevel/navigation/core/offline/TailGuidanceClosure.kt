package ai.garvevel.navigation.core.offline

/**
 * Aggregated tail-guidance closure for a boundary step.
 */
data class TailGuidanceClosure(
    val closureStepIndex: Int,
    val targetManeuverStepIndex: Int?,
    val maneuverGroup: ManeuverGroup?,
    val owners: Map<GuidanceField, List<Int>>,
    val earliestOwner: Int?,
    val latestOwner: Int?,
    val crossBoundaryOwners: List<GuidanceOwnerRef>,
    val unknownOwners: List<GuidanceOwnerRef>,
    val isClosed: Boolean,
)
