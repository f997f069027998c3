/*
 * Holds optional per-call reroute leg-end fallback overrides and resolves them against tuning
 * defaults into a fully populated options object.
 */
package ai.garvevel.navigation.core.offline

/**
 * Per-invocation reroute fallback options for [OfflineNavigationSdk.reroute]. Omitted fields use
 * the values of [OfflineRerouteTuning].
 */
public data class OfflineRerouteCallOptions(
    /**
     * Whether off-route snap location can be replaced by planned route leg end.
     */
    val allowLegEndFallback: Boolean? = null,
    /**
     * Effective upper bound (meters) for snap→leg-end distance.
     */
    val legEndFallbackMaxDistanceM: Double? = null,
) {
    public fun resolve(
        tuning: OfflineRerouteTuning,
    ): ResolvedOfflineRerouteCallOptions {
        // Only the fallback values come from normalized tuning; explicit overrides are used as
        // given, without normalization.
        val d = tuning.normalized()
        val allow = allowLegEndFallback ?: d.allowLegEndFallback
        // For example, allowLegEndFallback = false with a null distance resolves to false plus the
        // normalized tuning distance.
        val maxM = legEndFallbackMaxDistanceM ?: d.legEndFallbackMaxDistanceM
        return ResolvedOfflineRerouteCallOptions(
            allowLegEndFallback = allow,
            legEndFallbackMaxDistanceM = maxM,
        )
    }

    public companion object {
        @JvmField
        public val DEFAULT: OfflineRerouteCallOptions = OfflineRerouteCallOptions()
    }
}
