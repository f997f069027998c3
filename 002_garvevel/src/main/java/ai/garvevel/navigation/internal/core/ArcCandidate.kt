/*
 * Pairs a Vector3 with a Double fraction, compared by value.
 */
package ai.garvevel.navigation.internal.core

internal data class ArcCandidate(val vector: Vector3, val fraction: Double)
