/*
 * Tests whether a WGS84 box overlaps a viewport. Either side may cross the antimeridian, in which
 * case its longitude range is split into two spans before the two sides are compared.
 */
package ai.garvevel.navigation.core.offline.region

/**
 * WGS84 axis-aligned bbox.
 *
 * When [maxLon] < [minLon], the bbox **crosses the antimeridian** (WGS lon increases eastward, wraps at ±180).
 * [intersects] then treats the lon span as [minLon]…180∪-180…[maxLon] for overlap tests.
 */
data class OfflineRegionGeoBBox(
    val minLon: Double,
    val minLat: Double,
    val maxLon: Double,
    val maxLat: Double,
) {
    val crossesAntimeridian: Boolean
        get() = maxLon < minLon

    fun intersects(
        viewportMinLon: Double,
        viewportMinLat: Double,
        viewportMaxLon: Double,
        viewportMaxLat: Double,
    ): Boolean {
        // Latitude never wraps, so it is checked first. Edges that only touch still count as
        // overlap, because the rejecting tests are strict.
        if (minLat > viewportMaxLat || maxLat < viewportMinLat) return false
        val boxSpans = if (maxLon >= minLon) {
            listOf(minLon to maxLon)
        } else {
            // Example: minLon 170 and maxLon -170 become the spans 170..180 and -180..-170. A
            // viewport from -175 to -160 then overlaps through the second span.
            listOf(minLon to 180.0, -180.0 to maxLon)
        }
        val viewportSpans = if (viewportMaxLon >= viewportMinLon) {
            listOf(viewportMinLon to viewportMaxLon)
        } else {
            listOf(viewportMinLon to 180.0, -180.0 to viewportMaxLon)
        }
        // Overlap holds if any box span shares a point with any viewport span, counting both ends.
        return boxSpans.any { (s0, e0) ->
            viewportSpans.any { (s1, e1) -> s0 <= e1 && e0 >= s1 }
        }
    }
}
