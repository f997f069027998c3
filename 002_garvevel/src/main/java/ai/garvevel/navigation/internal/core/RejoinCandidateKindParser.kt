/*
 * Looks up the RejoinCandidateKind whose value matches the string exactly, otherwise throwing
 * IllegalArgumentException naming the value.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.RejoinCandidateKind

object RejoinCandidateKindParser {
    fun fromValue(value: String): RejoinCandidateKind =
        RejoinCandidateKind.entries
            .firstOrNull { it.value == value }
            ?: throw IllegalArgumentException("unsupported candidate_kind: $value")
}
