/*
 * Holds the result of one off-route decision as a set of flags plus two reason strings.
 */
package ai.garvevel.navigation.core.offroute

data class NativeDecisionOutput(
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
         * Every flag in EMPTY is false, so the fallback reports no reroute or off-route state. Its
         * reason string still sets it apart from a real negative decision.
         */
        val EMPTY = NativeDecisionOutput(
            snapped = false,
            drHold = false,
            offroute = false,
            wrongWay = false,
            junction90 = false,
            reroute = false,
            requestParallelCheck = false,
            reason = "native_engine_unavailable",
            rerouteReason = ""
        )
    }
}
