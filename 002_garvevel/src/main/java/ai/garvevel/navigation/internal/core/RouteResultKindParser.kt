/*
 * Looks up the RouteResultKind whose value matches the string exactly, otherwise throwing
 * IllegalArgumentException.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.RouteResultKind

object RouteResultKindParser {
    fun fromValue(value: String): RouteResultKind =
        RouteResultKind.entries
            .firstOrNull { it.value == value }
            ?: throw IllegalArgumentException("unsupported route_result_kind: $value")
}
