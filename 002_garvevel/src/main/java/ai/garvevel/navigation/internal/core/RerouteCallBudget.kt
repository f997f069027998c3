/*
 * Enforces that each reroute SDK call kind is reserved at most once per instance. reserveCall
 * throws IllegalArgumentException through require when a kind is reserved a second time. The
 * counters are private and never reset, so a fresh budget needs a new instance.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.RerouteSdkCallKind

/** One-call budget for each kind of reroute SDK call. */
class RerouteCallBudget {
    private var normalRerouteCount = 0
    private var fallbackLegEndCount = 0
    private var fullReplacementCount = 0

    @Synchronized
    fun reserveCall(kind: RerouteSdkCallKind) {
        when (kind) {
            RerouteSdkCallKind.NORMAL -> {
                // Once a fallback leg-end call is reserved, a normal reroute is refused even if it
                // was never used. For example, FALLBACK_LEG_END followed by NORMAL throws.
                require(fallbackLegEndCount == 0) { "normal plan cannot reopen after fallback" }
                require(normalRerouteCount == 0) { "normal reroute has a one-call budget" }
                normalRerouteCount += 1
            }
            RerouteSdkCallKind.FALLBACK_LEG_END -> {
                require(fallbackLegEndCount == 0) { "fallback leg-end has a one-call budget" }
                fallbackLegEndCount = 1
            }
            RerouteSdkCallKind.FULL_REPLACEMENT -> {
                require(fullReplacementCount == 0) { "full replacement has a one-call budget" }
                fullReplacementCount = 1
            }
        }
    }
}
