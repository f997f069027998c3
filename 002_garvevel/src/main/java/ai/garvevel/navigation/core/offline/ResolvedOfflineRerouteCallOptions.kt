/*
 * Holds the resolved fallback switches and distance limits for one offline reroute call, with
 * diagnostics off by default.
 */
package ai.garvevel.navigation.core.offline

internal data class ResolvedOfflineRerouteCallOptions(
    val allowLegEndFallback: Boolean,
    val legEndFallbackMaxDistanceM: Double,
    val allowFullRemainingRouteFallback: Boolean,
    val fullRemainingRouteFallbackMaxDistanceM: Double?,
    val collectDiagnostics: Boolean = false,
)
