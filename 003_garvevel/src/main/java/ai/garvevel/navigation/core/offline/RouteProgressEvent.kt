/*
 * Reports one progress phase for a session. The numeric fields default to -1 when they are not
 * given.
 */
package ai.garvevel.navigation.core.offline

data class RouteProgressEvent(
    val sessionId: Long,
    val phase: RoutePhase,
    val terminal: RerouteTerminalStatus? = null,
    val nativeElapsedMs: Long = -1L,
    val sequence: Int = -1,
    val attemptIndex: Int = -1,
)
