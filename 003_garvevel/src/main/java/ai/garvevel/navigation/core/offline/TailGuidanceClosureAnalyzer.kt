/*
 * Classifies guidance references around a boundary step: those crossing it in either direction,
 * those with no target from the step before it onward, and any maneuver group the boundary falls
 * strictly inside. References lying wholly before the boundary are dropped, and the rest give
 * per-field owner lists, the owner span, the earliest target and its group. The boundary is closed
 * only when nothing crosses it, nothing is unresolved and no group straddles it.
 */
package ai.garvevel.navigation.core.offline

object TailGuidanceClosureAnalyzer {
    fun analyze(
        ownerIndex: GuidanceOwnerIndex,
        closureStepIndex: Int,
        stepCount: Int,
    ): TailGuidanceClosure {
        // stepCount itself is accepted, so a boundary after the last step is valid.
        if (closureStepIndex !in 0..stepCount) {
            throw IllegalArgumentException("closure step index out of range")
        }
        val crossBoundary = ownerIndex.references.filter { ref ->
            val target = ref.targetStepIndex
            target != null &&
                (
                    (ref.ownerStepIndex < closureStepIndex && target >= closureStepIndex) ||
                        (ref.ownerStepIndex >= closureStepIndex && target < closureStepIndex)
                    )
        }
        val unknownOwners = ownerIndex.references.filter { ref ->
            ref.targetStepIndex == null && ref.ownerStepIndex >= (closureStepIndex - 1).coerceAtLeast(0)
        }
        val manifestGroup = ownerIndex.maneuverGroups.firstOrNull { group ->
            group.firstStepIndex < closureStepIndex && closureStepIndex <= group.lastStepIndex
        }
        val closureOwners = ownerIndex.references.filter { ref ->
            !(ref.ownerStepIndex < closureStepIndex && (ref.targetStepIndex ?: -1) < closureStepIndex)
        }
        val owners = closureOwners.groupBy { it.field }
            .mapValues { (_, refs) -> refs.map { it.ownerStepIndex }.distinct().sorted() }
        val ownerIndices = closureOwners.map { it.ownerStepIndex }
        val targetIndices = closureOwners.mapNotNull { it.targetStepIndex }
        val earliestTarget = targetIndices.minOrNull()
        // Falls back to the straddling group when no group holds the earliest target.
        val group = earliestTarget?.let { target ->
            ownerIndex.maneuverGroups.firstOrNull { g ->
                target in g.firstStepIndex..g.lastStepIndex
            }
        } ?: manifestGroup
        val earliest = ownerIndices.minOrNull()
        val latest = ownerIndices.maxOrNull()
        val closed = crossBoundary.isEmpty() && unknownOwners.isEmpty() && manifestGroup == null
        return TailGuidanceClosure(
            closureStepIndex = closureStepIndex,
            targetManeuverStepIndex = earliestTarget,
            maneuverGroup = group,
            owners = owners,
            earliestOwner = earliest,
            latestOwner = latest,
            crossBoundaryOwners = crossBoundary,
            unknownOwners = unknownOwners,
            isClosed = closed,
        )
    }
}
