/*
 * Holds reroute tuning for the search window, candidate expansion, detour ratio, U-turn rejection
 * and fallback limits; withClampedValues returns a copy bounded to fixed ranges.
 */
package ai.garvevel.navigation.core.offline

data class OfflineRerouteTuning(
    val windowBackwardM: Int,
    val windowForwardM: Int,
    val candidateExpansionStepM: Int,
    val candidateExpansionCount: Int,
    val maxDetourRatio: Double,
    val uturnRejectDistanceM: Int,
    val allowLegEndFallback: Boolean = true,
    val legEndFallbackMaxDistanceM: Double = 10000.0,
    val allowFullRemainingRouteFallback: Boolean = true,
    val fullRemainingRouteFallbackMaxDistanceM: Double? = null
) {
    fun withClampedValues(): OfflineRerouteTuning {
        // Non-finite values become 10,000 m and finite ones are bounded to 100..10,000, so 25,000
        // becomes 10,000 and 50 becomes 100.
        val safeLegEnd = legEndFallbackMaxDistanceM
            .takeIf { it.isFinite() }
            ?.coerceIn(100.0, 10_000.0)
            ?: 10_000.0
        // Null, non-finite, zero or negative values become null, and a positive finite value is
        // kept with no upper bound.
        val safeFull = fullRemainingRouteFallbackMaxDistanceM
            ?.takeIf { it.isFinite() && it > 0.0 }
        return copy(
            windowBackwardM = windowBackwardM.coerceIn(100, 50_000),
            windowForwardM = windowForwardM.coerceIn(100, 50_000),
            candidateExpansionStepM = candidateExpansionStepM.coerceIn(100, 2_000),
            candidateExpansionCount = candidateExpansionCount.coerceIn(1, 5),
            maxDetourRatio = maxDetourRatio.takeIf { it.isFinite() }?.coerceIn(1.0, 10.0) ?: 3.0,
            uturnRejectDistanceM = uturnRejectDistanceM.coerceIn(20, 2_000),
            allowLegEndFallback = allowLegEndFallback,
            legEndFallbackMaxDistanceM = safeLegEnd,
            allowFullRemainingRouteFallback = allowFullRemainingRouteFallback,
            fullRemainingRouteFallbackMaxDistanceM = safeFull
        )
    }
}
