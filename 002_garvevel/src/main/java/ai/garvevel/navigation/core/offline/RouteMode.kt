package ai.garvevel.navigation.core.offline

/**
 * Declaration order fixes each constant's ordinal.
 */
enum class RouteMode {
    ONLINE_ONLY,
    OFFLINE_ONLY,
    ONLINE_PREFERRED,
    OFFLINE_PREFERRED,
    /**
     * Default mode of [RoutingConfig].
     */
    SMART
}
