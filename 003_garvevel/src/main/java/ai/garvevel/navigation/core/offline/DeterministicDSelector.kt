/*
 * Deterministically picks one D candidate from those DCandidateGenerator produces for a band of
 * the active leg, and reports why the others fell away. Candidates are sorted on a fixed chain of
 * keys and the first one wins. The winner is paired with a stable identity string built from its
 * kind, kD, along-distance and optional split offset. Diagnostics are always returned, even when
 * no candidate survives and the selection is null.
 */
package ai.garvevel.navigation.core.offline

import java.util.Locale

internal object DeterministicDSelector {

    data class Result(
        val selected: SelectedD?,
        val diagnostics: DSelectionDiagnostics
    )

    fun select(
        geometry: ActiveLegGeometryIndex,
        windowStartM: Double,
        candidateBandEndM: Double,
        e0M: Double,
        e1M: Double,
        e2M: Double
    ): Result {
        val generated = DCandidateGenerator.generate(
            geometry,
            windowStartM,
            candidateBandEndM,
            e0M,
            e1M,
            e2M
        )
        /**
         * Each later key only breaks ties left by the earlier ones, and a missing split descriptor
         * counts as offset 0.0, so the same input always gives the same pick; an empty list yields
         * null.
         */
        val selected = generated.candidates
            .sortedWith(
                compareBy<DSelectionCandidate> { kindPriority(it.kind) }
                    .thenBy { tierPriority(it.searchTier) }
                    .thenBy { it.ingressBytes }
                    .thenBy { it.distanceFromFM }
                    .thenBy { it.kD }
                    .thenBy { it.splitDescriptor?.splitOffsetM ?: 0.0 }
            )
            .firstOrNull()
            ?.let { candidate ->
                SelectedD(
                    candidate,
                    buildString {
                        // Identity example: kD 3 at alongM 12.3456 gives "d2:<wire>:3:12.346",
                        // with ":<offset>" appended only when a split exists.
                        append("d2:")
                        append(candidate.kind.wireValue)
                        append(':')
                        append(candidate.kD)
                        append(':')
                        // Locale.US keeps a dot as the decimal separator on any device locale, so
                        // the identity stays comparable.
                        append(String.format(Locale.US, "%.3f", candidate.alongM))
                        candidate.splitDescriptor?.let { split ->
                            append(':')
                            append(String.format(Locale.US, "%.3f", split.splitOffsetM))
                        }
                    }
                )
            }
        /**
         * Generated count versus surviving candidate count, plus rejection counts, show how many
         * candidates were filtered before sorting.
         */
        return Result(
            selected = selected,
            diagnostics = DSelectionDiagnostics(
                generated.generatedCount,
                generated.candidates.size,
                generated.rejectionCounts,
                selected?.stableIdentity
            )
        )
    }

    /**
     * A lower value sorts first, so a leg end beats a complete boundary, which beats an in-step
     * boundary.
     */
    private fun kindPriority(kind: DSelectionKind): Int = when (kind) {
        DSelectionKind.LEG_END -> 0
        DSelectionKind.COMPLETE_BOUNDARY -> 1
        DSelectionKind.IN_STEP_BOUNDARY -> 2
    }

    /**
     * Narrower, earlier tiers win over expanded ones, and RECOVERABLE candidates are chosen only
     * when nothing else is left.
     */
    private fun tierPriority(tier: DSearchTier): Int = when (tier) {
        DSearchTier.INITIAL_400M -> 0
        DSearchTier.EXPANDED_1000M -> 1
        DSearchTier.EXPANDED_2000M -> 2
        DSearchTier.ADAPTIVE_TAIL -> 3
        DSearchTier.RECOVERABLE -> 4
    }
}
