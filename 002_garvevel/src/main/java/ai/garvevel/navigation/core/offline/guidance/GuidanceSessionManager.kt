package ai.garvevel.navigation.core.offline.guidance

import ai.garvevel.navigation.core.offline.models.Maneuver
import ai.garvevel.navigation.core.offline.models.RouteResult
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Manages route guidance state and step sequencing with off-route detection.
 *
 * Handles:
 * - Route loading and guidance lifecycle
 * - Step advancement when user reaches maneuver location
 * - Off-route detection with consecutive sample counting
 * - Arrival detection
 * - Recalculation state management
 */
class GuidanceSessionManager(
    private val config: GuidanceConfig = GuidanceConfig()
) {
    private var currentRoute: RouteResult? = null
    private var maneuvers: List<Maneuver> = emptyList()
    private var currentStepIndex: Int = 0
    private var totalDistance: Double = 0.0
    private var totalTime: Double = 0.0
    private var offRouteCount: Int = 0
    private var decodedShape: List<LatLng> = emptyList()

    // Last position projected onto the route polyline
    var lastMatchedOnRoutePosition: LatLng? = null
        private set

    /**
     * Set only when OffRoute is entered, and cleared by startRoute and reset.
     */
    var frozenLastOnRoutePosition: LatLng? = null
        private set

    var state: GuidanceState = GuidanceState.Idle
        private set

    /** Project a GPS point onto the nearest route polyline segment to get precise lat/lng. */
    private fun projectPointOnRoute(lat: Double, lon: Double): LatLng {
        // The segment parameter is found in plain degree space, treating lat and lng as flat axes.
        // Only the comparison between segments uses haversine. With no geometry the GPS point
        // itself is returned.
        if (decodedShape.isEmpty()) return LatLng(lat, lon)
        if (decodedShape.size == 1) return decodedShape[0]

        var minDist = Double.MAX_VALUE
        var bestPoint = decodedShape[0]

        for (i in 0 until decodedShape.size - 1) {
            val a = decodedShape[i]
            val b = decodedShape[i + 1]
            val dx = b.lat - a.lat
            val dy = b.lng - a.lng
            val lenSq = dx * dx + dy * dy

            // Degenerate segment: use its start point
            val tClamped = if (lenSq < 1e-18) {
                0.0
            } else {
                (((lat - a.lat) * dx + (lon - a.lng) * dy) / lenSq).coerceIn(0.0, 1.0)
            }
            val projected = LatLng(a.lat + tClamped * dx, a.lng + tClamped * dy)

            val d = haversineDistance(lat, lon, projected.lat, projected.lng)
            if (d < minDist) {
                minDist = d
                bestPoint = projected
            }
        }
        return bestPoint
    }

    /**
     * Remaining totals move one step at a time: the current step counts in full until the index
     * moves. With steps of 100, 200 and 300 m at index 1, metersLeft is 500 m wherever the user
     * is.
     */
    private fun makeGuidanceInfo(): GuidanceInfo {
        var metersLeft = 0.0
        var secondsLeft = 0.0
        for (i in currentStepIndex until maneuvers.size) {
            metersLeft += maneuvers[i].length
            secondsLeft += maneuvers[i].time
        }
        return GuidanceInfo(
            currentStepIndex,
            maneuvers,
            totalDistance,
            totalTime,
            metersLeft,
            secondsLeft
        )
    }

    /** Minimum Haversine distance from a point to the route polyline. */
    private fun minimumDistanceToRoute(lat: Double, lon: Double): Double {
        // With no geometry the result is Double.MAX_VALUE, so every sample exceeds the off-route
        // threshold.
        if (decodedShape.size < 2) {
            return if (decodedShape.isNotEmpty()) {
                haversineDistance(lat, lon, decodedShape[0].lat, decodedShape[0].lng)
            } else {
                Double.MAX_VALUE
            }
        }
        var minDist = Double.MAX_VALUE
        for (i in 0 until decodedShape.size - 1) {
            val d = distanceToSegment(lat, lon, decodedShape[i], decodedShape[i + 1])
            if (d < minDist) minDist = d
        }
        return minDist
    }

    private fun distanceToSegment(lat: Double, lon: Double, a: LatLng, b: LatLng): Double {
        val dx = b.lat - a.lat
        val dy = b.lng - a.lng
        val lenSq = dx * dx + dy * dy
        // Repeated points give a zero-length segment; measuring to its start avoids dividing by
        // zero.
        if (lenSq < 1e-18) return haversineDistance(lat, lon, a.lat, a.lng)

        var t = ((lat - a.lat) * dx + (lon - a.lng) * dy) / lenSq
        t = t.coerceIn(0.0, 1.0)
        val projX = a.lat + t * dx
        val projY = a.lng + t * dy
        return haversineDistance(lat, lon, projX, projY)
    }

    /**
     * Load a route and prepare for guidance.
     * @return the new [GuidanceState]
     */
    fun startRoute(route: RouteResult): GuidanceState {
        currentRoute = route
        // A null trip or an empty leg list ends in Error and leaves the step, shape and position
        // fields of the previous route unchanged.
        val trip = route.trip ?: return GuidanceState.Error("Route has no legs").also {
            state = it
        }
        val legs = trip.legs
        if (legs.isEmpty()) {
            return GuidanceState.Error("Route has no legs").also { state = it }
        }

        // Aggregate maneuvers from all legs with global shape indices
        val allManeuvers = mutableListOf<Maneuver>()
        var accDistance = 0.0
        var accTime = 0.0
        val allShapePoints = mutableListOf<LatLng>()

        var globalShapeOffset = 0

        for (leg in legs) {
            for (m in leg.maneuvers) {
                // Maneuvers are renumbered 0..n-1 across legs, and their shape indices are shifted
                // by the points decoded from earlier legs. If leg one decodes 40 points, a leg-two
                // maneuver starting at 0 becomes 40.
                allManeuvers.add(
                    m.copy(
                        index = allManeuvers.size,
                        beginShapeIndex = m.beginShapeIndex + globalShapeOffset,
                        endShapeIndex = m.endShapeIndex + globalShapeOffset
                    )
                )
            }
            accDistance += leg.summary?.length ?: 0.0
            accTime += leg.summary?.time ?: 0.0

            // Decode shape from leg shape
            val shapeStr = leg.shape
            if (shapeStr != null) {
                val points = decodePolyline(shapeStr)
                // The offset advances only for legs that carry a shape.
                globalShapeOffset += points.size
                allShapePoints.addAll(points)
            }
        }

        // Also try trip shape if leg shapes are empty
        if (allShapePoints.isEmpty() && trip.shape != null) {
            val tripPoints = decodePolyline(trip.shape)
            allShapePoints.addAll(tripPoints)
        }

        // Fall back to trip summary if per-leg sums are 0
        if (accDistance == 0.0) accDistance = trip.summary?.length ?: 0.0
        if (accTime == 0.0) accTime = trip.summary?.time ?: 0.0

        maneuvers = allManeuvers
        currentStepIndex = 0
        totalDistance = accDistance
        totalTime = accTime
        offRouteCount = 0
        decodedShape = allShapePoints
        lastMatchedOnRoutePosition = null
        frozenLastOnRoutePosition = null

        // The fields above are replaced even when this ends in Error.
        state = if (allManeuvers.isEmpty()) {
            GuidanceState.Error("Route has no maneuvers")
        } else {
            GuidanceState.RouteReady(route)
        }
        return state
    }

    /**
     * Transition from RouteReady to Guiding.
     * @return the new [GuidanceState]
     */
    fun beginGuidance(): GuidanceState {
        val s = state
        // Only RouteReady can start guidance; any other state is returned unchanged.
        if (s !is GuidanceState.RouteReady) return state
        state = GuidanceState.Guiding(makeGuidanceInfo())
        return state
    }

    /**
     * Advance to the next step. If at the last step, transition to [GuidanceState.Arrived].
     * @return the new [GuidanceState]
     */
    fun advanceToNextStep(): GuidanceState {
        val s = state
        if (s !is GuidanceState.Guiding) return state

        // On the last step the index stays put and the session ends as Arrived.
        if (currentStepIndex >= maneuvers.size - 1) {
            state = GuidanceState.Arrived
            return state
        }
        currentStepIndex++
        state = GuidanceState.Guiding(makeGuidanceInfo())
        return state
    }

    /**
     * Go back to the previous step.
     * @return the new [GuidanceState]
     */
    fun goToPreviousStep(): GuidanceState {
        val s = state
        if (s !is GuidanceState.Guiding) return state
        if (currentStepIndex <= 0) return state
        currentStepIndex--
        state = GuidanceState.Guiding(makeGuidanceInfo())
        return state
    }

    /**
     * Update check: compares GPS position against current maneuver location
     * and route polyline for off-route detection.
     * @return the new [GuidanceState]
     */
    fun updateLocation(lat: Double, lon: Double): GuidanceState {
        val s = state
        if (s !is GuidanceState.Guiding) return state

        // Arrival check: GPS is near the last point of the route geometry
        val lastManeuver = maneuvers.lastOrNull()
        // Arrival is checked before off-route, so reaching the end wins even when the point lies
        // off the polyline.
        if (lastManeuver != null) {
            // The end index is clamped to the last decoded point. With no geometry it becomes -1
            // and the check is skipped.
            val shapeIdx = minOf(lastManeuver.endShapeIndex, decodedShape.size - 1)
            if (shapeIdx >= 0 && shapeIdx < decodedShape.size) {
                val endPoint = decodedShape[shapeIdx]
                val distToEnd = haversineDistance(lat, lon, endPoint.lat, endPoint.lng)
                if (distToEnd <= config.arrivalDistanceMeters) {
                    state = GuidanceState.Arrived
                    return state
                }
            }
        }

        // Off-route detection against route polyline
        val distToRoute = minimumDistanceToRoute(lat, lon)
        if (distToRoute > config.offRouteDistanceMeters) {
            // Samples must be consecutive: any on-route sample resets the count. With 3 required
            // samples, the sequence off, off, on, off never triggers OffRoute.
            offRouteCount++
            if (offRouteCount >= config.offRouteConsecutiveSamples) {
                // Freeze at last route-matched position, or project the current GPS point onto the route
                frozenLastOnRoutePosition = lastMatchedOnRoutePosition
                    ?: projectPointOnRoute(lat, lon)
                // Later updateLocation calls are ignored until a new route is started, because
                // they act only in Guiding and Guiding is reached only from RouteReady.
                state = GuidanceState.OffRoute
                return state
            }
        } else {
            offRouteCount = 0
            // Update last on-route projected position
            lastMatchedOnRoutePosition = projectPointOnRoute(lat, lon)
        }

        // Step advance: check if GPS is near current maneuver
        if (currentStepIndex < maneuvers.size) {
            // Off-route samples below the consecutive limit still reach this check.
            val m = maneuvers[currentStepIndex]
            val stepShapeIdx = minOf(m.endShapeIndex, decodedShape.size - 1)
            if (stepShapeIdx >= 0 && stepShapeIdx < decodedShape.size) {
                val endPoint = decodedShape[stepShapeIdx]
                val distToStep = haversineDistance(lat, lon, endPoint.lat, endPoint.lng)
                if (distToStep <= config.stepAdvanceDistanceMeters) {
                    // On the last step this returns Arrived instead of moving the index.
                    return advanceToNextStep()
                }
            }
        }

        // Update guidance info with new remaining distances
        state = GuidanceState.Guiding(makeGuidanceInfo())
        return state
    }

    /**
     * Set the state to [GuidanceState.Recalculating].
     */
    fun setRecalculating(): GuidanceState {
        // This is unconditional: any state, including Idle or Arrived, becomes Recalculating.
        state = GuidanceState.Recalculating
        return state
    }

    /**
     * Reset to idle and clear all state.
     */
    fun reset() {
        currentRoute = null
        maneuvers = emptyList()
        currentStepIndex = 0
        totalDistance = 0.0
        totalTime = 0.0
        offRouteCount = 0
        decodedShape = emptyList()
        lastMatchedOnRoutePosition = null
        frozenLastOnRoutePosition = null
        state = GuidanceState.Idle
    }

    companion object {
        /** Haversine distance between two lat/lon points in meters. */
        fun haversineDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            // Mean Earth radius in meters. With it, 0.001 degrees of latitude is about 111 m.
            val R = 6371000.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2).pow(2) +
                    cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                    sin(dLon / 2).pow(2)
            val c = 2 * atan2(sqrt(a), sqrt(1 - a))
            return R * c
        }

        /** Decode a polyline encoded string into [LatLng] points. */
        fun decodePolyline(encoded: String, precision: Double = 1e6): List<LatLng> {
            // This follows the encoded polyline format. The default precision of 1e6 means six
            // decimal places, so data encoded at 1e5 needs that precision passed in.
            val points = mutableListOf<LatLng>()
            if (encoded.isEmpty()) return points
            var index = 0
            val len = encoded.length
            var lat = 0
            var lng = 0

            // Read a signed varint delta from the encoded string, advancing index
            fun readSigned(): Int? {
                if (index >= len) return null
                var shift = 0
                var result = 0
                var b: Int
                do {
                    if (index >= len) return null
                    // Each character carries 5 data bits after subtracting 63; bit 0x20 marks that
                    // more chunks follow.
                    b = encoded[index++].code - 0x3F
                    result = result or ((b and 0x1F) shl shift)
                    shift += 5
                } while (b >= 0x20)
                // The low bit holds the sign, so 4 decodes to 2 and 1 decodes to -1.
                return if (result and 1 != 0) (result shr 1).inv() else result shr 1
            }

            while (index < len) {
                // A string that ends mid-value, or after a latitude alone, stops here and the
                // partial point is dropped.
                val dlat = readSigned() ?: break
                // Values are deltas from the previous point, summed as integers and scaled only
                // when stored.
                lat += dlat
                val dlng = readSigned() ?: break
                lng += dlng
                points.add(LatLng(lat / precision, lng / precision))
            }
            return points
        }
    }
}
