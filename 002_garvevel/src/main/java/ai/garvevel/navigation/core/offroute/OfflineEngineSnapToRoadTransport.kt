/*
 * Turns a snap-to-road request context into an offline engine call. Each trace point is copied
 * into an OfflineSnapPoint, and snapToRoute is called with the context's mode, avoid list and
 * those points. The status and geometry coordinates of the result are then repackaged as a
 * SnapToRoadMatchResult.
 */
package ai.garvevel.navigation.core.offroute

import ai.garvevel.navigation.core.offline.OfflineNavigationEngine
import ai.garvevel.navigation.core.offline.snap.OfflineSnapToRouteRequest
import ai.garvevel.navigation.internal.core.NavigationMarker2
import ai.garvevel.navigation.internal.core.OfflineSnapPoint
import ai.garvevel.navigation.internal.core.SnapToRoadMatchResult
import ai.garvevel.navigation.internal.core.SnapToRoadRequestContext

/**
 * Wraps an [OfflineNavigationEngine] as a [NavigationMarker2] so [SnapToRoadClient] can match
 * points with the offline engine.
 */
class OfflineEngineSnapToRoadTransport(
    val engine: OfflineNavigationEngine
) : NavigationMarker2 {

    override suspend fun requestMatch(context: SnapToRoadRequestContext): SnapToRoadMatchResult {
        // Points map one to one and keep their order, so an empty list yields a request with no
        // points.
        val points = context.points.map {
            OfflineSnapPoint(
                latitude = it.latitude,
                longitude = it.longitude,
                horizontalAccuracyMeters = it.horizontalAccuracyMeters,
                timestampSeconds = it.timestampSeconds
            )
        }
        val result = engine.snapToRoute(
            OfflineSnapToRouteRequest(
                mode = context.mode,
                avoid = context.avoid,
                points = points
            )
        )
        // Only status and geometry coordinates are carried over from the engine result. Exceptions
        // from snapToRoute propagate to the caller; requestOfflineJob turns them into a null
        // match.
        return SnapToRoadMatchResult(
            status = result.status,
            geometryCoordinates = result.geometryCoordinates
        )
    }
}
