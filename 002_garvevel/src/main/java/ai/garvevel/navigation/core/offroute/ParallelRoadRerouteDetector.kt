/*
 * Collects raw location fixes into a bounded trace, sends that trace to a snap-to-road service
 * when a probe is asked for, and compares the snapped path with the active route's geometry
 * through the native bridge. The result is stored as a pending same-route verdict. updateSamples
 * feeds the trace and resets all state whenever the route changes. performProbeIfRequested starts
 * at most one request at a time, and its callback, posted to the given handler, records the
 * verdict. consumeObservationForNative hands that verdict out once. A generation counter that
 * reset() advances makes callbacks from earlier requests change nothing.
 */
package ai.garvevel.navigation.core.offroute

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.geojson.Point
import ai.garvevel.kits.geojson.utils.PolylineUtils
import ai.garvevel.maps.Garvevel
import ai.garvevel.navigation.core.navigation.NavEngineConfig
import ai.garvevel.navigation.core.navigator.NavProgress
import android.location.Location
import android.os.Handler
import androidx.annotation.VisibleForTesting
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

internal class ParallelRoadRerouteDetector {

    /**
     * A snapshot for the native side: resultReady is true only on the first consume after a valid
     * comparison, sameRoute keeps the last verdict, and requestInFlight is read live.
     */
    data class Observation(
        val resultReady: Boolean,
        val sameRoute: Boolean,
        val requestInFlight: Boolean
    )

    private val apiClient = SnapToRoadApiClient()
    private val samples = mutableListOf<SnapToRoadTracePoint>()

    /**
     * Lets only one request run at a time; every early return in startProbe after it is set must
     * clear it again.
     */
    private val requestInFlight = AtomicBoolean(false)

    private var lastObservedRoute: DirectionsRoute? = null

    /**
     * Captured when a probe starts and checked in its callback; reset() advances it so any older
     * callback returns early.
     */
    private var requestGeneration = 0

    private var pendingResultReady = false
    /**
     * Defaults to true, so until a valid comparison arrives the native side reads the same-route
     * verdict.
     */
    private var pendingSameRoute = true

    @Synchronized
    fun reset() {
        samples.clear()
        requestInFlight.set(false)
        // Advancing the generation discards a callback that is already posted, which cancel() may
        // not be able to stop.
        requestGeneration++
        lastObservedRoute = null
        pendingResultReady = false
        pendingSameRoute = true
        apiClient.cancel()
    }

    @Synchronized
    fun updateSamples(rawLocation: Location, routeProgress: NavProgress, config: NavEngineConfig) {
        // With the feature off, only the trace is cleared; the pending verdict and generation stay
        // as they were.
        if (!config.enableRoadNetworkDetector() || !config.enableSnapToRoadParallelRoadDetection()) {
            samples.clear()
            return
        }
        val route = routeProgress.route
        if (route != lastObservedRoute) {
            // reset() sets lastObservedRoute to null, so the new route must be stored after it,
            // not before.
            reset()
            lastObservedRoute = route
        }
        appendSampleIfNeeded(rawLocation, config)
    }

    @Synchronized
    fun consumeObservationForNative(): Observation {
        val observation = Observation(
            resultReady = pendingResultReady,
            sameRoute = pendingSameRoute,
            requestInFlight = requestInFlight.get()
        )
        // Only the ready flag is cleared, so sameRoute still reports the previous verdict on later
        // reads.
        pendingResultReady = false
        return observation
    }

    @Synchronized
    fun performProbeIfRequested(
        shouldProbe: Boolean,
        rawLocation: Location,
        routeProgress: NavProgress,
        config: NavEngineConfig,
        nativeBridge: NativeOffRouteBridge,
        callbackHandler: Handler
    ) {
        if (shouldProbe) {
            startProbe(rawLocation, routeProgress, config, nativeBridge, callbackHandler)
        }
    }

    private fun appendSampleIfNeeded(location: Location, config: NavEngineConfig) {
        val point = SnapToRoadTracePoint(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = max(1.0, location.accuracy.toDouble()),
            timestampSeconds = location.time.toDouble() / 1000.0
        )
        val last = samples.lastOrNull()

        if (last != null) {
            val distance = distanceMeters(last.latitude, last.longitude, point.latitude, point.longitude)
            if (distance < config.minimumDistanceBetweenRecordedLocations()) {
                // A fix closer than the minimum distance updates the newest sample's time and
                // accuracy instead of adding one, keeping its position as the anchor. A stationary
                // device therefore keeps a single point with the latest time and accuracy.
                samples[samples.size - 1] = SnapToRoadTracePoint(
                    latitude = last.latitude,
                    longitude = last.longitude,
                    accuracy = max(1.0, location.accuracy.toDouble()),
                    timestampSeconds = location.time.toDouble() / 1000.0
                )
            } else {
                samples.add(point)
            }
        } else {
            samples.add(point)
        }

        // The cap is at least 2 even if the configuration gives 0 or 1; the oldest samples are
        // dropped first.
        val maxPoints = max(2, config.snapToRoadMaximumPathPoints())
        while (samples.size > maxPoints) {
            samples.removeAt(0)
        }
    }

    @Synchronized
    private fun startProbe(
        rawLocation: Location,
        routeProgress: NavProgress,
        config: NavEngineConfig,
        nativeBridge: NativeOffRouteBridge,
        callbackHandler: Handler
    ) {
        if (!config.enableRoadNetworkDetector() || !config.enableSnapToRoadParallelRoadDetection()) {
            return
        }
        // A second probe while a request is running returns here and touches no state.
        if (!requestInFlight.compareAndSet(false, true)) {
            return
        }

        val requestPoints = preparedRequestPoints(config)
        // For example, with a configured minimum of 5 and only 3 samples, no request is sent and
        // the flag is released.
        val minimumPathPoints = max(2, config.snapToRoadMinimumPathPoints())
        if (requestPoints.size < minimumPathPoints) {
            requestInFlight.set(false)
            return
        }

        val route = routeProgress.route
        val options = route.routeOptions()
        if (options == null) {
            requestInFlight.set(false)
            return
        }

        // A blank or whitespace-only key counts as missing.
        val routeOptionsKey = options.key()?.trim()?.takeIf { it.isNotEmpty() }
        if (routeOptionsKey == null) {
            requestInFlight.set(false)
            return
        }

        val destination = options.destination()
        val context = SnapToRoadRequestContext(
            baseUrl = options.baseUrl(),
            accessKey = routeOptionsKey,
            apiKeyHeaderName = Garvevel.getApiKeyHeaderName(),
            mode = options.mode(),
            destinationLatitude = destination?.latitude(),
            destinationLongitude = destination?.longitude(),
            unit = options.unit(),
            points = requestPoints,
            includeDestinationParameter = config.snapToRoadIncludeDestinationParameter(),
            option = options.option(),
            avoid = options.avoid()?.takeIf { it.isNotEmpty() }?.joinToString("|"),
            roadInfo = options.roadInfo()?.takeIf { it.isNotEmpty() }?.joinToString("|")
        )

        // Location, thresholds and route geometry are captured now, so the callback compares
        // against values from the moment of the probe even if the route or config changes
        // meanwhile.
        val latitude = rawLocation.latitude
        val longitude = rawLocation.longitude
        val comparisonLength = config.snapToRoadComparisonLength()
        val mismatchThreshold = config.snapToRoadGeometryMismatchThreshold()
        val minimumComparableLength = config.snapToRoadMinimumComparableGeometryLength()
        val routeGeometry = route.geometry()
        val routePrecision = route.precision()
        val generation = requestGeneration

        apiClient.requestMatch(context) { matchResult ->
            callbackHandler.post {
                // The result is applied on the handler's thread, under the same lock as
                // updateSamples and reset. The in-flight flag is cleared even when the result is
                // then discarded. A callback from before the last reset() changes nothing.
                synchronized(this) {
                    if (generation != requestGeneration) return@synchronized
                    requestInFlight.set(false)
                    applyMatchResult(
                        matchResult = matchResult,
                        nativeBridge = nativeBridge,
                        routeGeometry = routeGeometry,
                        routePrecision = routePrecision,
                        nearLatitude = latitude,
                        nearLongitude = longitude,
                        segmentTotalLength = comparisonLength,
                        mismatchThreshold = mismatchThreshold,
                        minComparableLength = minimumComparableLength
                    )
                }
            }
        }
    }

    /**
     * Any failed check returns and leaves the previous pending verdict and ready flag untouched.
     */
    private fun applyMatchResult(
        matchResult: SnapToRoadMatchResult?,
        nativeBridge: NativeOffRouteBridge,
        routeGeometry: String?,
        routePrecision: Int,
        nearLatitude: Double,
        nearLongitude: Double,
        segmentTotalLength: Double,
        mismatchThreshold: Double,
        minComparableLength: Double
    ) {
        // The client lowercases the status, so a service reply of "OK" also passes.
        if (matchResult == null || matchResult.status != "ok") {
            return
        }
        if (routeGeometry.isNullOrEmpty()) {
            return
        }

        val matchedPath = makePathString(matchResult.geometryCoordinates)
        if (matchedPath.isEmpty()) {
            return
        }

        // A geometry that fails to decode is treated like a missing one.
        val routeCoordinates = try {
            PolylineUtils.decode(routeGeometry, routePrecision)
        } catch (_: Exception) {
            null
        } ?: return
        val routePath = makePathStringFromPoints(routeCoordinates)
        if (routePath.isEmpty()) {
            return
        }

        val result = nativeBridge.evaluateParallelRoadMatch(
            snappedPath = matchedPath,
            routePath = routePath,
            nearLatitude = nearLatitude,
            nearLongitude = nearLongitude,
            segmentTotalLength = segmentTotalLength,
            mismatchThreshold = mismatchThreshold,
            minComparableLength = minComparableLength
        )
        // An invalid evaluation leaves resultReady false, so the native side sees no new result.
        if (!result.valid) {
            return
        }

        pendingResultReady = true
        pendingSameRoute = result.sameRoute
    }

    /**
     * Returns a copy, so later changes to samples do not alter a request that is already built.
     * Since appendSampleIfNeeded already trims, takeLast only applies when the cap has been
     * lowered since the last append; for example, 10 stored samples with a new cap of 6 send the
     * newest 6.
     */
    private fun preparedRequestPoints(config: NavEngineConfig): List<SnapToRoadTracePoint> {
        val maxPoints = max(2, config.snapToRoadMaximumPathPoints())
        return if (samples.size <= maxPoints) {
            samples.toList()
        } else {
            samples.takeLast(maxPoints)
        }
    }

    /**
     * Uses the same "lat,lon|lat,lon" layout as makePathString, so the native comparison sees both
     * paths in one coordinate order.
     */
    private fun makePathStringFromPoints(points: List<Point>): String {
        if (points.isEmpty()) {
            return ""
        }
        return points.joinToString(separator = "|") { point ->
            "${point.latitude()},${point.longitude()}"
        }
    }

    private fun makePathString(coordinates: List<Pair<Double, Double>>): String {
        if (coordinates.isEmpty()) {
            return ""
        }
        return coordinates.joinToString(separator = "|") { coordinate ->
            "${coordinate.first},${coordinate.second}"
        }
    }

    private fun distanceMeters(latA: Double, lonA: Double, latB: Double, lonB: Double): Double {
        val results = FloatArray(1)
        // distanceBetween writes the distance in meters into results[0].
        Location.distanceBetween(latA, lonA, latB, lonB, results)
        return results[0].toDouble()
    }

    @VisibleForTesting
    @Synchronized
    internal fun sampleCountForTesting(): Int {
        return samples.size
    }

    /**
     * Not synchronized; it reads the atomic flag directly.
     */
    @VisibleForTesting
    internal fun isRequestInFlightForTesting(): Boolean {
        return requestInFlight.get()
    }
}
