/*
 * Pairs a chosen candidate with its stable identity string.
 */
package ai.garvevel.navigation.core.offline

internal data class SelectedD(
    val candidate: DSelectionCandidate,
    val stableIdentity: String,
)
