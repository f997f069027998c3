/*
 * Chooses whether a region query covers everything or only named countries.
 */
package ai.garvevel.navigation.core.offline.region

sealed class OfflineRegionQueryScope {
    data object Full : OfflineRegionQueryScope()
    data class Countries(val names: List<String>) : OfflineRegionQueryScope()
}
