/*
 * Exception whose message is a reason token, optionally wrapping a runtime cause.
 */
package ai.garvevel.navigation.core.offline

class CandidateSnapshotBuildFailure @JvmOverloads constructor(
    val reasonToken: String,
    cause: RuntimeException? = null
) : IllegalArgumentException(reasonToken, cause)
