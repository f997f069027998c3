/*
 * Carries the leg-end fallback switch and its maximum distance for one offline reroute call.
 */
package ai.garvevel.navigation.core.offline

data class ResolvedOfflineRerouteCallOptions(
    val allowLegEndFallback: Boolean,
    val legEndFallbackMaxDistanceM: Double,
)
