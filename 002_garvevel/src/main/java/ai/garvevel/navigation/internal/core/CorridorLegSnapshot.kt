package ai.garvevel.navigation.internal.core

/** Snapshot of a leg's steps and geometry. */
data class CorridorLegSnapshot(
    val steps: ArrayList<*>,
    val geometry: String,
)
