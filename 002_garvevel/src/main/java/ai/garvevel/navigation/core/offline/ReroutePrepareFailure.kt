/*
 * Prepare-stage reroute failure that keeps its descriptor private and has no cause.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.internal.core.FailureDescriptor

internal class ReroutePrepareFailure(
    private val descriptor: FailureDescriptor,
    message: String
) : IllegalArgumentException(message, null) {
    companion object {
        @JvmField
        var prepareFailureCount: Int = 0
    }
}
