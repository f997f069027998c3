/*
 * Declares two terminal-rejoin exception types that reuse the wrapped exception's message and
 * cause.
 */
package ai.garvevel.navigation.core.offline

internal class PlatformRouteMerger {
    internal class TerminalRejoinContractViolation(
        private val violation: IllegalArgumentException
    ) : IllegalArgumentException(violation.message, violation)

    /**
     * Unlike the contract violation, this exposes both the failure kind and the wrapped failure.
     */
    internal class TerminalRejoinMergeFailure(
        val kind: SdkRejoinMergeFailureKind,
        val failure: IllegalArgumentException
    ) : IllegalArgumentException(failure.message, failure)
}
