/*
 * Decides whether a full online reroute may follow a D-related failure, based on interruption and
 * remaining deadline time.
 */
package ai.garvevel.navigation.core.offline

/**
 * D-related fallback to full online reroute.
 *
 * Full online reroute is only allowed while deadline budget remains.
 */
object DRelatedFallbackOrchestrator {

    /**
     * Whether a D-related failure may proceed to a full route request:
     * never after an interruption, and only while the deadline has time left.
     */
    fun mayRunFullRouteFallback(
        error: Throwable,
        deadline: RerouteDeadline,
    ): Boolean {
        if (error is NavigationException.Interrupted) return false
        // Zero or negative remaining time counts as expired.
        return deadline.remainingMs() > 0L
    }
}
