/*
 * Builds the merged leg by passing the prefix leg, the base leg's final step, fallback leg-end
 * details and the passthrough leg count to PlatformActiveLegMerger.finalizeFallbackPrefix.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.RouteLeg

internal object LegEndReplacementMerger {

    fun merge(
        prefixLeg: RouteLeg,
        baseActiveLeg: RouteLeg,
        fallbackContext: PreparedLegEndFallbackContext,
        meta: RejoinMeta,
    ): RouteLeg {

        // A missing step list becomes empty, so the last step passed on is then null.
        val baseStepsList = baseActiveLeg.steps().orEmpty()

        val result = PlatformActiveLegMerger.finalizeFallbackPrefix(
            prefixLeg,
            baseStepsList.lastOrNull(),
            fallbackContext.legEnd,
            fallbackContext.activeLegIndex,
            meta.passthroughLegIndices.size,
        )

        return result
    }
}
