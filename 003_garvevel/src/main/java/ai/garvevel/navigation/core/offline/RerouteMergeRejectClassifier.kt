/*
 * Maps a merge IllegalArgumentException to a short reject token: known message fragments give
 * fixed tokens, a message already shaped like a token is kept, anything else becomes a generic
 * token.
 */
package ai.garvevel.navigation.core.offline

import java.util.Locale

object RerouteMergeRejectClassifier {
    /**
     * A lowercase letter then 2 to 127 lowercase letters, digits or underscores.
     */
    private val exactToken = Regex("^[a-z][a-z0-9_]{2,127}$")

    fun token(error: IllegalArgumentException): String {
        // A null message becomes empty, matching nothing and giving the generic token.
        val normalized = error.message.orEmpty().trim().lowercase(Locale.ROOT)
        return when {
            normalized.contains("prefix_event_crosses_d") ->
                "prefix_event_crosses_d"
            normalized.contains("geometry seam gap") || normalized == "seam_gap" ->
                "seam_gap"
            normalized.contains("unsupported voice distance unit") ->
                "unsupported_voice_distance_unit"
            exactToken.matches(normalized) -> normalized
            else -> "sdk_merge_contract_rejected"
        }
    }
}
