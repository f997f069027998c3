/*
 * Marks a span of steps by its first and last step index.
 */
package ai.garvevel.navigation.core.offline

data class ManeuverGroup(val firstStepIndex: Int, val lastStepIndex: Int)
