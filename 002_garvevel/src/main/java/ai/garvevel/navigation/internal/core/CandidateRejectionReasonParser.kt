/*
 * Maps a wire string to the CandidateRejectionReason with an exactly equal rawValue, throwing
 * IllegalArgumentException otherwise.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.CandidateRejectionReason

/** Strict parse of a candidate-rejection wire value. */
object CandidateRejectionReasonParser {
    fun fromValue(value: String): CandidateRejectionReason =
        CandidateRejectionReason.entries.firstOrNull { it.rawValue == value }
            ?: throw IllegalArgumentException("unsupported candidate rejection reason: $value")
}
