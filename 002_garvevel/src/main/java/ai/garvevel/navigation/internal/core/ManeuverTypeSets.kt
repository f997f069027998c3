/*
 * The step maneuver types and modifiers a reroute prefix leg may carry on the wire: the values of
 * NavigationConstants' STEP_MANEUVER_TYPE_* and STEP_MANEUVER_MODIFIER_* constants.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.navigation.NavigationConstants

/**
 * Two fixed sets of strings, built once when the object is first used, that answer membership
 * questions through contains: whether a maneuver type or modifier equals one of the listed
 * NavigationConstants values. Matching is exact string equality, so a value differing only in case
 * or spelling fails the check.
 */
internal object ManeuverTypeSets {
    /**
     * Sixteen type constants are listed; if two of them shared a value the set would keep it once,
     * so its size can be below sixteen.
     */
    val types: Set<String> = setOf(
        NavigationConstants.STEP_MANEUVER_TYPE_TURN,
        NavigationConstants.STEP_MANEUVER_TYPE_NEW_NAME,
        NavigationConstants.STEP_MANEUVER_TYPE_DEPART,
        NavigationConstants.STEP_MANEUVER_TYPE_ARRIVE,
        NavigationConstants.STEP_MANEUVER_TYPE_MERGE,
        NavigationConstants.STEP_MANEUVER_TYPE_ON_RAMP,
        NavigationConstants.STEP_MANEUVER_TYPE_OFF_RAMP,
        NavigationConstants.STEP_MANEUVER_TYPE_FORK,
        NavigationConstants.STEP_MANEUVER_TYPE_END_OF_ROAD,
        NavigationConstants.STEP_MANEUVER_TYPE_CONTINUE,
        NavigationConstants.STEP_MANEUVER_TYPE_ROUNDABOUT,
        NavigationConstants.STEP_MANEUVER_TYPE_ROTARY,
        NavigationConstants.STEP_MANEUVER_TYPE_EXIT_ROTARY,
        NavigationConstants.STEP_MANEUVER_TYPE_EXIT_ROUNDABOUT,
        NavigationConstants.STEP_MANEUVER_TYPE_ROUNDABOUT_TURN,
        NavigationConstants.STEP_MANEUVER_TYPE_NOTIFICATION,
    )

    /**
     * Nine modifier constants; setOf keeps insertion order, so iterating the set follows the order
     * listed here.
     */
    val modifiers: Set<String> = setOf(
        NavigationConstants.STEP_MANEUVER_MODIFIER_UTURN,
        NavigationConstants.STEP_MANEUVER_MODIFIER_SHARP_RIGHT,
        NavigationConstants.STEP_MANEUVER_MODIFIER_RIGHT,
        NavigationConstants.STEP_MANEUVER_MODIFIER_SLIGHT_RIGHT,
        NavigationConstants.STEP_MANEUVER_MODIFIER_STRAIGHT,
        NavigationConstants.STEP_MANEUVER_MODIFIER_SLIGHT_LEFT,
        NavigationConstants.STEP_MANEUVER_MODIFIER_LEFT,
        NavigationConstants.STEP_MANEUVER_MODIFIER_SHARP_LEFT,
        NavigationConstants.STEP_MANEUVER_MODIFIER_FLIP,
    )
}
