/*
 * Data holder pairing the guidance owner references with the maneuver-group index ranges.
 */
package ai.garvevel.navigation.internal.core

internal data class GuidanceOwnerIndex(
    val references: List<GuidanceOwnerRef>,
    val maneuverGroups: List<IndexRange>
) {
    companion object
}
