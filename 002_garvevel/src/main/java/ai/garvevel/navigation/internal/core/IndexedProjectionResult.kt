package ai.garvevel.navigation.internal.core

/** Projection result with the number of segments evaluated to find it. */
internal data class IndexedProjectionResult(
    val projection: ProjectionResult,
    val evaluatedSegments: Int,
)
