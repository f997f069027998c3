/*
 * Runs one snap-to-road match through a NavigationMarker2 and reports the result only if its
 * generation number still equals the coordinator's current request id.
 */
package ai.garvevel.navigation.core.offroute

import ai.garvevel.navigation.internal.core.NavigationMarker2
import ai.garvevel.navigation.internal.core.SnapToRoadMatchResult
import ai.garvevel.navigation.internal.core.SnapToRoadRequestContext

import java.util.concurrent.CancellationException

internal suspend fun requestOfflineJob(
    feature: NavigationMarker2,
    context: SnapToRoadRequestContext,
    generation: Long,
    coordinator: SnapToRoadClient,
    callback: (SnapToRoadMatchResult?) -> Unit
) {
    val matchResult = try {
        feature.requestMatch(context)
    } catch (error: CancellationException) {
        throw error
    } catch (_: OutOfMemoryError) {
        null
    } catch (_: LinkageError) {
        null
    } catch (_: Exception) {
        null
    }
    // Results from superseded requests are dropped
    if (generation == coordinator.requestId.get()) {
        callback(matchResult)
    }
}
