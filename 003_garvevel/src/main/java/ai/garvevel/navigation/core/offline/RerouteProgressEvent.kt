package ai.garvevel.navigation.core.offline

/**
 * Progress of a reroute session; -1 and null mark values that are not known.
 */
data class RerouteProgressEvent(
    val sessionId: Long,
    val phase: ReroutePhase,
    val attemptIndex: Int = -1,
    val attemptLimit: Int = -1,
    val terminal: RerouteTerminalStatus? = null,
    val nativeElapsedMs: Long = -1L,
    val sequence: Int = -1
)
