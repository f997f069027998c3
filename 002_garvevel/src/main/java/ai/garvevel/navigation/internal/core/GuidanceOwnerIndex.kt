/*
 * Data holder pairing two untyped lists: references and maneuver groups.
 */
package ai.garvevel.navigation.internal.core

internal data class GuidanceOwnerIndex(
    val references: ArrayList<Any>,
    val maneuverGroups: ArrayList<Any>
) {
    companion object
}
