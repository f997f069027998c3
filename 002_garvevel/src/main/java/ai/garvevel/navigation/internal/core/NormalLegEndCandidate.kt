/*
 * Wraps the route context of a leg that ends normally. Its phase is always COMPLETE_BOUNDARY and,
 * being declared in the body, is left out of equals and copy.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.LegEndRouteContext
import ai.garvevel.navigation.core.offline.RejoinPlanPhase

/**
 * Leg-end candidate for a leg that ends normally.
 *
 * @property context The leg-ending route context
 */
internal data class NormalLegEndCandidate(
    val context: LegEndRouteContext,
) : LegEndCandidate {
    val phase: RejoinPlanPhase = RejoinPlanPhase.COMPLETE_BOUNDARY
}
