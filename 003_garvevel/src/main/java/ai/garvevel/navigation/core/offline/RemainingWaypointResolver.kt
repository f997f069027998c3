/*
 * Rebuilds a route request so it covers only the legs left from the active leg onward, for use as
 * a full-route fallback. `resolve` reads the origin and destination and passes the request's and
 * base route's waypoints to `resolveStops`. `resolveStops` first tries to read the request's
 * waypoints as the remaining stops. Otherwise it rebuilds the full stop sequence from the request
 * or the base route and drops the legs already travelled. The stop list is then written back, and
 * bearings and approaches are cut to one entry per stop.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.kits.geojson.Point

object RemainingWaypointResolver {
    /**
     * `source` names which branch produced the stops: "request_remaining", "request_full" or
     * "base_full".
     */
    data class StopResolution(
        val stops: List<Point>,
        val expectedLegCount: Int,
        val source: String,
    )

    data class Resolution(
        val params: RouteRequestParams,
        val expectedLegCount: Int,
        val source: String,
    )

    fun resolve(
        params: RouteRequestParams,
        baseRouteParams: RouteRequestParams?,
        baseLegCount: Int,
        activeLegIndex: Int,
    ): Resolution {
        val origin = params.origin()
            ?: throw IllegalArgumentException("full-route fallback origin missing")
        val destination = params.destination()
            ?: throw IllegalArgumentException("full-route fallback destination missing")
        val resolvedStops = resolveStops(
            params.waypoints().orEmpty(),
            baseRouteParams?.waypoints().orEmpty(),
            origin,
            destination,
            baseLegCount,
            activeLegIndex,
        )
        /**
         * A route with N legs has N + 1 stops, so bearings and approaches are aligned to that
         * count.
         */
        val expectedStopCount = resolvedStops.expectedLegCount + 1
        val resolvedParams = params.toBuilder()
            .waypoints(resolvedStops.stops)
            .bearings(params.bearings().alignPerStop(expectedStopCount))
            .approaches(params.approaches().alignPerStop(expectedStopCount))
            .build()
        return Resolution(resolvedParams, resolvedStops.expectedLegCount, resolvedStops.source)
    }

    internal fun resolveStops(
        requestWaypoints: List<Point>,
        baseWaypoints: List<Point>,
        origin: Point,
        destination: Point,
        baseLegCount: Int,
        activeLegIndex: Int,
    ): StopResolution {
        require(baseLegCount > 0) { "full-route fallback base route has no legs" }
        require(activeLegIndex in 0 until baseLegCount) {
            "full-route fallback active leg out of range"
        }

        // For example, with baseLegCount 4 and activeLegIndex 1, the remaining route has 3 legs
        // and 4 stops.
        val expectedLegCount = baseLegCount - activeLegIndex
        val expectedStopCount = expectedLegCount + 1
        // The request's own list is preferred, then a full sequence from the request, and only
        // then the base route's waypoints.
        val transportedStops = requestWaypoints.exactRemainingSequence(
            origin = origin,
            destination = destination,
            expectedLegCount = expectedLegCount,
        )?.let { it to "request_remaining" } ?: run {
            // Fall back to a full-route sequence and cut away the legs already travelled.
            val requestFull = requestWaypoints.fullSequence(
                origin = origin,
                destination = destination,
                totalLegCount = baseLegCount,
            )
            val baseFull = baseWaypoints.fullSequence(
                origin = origin,
                destination = destination,
                totalLegCount = baseLegCount,
            )
            val full = requestFull ?: baseFull ?: throw IllegalArgumentException(
                "full-route fallback remaining waypoint contract unprovable: " +
                    "baseLegCount=$baseLegCount activeLegIndex=$activeLegIndex " +
                    "requestWaypoints=${requestWaypoints.size} baseWaypoints=${baseWaypoints.size}"
            )
            // For example, with baseLegCount 3 and activeLegIndex 1, full [A,B,C,D] becomes
            // [origin,C,D]: the stops up to the end of the active leg are replaced by the current
            // origin.
            val remaining = listOf(origin) + full.drop(activeLegIndex + 1)
            require(remaining.size == expectedStopCount) {
                "full-route fallback remaining stop count mismatch"
            }
            remaining to if (requestFull != null) "request_full" else "base_full"
        }

        val stops = transportedStops.first.toMutableList()
        // Whichever branch matched, the endpoints are always the given origin and destination
        // objects, not points that merely share their coordinates.
        stops[0] = origin
        stops[stops.lastIndex] = destination

        require(stops.size == expectedStopCount) {
            "full-route fallback resolved ${stops.size} stops; expected $expectedStopCount"
        }
        // Two equal neighbouring stops would form a zero-length leg, so they are rejected;
        // non-adjacent repeats are allowed.
        require(stops.zipWithNext().none { (current, next) -> current.sameCoordinates(next) }) {
            "full-route fallback contains consecutive duplicate stops"
        }
        return StopResolution(stops, expectedLegCount, transportedStops.second)
    }

    private fun List<Point>.exactRemainingSequence(
        origin: Point,
        destination: Point,
        expectedLegCount: Int,
    ): List<Point>? {
        val stops = filterNotNull()
        return when {
            // The list already spans origin to destination, so it is used as is.
            stops.size == expectedLegCount + 1 &&
                stops.first().sameCoordinates(origin) &&
                stops.last().sameCoordinates(destination) -> stops.toList()

            // The list lacks only the origin and is prefixed with it.
            stops.size == expectedLegCount &&
                stops.lastOrNull()?.sameCoordinates(destination) == true ->
                listOf(origin) + stops

            // The list holds only intermediate stops; an empty list with one expected leg gives
            // [origin, destination].
            stops.size == expectedLegCount - 1 &&
                (stops.isEmpty() || !stops.last().sameCoordinates(destination)) ->
                listOf(origin) + stops + destination

            else -> null
        }
    }

    private fun List<Point>.fullSequence(
        origin: Point,
        destination: Point,
        totalLegCount: Int,
    ): List<Point>? {
        val stops = filterNotNull()
        return when {
            // The first stop, the original start, is not checked and is always replaced by the
            // current origin.
            stops.size == totalLegCount + 1 && stops.last().sameCoordinates(destination) ->
                listOf(origin) + stops.drop(1)

            stops.size == totalLegCount && stops.lastOrNull()?.sameCoordinates(destination) == true ->
                listOf(origin) + stops

            stops.size == totalLegCount - 1 &&
                (stops.isEmpty() || !stops.last().sameCoordinates(destination)) ->
                listOf(origin) + stops + destination

            else -> null
        }
    }

    /**
     * Only latitude and longitude are compared, exactly and without tolerance; any other fields of
     * the points are ignored.
     */
    private fun Point.sameCoordinates(other: Point): Boolean =
        latitude() == other.latitude() && longitude() == other.longitude()

    /**
     * Returns null when the entries cannot be matched to the stops, so the built request then has
     * no value for that field.
     */
    private fun <T> List<T>?.alignPerStop(expectedStopCount: Int): List<T>? =
        when {
            this == null || isEmpty() -> null
            size == expectedStopCount -> toList()
            // The first entry is kept for the new origin and the last ones for the remaining
            // stops; for example, five entries with 3 stops give [e0,e3,e4].
            size > expectedStopCount -> listOf(first()) + takeLast(expectedStopCount - 1)
            else -> null
        }
}
