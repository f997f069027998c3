/*
 * Turns a native failure descriptor into a NavigationException according to its termination cause.
 * Cancellation becomes Interrupted and a missed deadline becomes Timeout, each with any terminal
 * exception attached as suppressed. A runtime error returns the terminal exception itself, or
 * wraps the opaque details when there is none.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.internal.core.FailureDescriptor

internal fun FailureDescriptor.toNavigationException(): NavigationException {
    val typed = terminalException
    return when (terminationCause) {
        TerminationCause.CANCELLED -> NavigationException.Interrupted("reroute cancelled")
            .also { if (typed != null) it.addSuppressed(typed) }
        TerminationCause.DEADLINE_EXCEEDED -> NavigationException.Timeout("reroute deadline exceeded")
            .also { if (typed != null) it.addSuppressed(typed) }
        TerminationCause.RUNTIME_ERROR -> typed ?: NavigationException.ExecutionFailed(
            "native reroute failed",
            opaqueDetails.toString()
        )
    }
}
