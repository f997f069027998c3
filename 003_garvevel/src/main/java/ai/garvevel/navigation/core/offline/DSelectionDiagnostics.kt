/*
 * Immutable tally of generated and accepted candidates, rejection counts keyed by string, and a
 * nullable selected identity.
 */
package ai.garvevel.navigation.core.offline

data class DSelectionDiagnostics(
    val generatedCandidateCount: Int,
    val acceptedCandidateCount: Int,
    val rejectionCounts: Map<String, Int>,
    val selectedIdentity: String?,
)
