/*
 * Holds the routing mode, timeouts and retry count. JvmOverloads lets Java callers omit the
 * trailing defaulted arguments.
 */
package ai.garvevel.navigation.core.offline

data class RoutingConfig @JvmOverloads constructor(
    val mode: RouteMode = RouteMode.SMART,
    val onlineTimeoutMs: Long = 20_000L,
    val offlineTimeoutMs: Long = 30_000L,
    val onlineRetryCount: Int = 1,
    val switchLockMs: Long = 0L,
)
