/*
 * Pairs an integer step action code with a confidence and a reason string.
 */
package ai.garvevel.navigation.core.offroute

data class NativeStepAdjustmentOutput(
    val action: Int,
    val confidence: Double,
    val reason: String
) {
    companion object {
        const val ACTION_MAINTAIN = 0
        const val ACTION_ADVANCE = 1
        const val ACTION_ROLLBACK = 2

        /**
         * Fallback result that keeps the current step, with zero confidence.
         */
        val EMPTY = NativeStepAdjustmentOutput(
            action = ACTION_MAINTAIN,
            confidence = 0.0,
            reason = "native_engine_unavailable"
        )
    }
}
