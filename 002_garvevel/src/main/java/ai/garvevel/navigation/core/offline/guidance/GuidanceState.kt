/*
 * Closed set of guidance-session states: RouteReady holds the loaded route, Guiding holds step
 * progress and remaining totals, Error holds a message, and the others carry no data.
 */
package ai.garvevel.navigation.core.offline.guidance

import ai.garvevel.navigation.core.offline.models.RouteResult

/**
 * Represents the current guidance session state.
 */
sealed class GuidanceState {
    data object Idle : GuidanceState()
    data class RouteReady(val route: RouteResult) : GuidanceState()
    data class Guiding(val info: GuidanceInfo) : GuidanceState()
    /**
     * Location updates have no effect in this state until a new route is started or the session is
     * reset.
     */
    data object OffRoute : GuidanceState()
    data object Recalculating : GuidanceState()
    data object Arrived : GuidanceState()
    data class Error(val message: String) : GuidanceState()
}
