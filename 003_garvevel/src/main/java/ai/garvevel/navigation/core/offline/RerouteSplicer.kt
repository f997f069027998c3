/*
 * Declares the single-method contract that produces the combined leg; as a fun interface it can be
 * given as a lambda.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.RouteLeg

/**
 * Splices a reroute prefix leg onto the active base leg, using the prepared context and rejoin metadata.
 */
internal fun interface RerouteSplicer {
    fun splice(
        prefixLeg: RouteLeg,
        baseActiveLeg: RouteLeg,
        preparedContext: PreparedRerouteContext,
        meta: RejoinMeta,
    ): RouteLeg
}
