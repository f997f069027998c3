package ai.garvevel.navigation.core.offline

/** Prepared merge context for the leg-end fallback merge. */
internal data class PreparedLegEndFallbackContext(
    val activeLegIndex: Int,
    val baselineLegCount: Int,
    val passthroughLegIndices: List<Int>,
    val legEndAlongM: Double,
    val legEnd: LatLon
)
