/*
 * Tracks one fixed 30-second reroute budget from a monotonic start; callers read elapsed or
 * remaining time, and requireRemaining throws a Timeout naming the stage once it is spent.
 */
package ai.garvevel.navigation.core.offline

/**
 * Shared monotonic deadline for reroutes.
 */
class RerouteDeadline private constructor(
    private val startedAtMs: Long,
    private val totalMs: Long
) {
    /**
     * Clamped at zero, so a nowMs earlier than the start never gives negative elapsed time.
     */
    fun elapsedMs(nowMs: Long = monotonicMs()): Long =
        (nowMs - startedAtMs).coerceAtLeast(0L)

    /**
     * Example: started at 1000, now 26000 gives 25000 elapsed and 5000 remaining; from 31000 on it
     * stays 0.
     */
    fun remainingMs(nowMs: Long = monotonicMs()): Long =
        (totalMs - elapsedMs(nowMs)).coerceAtLeast(0L)

    fun requireRemaining(stage: String): Long {
        val remaining = remainingMs()
        if (remaining <= 0L) {
            throw NavigationException.Timeout("reroute deadline exceeded at $stage")
        }
        return remaining
    }

    companion object {
        const val TOTAL_MS = 30_000L

        fun start(nowMs: Long = monotonicMs()): RerouteDeadline =
            RerouteDeadline(startedAtMs = nowMs, totalMs = TOTAL_MS)

        internal fun forTest(startedAtMs: Long, totalMs: Long = TOTAL_MS): RerouteDeadline =
            RerouteDeadline(startedAtMs = startedAtMs, totalMs = totalMs)

        /**
         * nanoTime is monotonic, so wall-clock changes do not move the deadline.
         */
        internal fun monotonicMs(): Long = System.nanoTime() / 1_000_000L
    }
}
