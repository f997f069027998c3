/*
 * Wraps one progress report from native routing in an immutable value, which fromNative builds
 * from primitive arguments.
 */
package ai.garvevel.navigation.core.offline

data class NativeRoutingProgress(
    val operation: Int,
    val phaseOrdinal: Int,
    val nativeElapsedMs: Long,
    val sequence: Int,
    val attemptIndex: Int,
) {
    companion object {
        /**
         * These are the codes for operation, but nothing checks them, so any Int passes through
         * unchanged.
         */
        const val OPERATION_ROUTE: Int = 0
        const val OPERATION_REROUTE: Int = 1

        @JvmStatic
        fun fromNative(
            operation: Int,
            phaseOrdinal: Int,
            nativeElapsedMs: Long,
            sequence: Int,
            attemptIndex: Int,
        ): NativeRoutingProgress = NativeRoutingProgress(
            operation = operation,
            phaseOrdinal = phaseOrdinal,
            nativeElapsedMs = nativeElapsedMs,
            sequence = sequence,
            attemptIndex = attemptIndex,
        )
    }
}
