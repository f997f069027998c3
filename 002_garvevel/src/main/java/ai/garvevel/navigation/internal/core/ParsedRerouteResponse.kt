package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.RouteLeg
import ai.garvevel.navigation.core.offline.RouteResultKind

/** A parsed reroute response with its prefix leg, rejoin evidence and passthrough leg indices. */
data class ParsedRerouteResponse(
    val kind: RouteResultKind,
    val prefixLeg: RouteLeg?,
    val rejoinEvidence: RejoinEvidence?,
    val rejectedMeta: CandidateRejectedMeta?,
    val guidanceConfigFingerprint: String,
    val passthroughLegIndices: ArrayList<Int>,
    val rerouteContractVersion: Int = 4,
)
