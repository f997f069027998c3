/*
 * Lists route progress phases in pipeline order and maps an ordinal, or a trimmed case-sensitive
 * wire name, back to a phase. Either lookup returns null when nothing matches. The last three are
 * the phases the native route timeline reports; they come last so the earlier ordinals keep
 * their values.
 */
package ai.garvevel.navigation.core.offline

enum class RoutePhase {
    SDK_PREPARE,
    JNI_ENTER,
    NATIVE_PARSE_REQUEST,
    NATIVE_BEFORE_ACTOR_ROUTE,
    NATIVE_AFTER_ACTOR_ROUTE,
    JNI_EXIT,
    SDK_BAMBOO,
    SDK_PARSE_DIRECTIONS,
    ROUTE_REQUEST_ACCEPTED,
    NATIVE_ROUTE_STARTED,
    ROUTE_NATIVE_COMPLETED;

    companion object {
        fun fromOrdinal(ordinal: Int): RoutePhase? = entries.getOrNull(ordinal)

        fun fromWireName(name: String): RoutePhase? {
            val normalized = name.trim()
            if (normalized.isEmpty()) {
                return null
            }
            return entries.firstOrNull { it.name == normalized }
        }
    }
}
