/*
 * Records the outcome of a guidance ownership check at a closure step. Construction throws unless
 * both counts are non-negative and isClosed is true exactly when both counts are zero.
 */
package ai.garvevel.navigation.internal.core

/** Result of guidance ownership closure analysis. */
internal data class GuidanceOwnershipSnapshot(
    val closureStepIndex: Int,
    val isClosed: Boolean,
    val earliestOwnerStepIndex: Int?,
    val latestOwnerStepIndex: Int?,
    val crossBoundaryOwnerCount: Int,
    val unknownOwnerCount: Int,
) {
    init {
        require(closureStepIndex >= 0)
        require(crossBoundaryOwnerCount >= 0 && unknownOwnerCount >= 0)
        require(isClosed == (crossBoundaryOwnerCount == 0 && unknownOwnerCount == 0))
    }
}
