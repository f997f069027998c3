/*
 * Inclusive range of step indices, start to end, that one guidance owner covers.
 */
package ai.garvevel.navigation.internal.core

internal data class IndexRange(val start: Int, val end: Int)
