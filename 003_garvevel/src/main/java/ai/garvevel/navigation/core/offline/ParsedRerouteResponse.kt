/*
 * Pairs a parsed reroute's prefix leg with rejoin metadata, guidance fingerprint and contract
 * version.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.RouteLeg

internal data class ParsedRerouteResponse(
    val prefixLeg: RouteLeg,
    val meta: RejoinMeta,
    val guidanceConfigFingerprint: String = "",
    val rerouteContractVersion: Int = 1,
)
