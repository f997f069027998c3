package ai.garvevel.navigation.internal.core

/** Snapshot of a leg's steps and geometry. */
internal data class CorridorLegSnapshot(
    val steps: List<IngressStepSnapshot>,
    val geometry: String,
)
