/*
 * Records a run of steps within a leg together with a distance window, and checks both when it is
 * built.
 */
package ai.garvevel.navigation.internal.core

internal data class CorridorWindowSnapshot(
    val firstStepIndex: Int,
    val stepCount: Int,
    val windowStartM: Double,
    val windowEndM: Double,
    val leg: CorridorLegSnapshot
) {
    init {
        require(firstStepIndex >= 0)
        require(stepCount == leg.steps.size && stepCount > 0)
        require(windowStartM.isFinite() && windowEndM.isFinite())
        // Strict, so a window whose two ends are equal throws.
        require(windowStartM < windowEndM)
    }
}
