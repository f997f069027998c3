/*
 * Implements RerouteSplicer by handing the whole splice to PlatformActiveLegMerger.mergeActiveLeg
 * with the prefix leg, base active leg, prepared context, and meta's kD, kF, active leg index,
 * selection mode and pass-through leg count.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.RouteLeg

internal object CompleteBoundarySplicer : RerouteSplicer {
    override fun splice(
        prefixLeg: RouteLeg,
        baseActiveLeg: RouteLeg,
        preparedContext: PreparedRerouteContext,
        meta: RejoinMeta,
    ): RouteLeg = PlatformActiveLegMerger.mergeActiveLeg(
        prefixLeg = prefixLeg,
        baseActiveLeg = baseActiveLeg,
        kD = meta.kD,
        kF = meta.kF,
        activeLegIndex = meta.activeLegIndex,
        selectionMode = meta.selectionMode,
        preparedContext = preparedContext,
        passthroughLegCount = meta.passthroughLegIndices.size,
    )
}
