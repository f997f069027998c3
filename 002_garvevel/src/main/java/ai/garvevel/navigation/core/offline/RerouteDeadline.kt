/*
 * Gives the time left in a 30-second reroute budget and throws a timeout naming the stage once
 * none remains.
 */
package ai.garvevel.navigation.core.offline

internal class RerouteDeadline(private val startedAtMs: Long) {
    fun remainingMillis(stage: String): Long {
        // startedAtMs must use the same nanoTime-based millisecond clock.
        val elapsed = (System.nanoTime() / 1_000_000L - startedAtMs).coerceAtLeast(0L)
        val remaining = (30_000L - elapsed).coerceAtLeast(0L)
        if (remaining <= 0L) {
            throw NavigationException.Timeout("reroute deadline exceeded at $stage")
        }
        return remaining
    }
}
