/*
 * Pairs owner references with maneuver groups.
 */
package ai.garvevel.navigation.core.offline

data class GuidanceOwnerIndex(
    val references: List<GuidanceOwnerRef>,
    val maneuverGroups: List<ManeuverGroup>
) {
    /**
     * Empty companion lets extensions be declared on it.
     */
    companion object
}
