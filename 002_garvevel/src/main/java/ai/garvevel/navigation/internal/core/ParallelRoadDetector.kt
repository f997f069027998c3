/*
 * Detects whether the driver is on a road parallel to the planned route by sending recent path
 * points to a snap-to-road service and comparing the matched geometry with the route geometry
 * through a native bridge. processLocation starts at most one request at a time, and the inFlight
 * flag guards that slot. Each request carries an id from requestCounter, and its result is posted
 * to the caller's Handler. Before it is applied, the result must still match both pendingRequestId
 * and requestCounter, so reset or a newer request makes older callbacks no-ops. consumeState hands
 * the outcome to the caller once.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.geojson.Point
import ai.garvevel.kits.geojson.utils.PolylineUtils
import ai.garvevel.maps.Garvevel
import ai.garvevel.navigation.core.navigation.NavEngineConfig
import ai.garvevel.navigation.core.navigator.NavProgress
import ai.garvevel.navigation.core.offroute.NativeOffRouteBridge
import ai.garvevel.navigation.core.offroute.OffRouteSnapCoordinator
import android.location.Location
import android.os.Handler
import java.util.concurrent.atomic.AtomicBoolean

internal class ParallelRoadDetector {
    private val matchClient = OffRouteSnapCoordinator()
    private val recentPoints = ArrayList<SnapToRoadPathPoint>()
    private val inFlight = AtomicBoolean(false)
    private var cachedRoute: DirectionsRoute? = null
    private var parallelRoadDetected: Boolean = false
    /**
     * This flag defaults to true and is only overwritten by a matched evaluation; consumeState
     * does not clear it.
     */
    private var parallelRoadFlag: Boolean = true
    private var requestCounter: Long = 0
    /**
     * A value of 0 means no request is awaiting a result; request ids never take the value 0.
     */
    private var pendingRequestId: Long = 0
    private var timeoutHandler: Handler? = null
    private var timeoutRunnable: Runnable? = null

@Synchronized
fun reset() {
    // Advancing the counter invalidates any callback still pending from an earlier request. At
    // Long.MAX_VALUE it wraps to 1, skipping 0.
    requestCounter = if (requestCounter == Long.MAX_VALUE) 1 else requestCounter + 1
    pendingRequestId = 0
    cancelTimeout(true)
    recentPoints.clear()
    inFlight.set(false)
    cachedRoute = null
    parallelRoadDetected = false
    parallelRoadFlag = true
    // Failures while cancelling are swallowed so that reset always leaves the detector idle.
    try {
        matchClient.cancelAll()
    } catch (_: OutOfMemoryError) {
    } catch (_: LinkageError) {
    } catch (_: Exception) {}
}

@Synchronized
fun consumeState(): DetectorState = DetectorState(
    reroutePending = parallelRoadDetected,
    parallelRoad = parallelRoadFlag,
    requestInFlight = inFlight.get(),
).also {
    parallelRoadDetected = false
}

@Synchronized
fun processLocation(
    rawLocation: Location,
    routeProgress: NavProgress,
    config: NavEngineConfig,
    nativeBridge: NativeOffRouteBridge,
    callbackHandler: Handler,
) {
    // The detector returns at once when either feature flag is off or a request is already
    // outstanding.
    if (!config.enableRoadNetworkDetector() || !config.enableSnapToRoadParallelRoadDetection() || inFlight.get()) return
    if (!isValidCoordinate(rawLocation.latitude, rawLocation.longitude)) return
    recentPoints.add(
        SnapToRoadPathPoint(
            rawLocation.latitude,
            rawLocation.longitude,
            rawLocation.accuracy.toDouble(),
            rawLocation.time / 1000.0,
        )
    )
    // Both bounds are clamped to 2..100. For example, with a minimum of 5, a maximum of 8 and 12
    // buffered points, the last 8 are sent; with only 3 points, nothing is sent.
    val multiplier = config.snapToRoadMinimumPathPoints().coerceIn(2, 100)
    val maxPoints = config.snapToRoadMaximumPathPoints().coerceIn(2, 100)
    var rawPoints = if (recentPoints.size > maxPoints) {
        recentPoints.takeLast(maxPoints)
    } else {
        recentPoints.toList()
    }
    // Only the newest maxPoints are ever sent, so older points are dropped.
    while (recentPoints.size > maxPoints) recentPoints.removeAt(0)
    if (rawPoints.size < multiplier) return
    val route = routeProgress.route
    val routeOptions = route.routeOptions()
    // A loaded offline route lets a request proceed even without route options or a key; any
    // failure to query it counts as no offline route.
    val fallbackOfflineRoute = try {
        matchClient.loadedOfflineRouteOrNull()
    } catch (_: OutOfMemoryError) {
        null
    } catch (_: LinkageError) {
        null
    } catch (_: Exception) {
        null
    }
    if (routeOptions == null && fallbackOfflineRoute == null) return
    val key = routeOptions?.key()?.trim()?.toString() ?: ""
    if (key.isEmpty() && fallbackOfflineRoute == null) return
    val destination = routeOptions?.destination()
    val apiKeyHeaderName = try {
        Garvevel.getApiKeyHeaderName()
    } catch (_: Exception) {
        null
    }
    val baseUrl = routeOptions?.baseUrl() ?: ""
    // Blank or missing modes fall back to "4w".
    val mode = routeOptions?.mode()?.takeIf { it.isNotBlank() } ?: "4w"
    val requestContext = SnapToRoadRequestContext(
        baseUrl = baseUrl,
        accessKey = key,
        apiKeyHeaderName = apiKeyHeaderName,
        mode = mode,
        destinationLatitude = destination?.latitude(),
        destinationLongitude = destination?.longitude(),
        unit = routeOptions?.unit(),
        points = rawPoints,
        includeDestinationParameter = config.snapToRoadIncludeDestinationParameter(),
        option = routeOptions?.option(),
        avoid = routeOptions?.avoid()?.takeIf { it.isNotEmpty() }?.joinToString("|"),
        roadInfo = routeOptions?.roadInfo()?.takeIf { it.isNotEmpty() }?.joinToString("|"),
    )
    // These values are captured now so that the asynchronous result is judged against the route
    // geometry and thresholds in force when the request started.
    val rawEventLatitude = rawLocation.latitude
    val rawEventLongitude = rawLocation.longitude
    val comparisonLength = config.snapToRoadComparisonLength()
    val geometryMismatchThreshold = config.snapToRoadGeometryMismatchThreshold()
    val minimumComparableLength = config.snapToRoadMinimumComparableGeometryLength()
    val triggerGeometry = route.geometry()
    val triggerPrecision = route.precision()
    // Claims the single request slot; if it is already taken, nothing is sent.
    if (!inFlight.compareAndSet(false, true)) return
    val requestId = if (requestCounter == Long.MAX_VALUE) 1 else requestCounter + 1
    requestCounter = requestId
    pendingRequestId = requestId
    try {
        // The callback may arrive on another thread, so all shared state it touches is accessed
        // under this detector's lock.
        matchClient.snapToRoad(requestContext) { response ->
            lateinit var resultRunnable: Runnable
            // lateinit lets the runnable compare itself by identity with timeoutRunnable.
            resultRunnable = Runnable {
                synchronized(this) {
                    // Drops its own handle without trying to remove it from the queue, because it
                    // is already running.
                    if (timeoutRunnable === resultRunnable) cancelTimeout(false)
                    // A stale result is dropped, either after reset or when a newer request has
                    // taken over.
                    if (requestId != pendingRequestId || requestId != requestCounter) return@synchronized
                    pendingRequestId = 0
                    inFlight.set(false)
                    try {
                        applyMatchResult(
                            response,
                            nativeBridge,
                            triggerGeometry,
                            triggerPrecision,
                            rawEventLatitude,
                            rawEventLongitude,
                            comparisonLength,
                            geometryMismatchThreshold,
                            minimumComparableLength,
                        )
                    } catch (_: OutOfMemoryError) {
                    } catch (_: LinkageError) {
                    } catch (_: Exception) {}
                }
            }
            val posted = synchronized(this) {
                if (requestId != pendingRequestId || requestId != requestCounter) {
                    false
                } else {
                    // Any previously posted result runnable is removed before this one is recorded
                    // and posted.
                    cancelTimeout(true)
                    timeoutHandler = callbackHandler
                    timeoutRunnable = resultRunnable
                    val scheduled = try {
                        callbackHandler.post(resultRunnable)
                    } catch (_: OutOfMemoryError) {
                        false
                    } catch (_: RuntimeException) {
                        false
                    }
                    // When posting fails, the handle is cleared so that cancelTimeout does not
                    // later try to remove a runnable that was never queued.
                    if (!scheduled && timeoutRunnable === resultRunnable) cancelTimeout(false)
                    scheduled
                }
            }
            // A result that could not be posted releases the slot; otherwise inFlight would stay
            // true and block all later requests.
            if (!posted) {
                synchronized(this) {
                    if (requestId == pendingRequestId && requestId == requestCounter) {
                        pendingRequestId = 0
                        inFlight.set(false)
                    }
                }
            }
        }
    } catch (_: OutOfMemoryError) {
        // The same release logic as the unposted case, applied when snapToRoad itself throws
        // before any callback.
        if (requestId == pendingRequestId) {
            pendingRequestId = 0
            if (requestId == requestCounter) inFlight.set(false)
        }
    } catch (_: LinkageError) {
        if (requestId == pendingRequestId) {
            pendingRequestId = 0
            if (requestId == requestCounter) inFlight.set(false)
        }
    } catch (_: Exception) {
        if (requestId == pendingRequestId) {
            pendingRequestId = 0
            if (requestId == requestCounter) inFlight.set(false)
        }
    }
}

/**
 * removePending=true also removes the runnable from its Handler queue. The result runnable passes
 * false because it is already executing.
 */
private fun cancelTimeout(removePending: Boolean) {
    val handler = timeoutHandler
    val runnable = timeoutRunnable
    timeoutHandler = null
    timeoutRunnable = null
    if (removePending && handler != null && runnable != null) {
        try {
            handler.removeCallbacks(runnable)
        } catch (_: OutOfMemoryError) {
        } catch (_: RuntimeException) {}
    }
}

private fun applyMatchResult(
    result: SnapToRoadMatchResult?,
    bridge: NativeOffRouteBridge,
    geometry: String?,
    precision: Int,
    latitude: Double,
    longitude: Double,
    comparisonLength: Double,
    geometryMismatchThreshold: Double,
    minimumComparableLength: Double,
) {
    // The status check is case-insensitive. A result needs between 2 and 10,000 coordinates to be
    // compared.
    if (result == null || !result.status.equals("ok", ignoreCase = true) || result.geometryCoordinates.size < 2 || result.geometryCoordinates.size > 10_000) return
    if (geometry.isNullOrEmpty() || geometry.length > 131_072) return
    val matched = joinPairs(result.geometryCoordinates)
    if (matched.isEmpty()) return
    // A decode failure, or more than 10,000 decoded points, leaves candidate null and aborts.
    val candidate = try {
        PolylineUtils.decode(geometry, precision)
    } catch (_: Exception) {
        null
    }?.takeIf { it.size <= 10_000 }?.let { joinPoints(it) }
    if (candidate.isNullOrEmpty()) return
    // Both geometries are passed as "lat,lon|lat,lon" strings, along with the raw fix that
    // triggered the request.
    val evaluation = bridge.evaluateParallelRoadMatch(
        matched,
        candidate,
        latitude,
        longitude,
        comparisonLength,
        geometryMismatchThreshold,
        minimumComparableLength,
    )
    // Only a matched evaluation changes state. A non-match leaves any earlier detection and flag
    // in place until consumeState or reset.
    if (evaluation.matched) {
        parallelRoadDetected = true
        parallelRoadFlag = evaluation.parallelRoad
    }
}

/**
 * Returns "" for an empty list, more than 10,000 points, or a result longer than 1,048,576
 * characters; callers treat "" as a rejection.
 */
private fun joinPairs(points: List<Pair<Double, Double>>): String =
    if (points.isEmpty() || points.size > 10_000) "" else points.joinToString("|") { "${it.first},${it.second}" }.takeIf { it.length <= 1_048_576 }.orEmpty()

private fun joinPoints(points: List<Point>): String =
    if (points.isEmpty() || points.size > 10_000) "" else points.joinToString("|") { "${it.latitude()},${it.longitude()}" }.takeIf { it.length <= 1_048_576 }.orEmpty()

/**
 * NaN and infinite values fail these comparisons, so they are rejected along with out-of-range
 * coordinates.
 */
private fun isValidCoordinate(latitude: Double, longitude: Double): Boolean =
    Math.abs(latitude) <= Double.MAX_VALUE && Math.abs(longitude) <= Double.MAX_VALUE && latitude in -90.0..90.0 && longitude in -180.0..180.0
}
