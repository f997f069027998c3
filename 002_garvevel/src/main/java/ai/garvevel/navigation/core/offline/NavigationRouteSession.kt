/*
 * Keeps one navigation session's route data: a baseline JSON fixed when a route is set, a current
 * JSON that reroutes replace, the matching bamboo JSON, a costing and a source. One of the two
 * setters must run first, and each overwrites baseline and current together. updateCurrent then
 * changes only the current pair, getRerouteContextValhallaJson reads current before baseline, and
 * clear restores every field to its starting value.
 */
package ai.garvevel.navigation.core.offline

/**
 * Holds the route state for the current navigation session.
 * Set from a navigation route or an offline route. Updated on reroute.
 *
 * [currentValhallaJson] always holds the route currently being navigated (updated on reroute).
 * [baselineValhallaJson] holds the original route and is kept unchanged on reroute.
 */
class NavigationRouteSession {

    var baselineValhallaJson: String? = null
        private set

    var currentValhallaJson: String? = null
        private set

    var currentBambooJson: String? = null
        private set

    var costing: String = "auto"
        private set

    /**
     * Stays null until a route is set, and again after clear.
     */
    var source: RouteSource? = null
        private set

    /**
     * Returns the valhalla JSON that should be used as the base reference when computing
     * a new offline reroute. Prefers [currentValhallaJson] (the route being traversed).
     *
     * Falls back to [baselineValhallaJson] when current is not set or blank.
     */
    fun getRerouteContextValhallaJson(): String? =
        currentValhallaJson?.takeIf { it.isNotBlank() }
            ?: baselineValhallaJson

    /**
     * Sets route state from a navigation response.
     * If [valhallaRouteJson] is null or blank, synthesizes one from [bambooNavJson].
     */
    fun setNavigationRoute(
        bambooNavJson: String,
        valhallaRouteJson: String? = null,
        costing: String = "auto",
        source: RouteSource
    ) {
        // A blank bamboo string throws IllegalArgumentException before any field is written, so
        // the previous session state survives the failed call.
        require(bambooNavJson.isNotBlank()) { "bambooNavJson must not be blank" }

        // A whitespace-only valhallaRouteJson such as " " counts as absent, so the synthesized
        // JSON becomes both baseline and current.
        val resolvedValhalla = valhallaRouteJson
            ?.takeIf { it.isNotBlank() }
            ?: BambooValhallaContextAdapter.synthesizeFromBamboo(bambooNavJson)

        baselineValhallaJson = resolvedValhalla
        currentValhallaJson = resolvedValhalla
        currentBambooJson = bambooNavJson
        this.costing = costing
        this.source = source
    }

    /**
     * Sets route state from an offline route result.
     */
    fun setFromOfflineValhalla(
        valhallaRouteJson: String,
        bambooNavJson: String,
        costing: String
    ) {
        // bambooNavJson is not checked here, unlike in setNavigationRoute, so a blank bamboo
        // string is stored as given.
        require(valhallaRouteJson.isNotBlank()) { "valhallaRouteJson must not be blank" }

        baselineValhallaJson = valhallaRouteJson
        currentValhallaJson = valhallaRouteJson
        currentBambooJson = bambooNavJson
        this.costing = costing
        this.source = RouteSource.Offline
    }

    /**
     * Updates only the current route state after a mid-navigation reroute.
     * [baselineValhallaJson] is left unchanged so the original route is preserved.
     */
    fun updateCurrent(valhallaJson: String, bambooJson: String) {
        // No blank check is made, so a blank valhallaJson makes getRerouteContextValhallaJson fall
        // back to the baseline; costing and source keep their values.
        currentValhallaJson = valhallaJson
        currentBambooJson = bambooJson
    }

    /**
     * Clears all route state.
     */
    fun clear() {
        baselineValhallaJson = null
        currentValhallaJson = null
        currentBambooJson = null
        // Costing goes back to its declared default rather than null, so it is never null.
        costing = "auto"
        source = null
    }

    /**
     * Returns true if the session has a valid baseline valhalla JSON loaded.
     */
    fun hasBaseline(): Boolean = !baselineValhallaJson.isNullOrBlank()
}
