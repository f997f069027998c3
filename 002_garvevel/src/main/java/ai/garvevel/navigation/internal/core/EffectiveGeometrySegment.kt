/*
 * Pairs a start point and an end point with a stored distance.
 */
package ai.garvevel.navigation.internal.core

internal data class EffectiveGeometrySegment(
    val start: LatLng2,
    val end: LatLng2,
    val distanceM: Double
)
