/*
 * Holds what one reroute attempt produced: the route, the request payload and raw native response
 * JSON, optional rejoin-candidate, leg-end and full-remaining-route contexts, the attempt kind,
 * any candidate rejection reason and the prepared selection, plus counts of normal, fallback and
 * full-replacement calls.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.navigation.core.offline.CandidateRejectionReason
import ai.garvevel.navigation.core.offline.LegEndRouteContext
import ai.garvevel.navigation.core.offline.RerouteAttemptKind

internal data class RerouteResult(
    val route: DirectionsRoute,
    val requestPayload: String,
    val nativeResponseJson: String,
    val candidateContext: RejoinCandidateContext?,
    val legEndContext: LegEndRouteContext?,
    val attemptKind: RerouteAttemptKind,
    val normalCallCount: Int,
    val fallbackCallCount: Int,
    val fullReplacementCallCount: Int,
    val fullRemainingRouteContext: FullRemainingRouteContext?,
    val candidateRejectionReason: CandidateRejectionReason?,
    val preparedSelection: ReroutePreparedSelection?,
) {
    /**
     * Overridden by hand, it labels the output "Result" rather than the class name and prints both
     * JSON strings in full, so the text can grow long.
     */
    override fun toString(): String =
        "Result(route=$route, requestPayload=$requestPayload, nativeResponseJson=$nativeResponseJson, " +
            "candidateContext=$candidateContext, legEndContext=$legEndContext, attemptKind=$attemptKind, " +
            "normalCallCount=$normalCallCount, fallbackCallCount=$fallbackCallCount, " +
            "fullReplacementCallCount=$fullReplacementCallCount, fullRemainingRouteContext=$fullRemainingRouteContext, " +
            "candidateRejectionReason=$candidateRejectionReason, preparedSelection=$preparedSelection)"
}
