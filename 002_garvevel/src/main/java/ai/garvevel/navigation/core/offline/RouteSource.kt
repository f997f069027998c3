package ai.garvevel.navigation.core.offline

/**
 * Which backend produced a route.
 */
enum class RouteSource {
    /**
     * Case differs from RouteMode names; valueOf is case-sensitive.
     */
    Online,
    Offline
}
