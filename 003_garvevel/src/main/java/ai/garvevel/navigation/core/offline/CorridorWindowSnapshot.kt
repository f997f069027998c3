/*
 * Holds one corridor window's along-leg bounds, its step indices and the leg slice cut between
 * them.
 */
package ai.garvevel.navigation.core.offline

data class CorridorWindowSnapshot(
    val windowStartM: Double,
    val windowEndM: Double,
    val candidateBandEndM: Double,
    val kWinStart: Int,
    val kWinEnd: Int,
    val kCandidateBandEnd: Int,
    val leg: CorridorLegSnapshot
)
