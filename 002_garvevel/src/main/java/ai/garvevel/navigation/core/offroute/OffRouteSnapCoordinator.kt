/*
 * Drives one snap-to-road attempt at a time. It tries the online client first and falls back to
 * the offline engine when that engine has data loaded. Each snapToRoad or cancelAll call bumps
 * requestId under the lock, so any result whose captured id no longer matches is dropped instead
 * of delivered. Offline work runs as a coroutine on the IO dispatcher, tracked in activeJob, and a
 * newer request or cancelAll cancels it. The callback gets null when neither path yields usable
 * geometry.
 */
package ai.garvevel.navigation.core.offroute

import ai.garvevel.navigation.core.offline.OfflineNavigationEngine
import ai.garvevel.navigation.core.routefetcher.RoutingStrategyRegistry
import ai.garvevel.navigation.internal.core.SnapToRoadMatchResult
import ai.garvevel.navigation.internal.core.SnapToRoadRequestContext
import ai.garvevel.navigation.internal.core.SnapToRoadTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class OffRouteSnapCoordinator {

    private val onlineClient = OnlineSnapClient()
    private val offlineFeatureProvider: () -> SnapToRoadTransport? = { createOfflineClient() }
    private val networkAvailable: () -> Boolean = SnapToRoadClient::isNetworkAvailable
    /**
     * SupervisorJob keeps one failed offline job from cancelling the scope for later requests.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Acts as a generation counter: a request stays current only while its captured id equals this
     * value.
     */
    private val requestId = AtomicLong(0)
    private val activeJob = AtomicReference<Job?>(null)
    /**
     * Makes the id bump and the activeJob swap a single step, so requestOffline cannot attach a
     * job between them.
     */
    private val lock = Any()

    fun cancelAll() {
        val jobToCancel = synchronized(lock) {
            // Bumping the id makes any pending online or offline result for the old request drop
            // itself.
            requestId.incrementAndGet()
            activeJob.getAndSet(null)
        }
        jobToCancel?.cancel()
        try {
            onlineClient.cancel()
        } catch (ignored: OutOfMemoryError) {
        } catch (ignored: LinkageError) {
        } catch (ignored: Exception) {
            // Best-effort shutdown only.
        }
    }

    fun snapToRoad(
        context: SnapToRoadRequestContext,
        callback: (SnapToRoadMatchResult?) -> Unit
    ) {
        // Only the previous offline job is cancelled here. A previous online call is replaced and
        // cancelled inside enqueueSnap.
        val (currentRequestId, previousJob) = synchronized(lock) {
            requestId.incrementAndGet() to activeJob.getAndSet(null)
        }
        previousJob?.cancel()

        // This is read before the network check. The fallback paths below read it again, because
        // engine state may change while the online request is in flight.
        val offlineRoute = getLoadedOfflineRoute()
        // A blank access key is treated like having no network: only offline is tried, or null is
        // returned.
        if (context.accessKey.isBlank() || !try {
                networkAvailable()
            } catch (ignored: Exception) {
                false
            }
        ) {
            if (offlineRoute == null) {
                callback(null)
            } else {
                requestOffline(currentRequestId, offlineRoute, context, callback)
            }
            return
        }

        // Prevents a second delivery, for example when enqueueSnap calls back and then throws into
        // one of the catch blocks below.
        val callbackCalled = AtomicBoolean(false)

        try {
            onlineClient.enqueueSnap(context) { result ->
                if (!callbackCalled.compareAndSet(false, true)) return@enqueueSnap
                // Stale results are dropped silently, because the newer request owns delivery.
                if (currentRequestId != requestId.get()) return@enqueueSnap

                // Success needs status ok in any letter case and at least two coordinates. For
                // example, "OK" with one point still falls back to offline.
                if (result != null &&
                    result.status.equals("ok", ignoreCase = true) &&
                    result.geometryCoordinates.size >= 2
                ) {
                    callback(result)
                    return@enqueueSnap
                }

                val offlineFallback = getLoadedOfflineRoute()
                if (offlineFallback == null) {
                    callback(null)
                } else {
                    requestOffline(currentRequestId, offlineFallback, context, callback)
                }
            }
        } catch (error: OutOfMemoryError) {
            // After an OutOfMemoryError no offline fallback is attempted; the callback gets null.
            if (callbackCalled.compareAndSet(false, true) && currentRequestId == requestId.get()) {
                callback(null)
            }
        } catch (error: LinkageError) {
            if (callbackCalled.compareAndSet(false, true) && currentRequestId == requestId.get()) {
                val offlineFallback = getLoadedOfflineRoute()
                if (offlineFallback == null) {
                    callback(null)
                } else {
                    requestOffline(currentRequestId, offlineFallback, context, callback)
                }
            }
        } catch (ignored: Exception) {
            if (callbackCalled.compareAndSet(false, true) && currentRequestId == requestId.get()) {
                val offlineFallback = getLoadedOfflineRoute()
                if (offlineFallback == null) {
                    callback(null)
                } else {
                    requestOffline(currentRequestId, offlineFallback, context, callback)
                }
            }
        }
    }

    private fun getLoadedOfflineRoute(): SnapToRoadTransport? {
        return try {
            val feature = offlineFeatureProvider() ?: return null
            // Only an engine in DATA_LOADED state is used. Any exception or error while checking
            // means no offline fallback.
            if ((feature as OfflineEngineSnapToRoadTransport).engine.engineState ==
                OfflineNavigationEngine.EngineState.DATA_LOADED
            ) {
                feature
            } else {
                null
            }
        } catch (error: OutOfMemoryError) {
            null
        } catch (error: LinkageError) {
            null
        } catch (ignored: Exception) {
            null
        }
    }

    private fun requestOffline(
        requestId: Long,
        offlineFeature: SnapToRoadTransport,
        context: SnapToRoadRequestContext,
        callback: (SnapToRoadMatchResult?) -> Unit
    ) {
        // Starting lazily lets the completion hook and the attach check run before the coroutine
        // can execute.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val result = offlineFeature.snapToRoad(context)
            // The id is checked again after the engine returns, since the request may have been
            // superseded during the snap.
            if (isActive && requestId == this@OffRouteSnapCoordinator.requestId.get()) {
                callback(result)
            }
        }
        job.invokeOnCompletion {
            // Clears the slot only if it still holds this job, not a successor.
            activeJob.compareAndSet(job, null)
        }
        val attached = synchronized(lock) {
            // A request superseded before attaching never runs. Otherwise this job replaces and
            // cancels any earlier one.
            if (requestId != this@OffRouteSnapCoordinator.requestId.get()) {
                false
            } else {
                activeJob.getAndSet(job)?.cancel()
                true
            }
        }
        if (attached) {
            job.start()
        } else {
            // Cancelling the unstarted job still completes it, which runs the completion hook.
            job.cancel()
        }
    }

    private companion object {
        /**
         * Returns null when the registered offline SDK is not an OfflineNavigationEngine.
         */
        fun createOfflineClient(): OfflineEngineSnapToRoadTransport? {
            val engine = RoutingStrategyRegistry.offlineNavigationSdk as? OfflineNavigationEngine
                ?: return null
            return OfflineEngineSnapToRoadTransport(engine)
        }
    }
}
