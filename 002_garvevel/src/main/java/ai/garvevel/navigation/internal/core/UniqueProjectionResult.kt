/*
 * Nearest projection plus whether no distant along-route position rivals it.
 */
package ai.garvevel.navigation.internal.core

internal data class UniqueProjectionResult(val projection: ProjectionResult, val unique: Boolean)
