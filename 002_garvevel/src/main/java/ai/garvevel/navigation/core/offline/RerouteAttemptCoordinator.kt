/*
 * Declares private failures: one carries a native failure descriptor with no message, the other
 * takes the final failure as its cause.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.internal.core.FailureDescriptor

internal class RerouteAttemptCoordinator {
    private class CandidateNativeFailure(
        val descriptor: FailureDescriptor
    ) : RuntimeException()

    private class FullReplacementFailed(
        val finalFailure: Throwable
    ) : RuntimeException(finalFailure)
}
