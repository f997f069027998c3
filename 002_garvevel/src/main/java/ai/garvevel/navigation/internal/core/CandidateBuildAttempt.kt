/*
 * Holds the outcome of one candidate build; the private primary constructor is reached only
 * through two secondary ones, so exactly one of the two values is non-null.
 */
package ai.garvevel.navigation.internal.core

/** Result of one candidate build attempt: either a context or a snapshot failure token. */
internal data class CandidateBuildAttempt private constructor(
    val context: RejoinCandidateContext?,
    val snapshotFailureToken: String?,
) {
    constructor(snapshotFailureToken: String) : this(null, snapshotFailureToken)

    constructor(context: RejoinCandidateContext) : this(context, null)
}
