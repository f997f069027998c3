/*
 * Maps a target_role wire string to the RejoinTargetRole entry whose wireValue equals it exactly;
 * any string with no matching entry, including one that differs only in case, throws
 * IllegalArgumentException.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.RejoinTargetRole

internal object TargetRoleParser {
    fun parseTargetRole(value: String): RejoinTargetRole {
        return requireNotNull(RejoinTargetRole.entries.firstOrNull { it.wireValue == value }) {
            "unsupported target_role: $value"
        }
    }
}
