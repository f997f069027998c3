/*
 * Bundles a reroute target with fallback leg-end context and diagnostics.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.LegEndRouteContext

/**
 * Immutable prepared selection: target + fallback leg-end context + diagnostics.
 */
internal data class ReroutePreparedSelection(
    val target: NavigationEventListener?,
    /** The fallback leg-end context for this selection. */
    val fallbackLegEndContext: LegEndRouteContext,
    val diagnostics: CandidatePlanDiagnostics,
) {
    /**
     * Only a ContextualRerouteTarget is checked; a null or other target passes, while a blank
     * fingerprint throws.
     */
    init {
        (target as? ContextualRerouteTarget)?.let {
            require(it.context.originalRouteContext.routeFingerprint.isNotBlank())
        }
    }
}
