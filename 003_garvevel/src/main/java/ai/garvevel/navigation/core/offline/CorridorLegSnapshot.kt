package ai.garvevel.navigation.core.offline

/**
 * The step snapshots of one corridor leg together with the leg's geometry.
 */
data class CorridorLegSnapshot(
    val steps: List<IngressStepSnapshot>,
    val geometry: String
)
