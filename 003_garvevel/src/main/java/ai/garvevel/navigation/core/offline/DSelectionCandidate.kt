/*
 * Immutable record of one candidate point: where it lies along the route and on the map, its kind,
 * search tier, closure, continuity proof requirement, ingress sizes, owner count and distance from
 * FM; only splitDescriptor is optional and defaults to null.
 */
package ai.garvevel.navigation.core.offline

internal data class DSelectionCandidate(
    val alongM: Double,
    val coordinate: LatLon,
    val kD: Int,
    val kind: DSelectionKind,
    val searchTier: DSearchTier,
    val closure: TailGuidanceClosure,
    val continuityRequirement: CorridorContinuityProofRequirement,
    val splitDescriptor: StepSplitDescriptor? = null,
    val ingressBytes: Int,
    val ingressStepCount: Int,
    val typedOwnerCount: Int,
    val distanceFromFM: Double,
)
