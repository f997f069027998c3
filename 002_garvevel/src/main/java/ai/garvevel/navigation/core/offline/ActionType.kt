/*
 * Lists offline routing actions, each with a wire string; fromString returns the entry whose
 * string matches exactly and case-sensitively, or null.
 */
package ai.garvevel.navigation.core.offline

/**
 * Action types supported by offline routing.
 */
enum class ActionType(val value: String) {
    ROUTE("route"),
    TRACE_ROUTE("trace_route"),
    TRACE_ATTRIBUTES("trace_attributes"),
    OPTIMIZED_ROUTE("optimized_route"),
    LOCATE("locate"),
    SOURCES_TO_TARGETS("sources_to_targets"),
    ISOCHRONE("isochrone");

    companion object {
        fun fromString(value: String): ActionType? = entries.find { it.value == value }
    }
}
