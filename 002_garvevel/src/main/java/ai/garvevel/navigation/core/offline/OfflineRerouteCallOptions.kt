/*
 * Per-call reroute overrides whose fallback fields are nullable, so each one can be left unset.
 */
package ai.garvevel.navigation.core.offline

data class OfflineRerouteCallOptions(
    val allowLegEndFallback: Boolean? = null,
    val legEndFallbackMaxDistanceM: Double? = null,
    val allowFullRemainingRouteFallback: Boolean? = null,
    val fullRemainingRouteFallbackMaxDistanceM: Double? = null,
    val diagnostics: OfflineRerouteDiagnosticsOptions = OfflineRerouteDiagnosticsOptions(false)
) {
    companion object {
        /**
         * Shared instance with every override unset and default diagnostics options.
         */
        val DEFAULT = OfflineRerouteCallOptions()
    }
}
