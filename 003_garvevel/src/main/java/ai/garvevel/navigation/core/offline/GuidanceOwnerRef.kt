package ai.garvevel.navigation.core.offline

/**
 * One leaf field occurrence for aligned-tail owner lookup.
 *
 * @property field Leaf field slot.
 * @property ownerStepIndex 0-based index of the step that owns this slot.
 * @property targetStepIndex Next-maneuver target step for target-display fields; `null` when absent.
 * @property eventOrdinal Ordinal within the owner step for fields like voice that may repeat.
 */
data class GuidanceOwnerRef(
    val field: GuidanceField,
    val ownerStepIndex: Int,
    val targetStepIndex: Int?,
    val eventOrdinal: Int = 0,
)
