package ai.garvevel.navigation.internal.core

/**
 * Snapshot of the leg-end decision state.
 */
data class LegEndDecisionSnapshot(
    val normalLegEndReached: Boolean,
    val legEndAlongM: Double,
    val e5AlongM: Double,
    val fallbackAuthorized: Boolean?,
) {
    /**
     * True when the normal leg end was not reached and the leg end lies
     * beyond the E5 position.
     */
    val legEndPastE5: Boolean
        get() = !normalLegEndReached && legEndAlongM > e5AlongM
}
