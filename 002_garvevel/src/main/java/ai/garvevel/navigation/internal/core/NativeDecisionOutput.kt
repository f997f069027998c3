/*
 * Carries the flags and the reason strings that a native decision pass returns.
 */
package ai.garvevel.navigation.internal.core

internal data class NativeDecisionOutput(
    val snapped: Boolean,
    val drHold: Boolean,
    val offroute: Boolean,
    val wrongWay: Boolean,
    val junction90: Boolean,
    val reroute: Boolean,
    val requestParallelCheck: Boolean,
    val reason: String,
    val rerouteReason: String
) {
    companion object {
        /**
         * Fallback result with every flag false, a fixed reason and an empty reroute reason.
         */
        val UNAVAILABLE = NativeDecisionOutput(
            false, false, false, false, false, false,
            false, "native_engine_unavailable", ""
        )
    }
}
