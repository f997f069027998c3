/*
 * Lists reroute stages in the order they run, from demo entry through native work and SDK merge to
 * demo exit.
 */
package ai.garvevel.navigation.core.offline

enum class ReroutePhase {
    DEMO_ENTER,
    SDK_PREPARE,
    JNI_ENTER,
    NATIVE_PARSE_REQUEST,
    NATIVE_SAMPLE_CANDIDATES,
    NATIVE_BEFORE_MATRIX,
    NATIVE_AFTER_MATRIX,
    NATIVE_ROUTE_ATTEMPT,
    NATIVE_OSRM_MERGE,
    NATIVE_BAMBOO,
    NATIVE_RESPONSE_BUILD,
    JNI_EXIT,
    SDK_MERGE,
    SDK_PARSE_DIRECTIONS,
    DEMO_APPLY,
    DEMO_EXIT;

    companion object {
        /**
         * Out-of-range ordinals give null rather than throwing; reordering entries changes which
         * phase an ordinal means.
         */
        fun fromOrdinal(ordinal: Int): ReroutePhase? = entries.getOrNull(ordinal)
    }
}
