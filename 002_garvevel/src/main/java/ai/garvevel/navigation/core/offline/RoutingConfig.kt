/*
 * Routing settings that all have defaults, and @JvmOverloads lets Java callers leave out any
 * trailing arguments.
 */
package ai.garvevel.navigation.core.offline

data class RoutingConfig @JvmOverloads constructor(
    val mode: RouteMode = RouteMode.SMART,
    val onlineTimeoutMs: Long = 20_000,
    val offlineTimeoutMs: Long = 30_000,
    val onlineRetryCount: Int = 1,
    /**
     * Optional route switch lock window (ms). Defaults to 0.
     */
    val switchLockMs: Long = 0L,
)
