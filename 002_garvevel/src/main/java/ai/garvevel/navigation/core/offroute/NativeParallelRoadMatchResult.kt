/*
 * Immutable result of one parallel-road match: validity, same-route flag, mean and p90 distances
 * in metres.
 */
package ai.garvevel.navigation.core.offroute

data class NativeParallelRoadMatchResult(
    val valid: Boolean,
    val sameRoute: Boolean,
    val meanDistanceM: Double,
    val p90DistanceM: Double
) {
    companion object {
        /**
         * INVALID still reports sameRoute as true with zero distances, so check valid before
         * reading other fields.
         */
        val INVALID = NativeParallelRoadMatchResult(false, true, 0.0, 0.0)
    }
}
