package ai.garvevel.navigation.core.offline

/**
 * Aggregated offline navigation runtime configuration: routing settings and the offline download
 * network policy in a single object.
 */
data class NavigationRuntimeConfig @JvmOverloads constructor(
    val routing: RoutingConfig = RoutingConfig(),
    val offlineDownloadNetworkPolicy: OfflineDownloadNetworkPolicy = OfflineDownloadNetworkPolicy.WIFI_ONLY
)
