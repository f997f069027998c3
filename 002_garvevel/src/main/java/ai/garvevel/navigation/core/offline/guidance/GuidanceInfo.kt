package ai.garvevel.navigation.core.offline.guidance

import ai.garvevel.navigation.core.offline.models.Maneuver

/**
 * Snapshot of navigation guidance state.
 *
 * @property currentStepIndex   Current step index (0-based)
 * @property maneuvers          All maneuvers for the route
 * @property totalDistance      Total route distance
 * @property totalTime          Total route time
 * @property remainingDistance  Remaining distance to destination
 * @property remainingTime      Remaining time to destination
 */
data class GuidanceInfo(
    val currentStepIndex: Int,
    val maneuvers: List<Maneuver>,
    val totalDistance: Double,
    val totalTime: Double,
    val remainingDistance: Double,
    val remainingTime: Double,
) {
    /**
     * Null whenever currentStepIndex falls outside maneuvers, including when the list is empty.
     */
    val currentManeuver: Maneuver? get() = maneuvers.getOrNull(currentStepIndex)
    /**
     * Null on the last step: with three maneuvers and currentStepIndex 2, index 3 is out of range.
     */
    val nextManeuver: Maneuver? get() = maneuvers.getOrNull(currentStepIndex + 1)
}
