/*
 * Runs offline region downloads with a cap on how many run at once, queues extra requests first
 * in, first out, and suspends each caller until its own download has a result. One ReentrantLock
 * guards the queue, the running jobs and the paused, pausing, cancelling and tracked sets, while
 * the supplied download, pause and cancel callbacks run outside it. A request enters through
 * requestDownload or resumeRegionDownload and either starts at once through startLocked or waits
 * in the queue. When a worker finishes, or pause or cancel frees its slot, dispatchNextLocked
 * starts queued entries.
 */
package ai.garvevel.navigation.core.offline.region

import java.util.ArrayDeque
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * If maxConcurrentDownloads is 0 or less, the size checks never pass, so every request stays
 * queued and its caller stays suspended.
 */
internal class RegionDownloadCoordinator(
    private val scope: CoroutineScope,
    private val maxConcurrentDownloads: Int,
    private val runDownload: suspend (
        regionId: Long,
        requestTimestampMs: Long,
        onProgress: RegionDownloadProgressListener?
    ) -> OfflineRegionDownloadResult,
    private val onPauseActive: suspend (regionId: Long) -> Unit,
    private val onCancelActive: suspend (regionId: Long) -> Unit,
    private val isRegionDeleting: (regionId: Long) -> Boolean = { false }
) {
    // Held only in short non-suspending blocks. It is reentrant, so the *Locked helpers can call
    // one another while holding it.
    private val lock = ReentrantLock()
    private val queue = ArrayDeque<PendingDownload>()
    // A region leaves this map when its worker finishes, or earlier when pause or cancel releases
    // its slot while the job is still running.
    private val activeJobs = LinkedHashMap<Long, Job>()
    // Regions whose last run ended with a pause interruption. Without allowPersistedResume,
    // resumeRegionDownload accepts only these regions.
    private val paused = LinkedHashSet<Long>()
    // Set between the pause signal and the end of the worker. crossOpBlockedResult refuses new
    // downloads for these regions.
    private val pausing = LinkedHashSet<Long>()
    private val cancelling = LinkedHashSet<Long>()
    // Every region with a queued or running request, including a job whose slot was already
    // released. It stops the same region from running twice.
    private val trackedRegionIds = LinkedHashSet<Long>()

    // The caller awaits completion. Whoever ends the request completes it: the worker, cancel or
    // shutdown.
    private data class PendingDownload(
        val regionId: Long,
        val requestTimestampMs: Long,
        val onProgress: RegionDownloadProgressListener?,
        val completion: CompletableDeferred<OfflineRegionDownloadResult>
    )

    // The check and the enqueue are two lock sections. add() runs again in the second section, so
    // when two calls for region 7 race, only one proceeds and the other is skipped with
    // DOWNLOADING.
    suspend fun requestDownload(
        regionId: Long,
        requestTimestampMs: Long = 0L,
        onProgress: RegionDownloadProgressListener? = null
    ): OfflineRegionDownloadResult {
        lock.withLock {
            crossOpBlockedResult(regionId)?.let { return it }
            if (trackedRegionIds.contains(regionId)) {
                return OfflineRegionDownloadResult.skipped(
                    regionId = regionId,
                    status = RegionDownloadStatus.DOWNLOADING
                )
            }
            // A fresh download clears an earlier pause mark, so the region no longer counts as
            // resumable.
            paused.remove(regionId)
        }
        val pending = PendingDownload(
            regionId = regionId,
            requestTimestampMs = requestTimestampMs,
            onProgress = onProgress,
            completion = CompletableDeferred()
        )
        lock.withLock {
            if (!trackedRegionIds.add(regionId)) {
                return OfflineRegionDownloadResult.skipped(
                    regionId = regionId,
                    status = RegionDownloadStatus.DOWNLOADING
                )
            }
            if (activeJobs.size < maxConcurrentDownloads) {
                startLocked(pending)
            } else {
                queue.addLast(pending)
            }
        }
        // Suspends until a worker or cancel completes the deferred. If runDownload threw, that
        // exception is rethrown here.
        return pending.completion.await()
    }

    // Same two-phase shape as requestDownload. A region not in paused gets error 15 with IDLE
    // status, unless allowPersistedResume lets it through.
    suspend fun resumeRegionDownload(
        regionId: Long,
        requestTimestampMs: Long = 0L,
        onProgress: RegionDownloadProgressListener? = null,
        allowPersistedResume: Boolean = false
    ): OfflineRegionDownloadResult {
        lock.withLock {
            crossOpBlockedResult(regionId)?.let { return it }
            if (!paused.contains(regionId) && !allowPersistedResume) {
                return resumeErrorResult(regionId, 15)
            }
            // A region already queued or running is skipped with error 13.
            if (trackedRegionIds.contains(regionId)) {
                return OfflineRegionDownloadResult.skipped(
                    regionId = regionId,
                    status = RegionDownloadStatus.DOWNLOADING
                ).copy(errorCode = 13)
            }
        }

        val pending = PendingDownload(
            regionId = regionId,
            requestTimestampMs = requestTimestampMs,
            onProgress = onProgress,
            completion = CompletableDeferred()
        )
        lock.withLock {
            if (!trackedRegionIds.add(regionId)) {
                return OfflineRegionDownloadResult.skipped(
                    regionId = regionId,
                    status = RegionDownloadStatus.DOWNLOADING
                ).copy(errorCode = 13)
            }
            paused.remove(regionId)
            pausing.remove(regionId)

            if (activeJobs.size < maxConcurrentDownloads) {
                startLocked(pending)
            } else {
                queue.addLast(pending)
            }
        }
        return pending.completion.await()
    }

    // The decision is taken under the lock, and the callback runs after the lock is released.
    // Pausing a queued region gives error 14. An active region returns 0 as soon as the pause is
    // signalled, and its job keeps running until runDownload returns.
    suspend fun pauseRegionDownload(regionId: Long): OfflineRegionPauseResult {
        val decision = lock.withLock {
            if (cancelling.contains(regionId) || isRegionDeleting(regionId)) {
                return@withLock PauseDecision.InvalidState
            }
            when {
                queue.any { it.regionId == regionId } -> PauseDecision.NotDownloading
                activeJobs.containsKey(regionId) -> {
                    // The slot is freed right away so the next queued download can start.
                    pausing.add(regionId)
                    releaseSlotLocked(regionId)
                    PauseDecision.SignalNative
                }

                // A repeated pause returns 0 without calling onPauseActive again.
                paused.contains(regionId) || pausing.contains(regionId) -> PauseDecision.AlreadyPaused
                else -> PauseDecision.NotDownloading
            }
        }
        when (decision) {
            PauseDecision.InvalidState -> return OfflineRegionPauseResult(
                regionId = regionId,
                errorCode = 18
            )

            PauseDecision.NotDownloading -> return OfflineRegionPauseResult(
                regionId = regionId,
                errorCode = 14
            )

            PauseDecision.AlreadyPaused -> return OfflineRegionPauseResult(
                regionId = regionId,
                errorCode = 0
            )

            PauseDecision.SignalNative -> onPauseActive(regionId)
        }
        return OfflineRegionPauseResult(regionId = regionId, errorCode = 0)
    }

    // Checks run in this order: delete in progress, then queued entry, then active job, then
    // leftover marks.
    suspend fun cancelRegionDownload(regionId: Long): OfflineRegionCancelResult {
        val hasDeleteSlot = lock.withLock { isRegionDeleting(regionId) }
        if (hasDeleteSlot) {
            return OfflineRegionCancelResult(
                regionId = regionId,
                errorCode = 18
            )
        }

        // The lock is dropped between the lookup and the removal. contains() then confirms the
        // same entry is still queued, since a finishing worker may have started it in between. If
        // it has started, the active path below handles it.
        val queuedPending = lock.withLock { queue.firstOrNull { it.regionId == regionId } }
        val removedFromQueue = queuedPending != null && lock.withLock {
            if (!queue.contains(queuedPending)) {
                return@withLock false
            }
            queue.removeAll { it.regionId == regionId }
            trackedRegionIds.remove(regionId)
            pausing.remove(regionId)
            cancelling.remove(regionId)
            paused.remove(regionId)
            // The waiting caller gets a cancelled result instead of running.
            queuedPending!!.completion.complete(cancelledQueuedResult(regionId))
            true
        }
        if (removedFromQueue) {
            return OfflineRegionCancelResult(
                regionId = regionId,
                errorCode = 0
            )
        }

        // Marks cancelling and frees the slot at once. trackedRegionIds stays set until
        // finishWorker runs.
        val activeJob = lock.withLock {
            activeJobs[regionId]?.also {
                pausing.remove(regionId)
                cancelling.add(regionId)
                releaseSlotLocked(regionId)
            }
        }
        if (activeJob != null) {
            onCancelActive(regionId)
            // join returns after the worker's finishWorker cleanup, so the original caller already
            // has its result.
            activeJob.join()
            lock.withLock {
                cancelling.remove(regionId)
                pausing.remove(regionId)
                paused.remove(regionId)
            }
            return OfflineRegionCancelResult(
                regionId = regionId,
                errorCode = 0
            )
        }

        // Reached for a paused region, or for one whose pause already released its slot. In the
        // second case the still-running job is not joined.
        val hasTrackedState = lock.withLock {
            val trackedState = paused.contains(regionId) ||
                pausing.contains(regionId) ||
                cancelling.contains(regionId) ||
                trackedRegionIds.contains(regionId)
            trackedRegionIds.remove(regionId)
            pausing.remove(regionId)
            cancelling.remove(regionId)
            paused.remove(regionId)
            trackedState
        }
        if (hasTrackedState) {
            onCancelActive(regionId)
        }
        return OfflineRegionCancelResult(
            regionId = regionId,
            errorCode = 0
        )
    }

    // True while any structure still mentions the region, including a released job that has not
    // finished.
    fun isLifecycleManaged(regionId: Long): Boolean {
        return lock.withLock {
            activeJobs.containsKey(regionId) ||
                queue.any { it.regionId == regionId } ||
                paused.contains(regionId) ||
                pausing.contains(regionId) ||
                cancelling.contains(regionId) ||
                trackedRegionIds.contains(regionId)
        }
    }

    // Completes every queued caller with a cancelled result, signals pause to each job still in
    // activeJobs, joins those jobs, then clears all state.
    suspend fun shutdownAndDrain() {
        val jobsToDrain = lock.withLock {
            val pendingQueued = queue.toList()
            queue.clear()
            pendingQueued.forEach { pending ->
                trackedRegionIds.remove(pending.regionId)
                pausing.remove(pending.regionId)
                cancelling.remove(pending.regionId)
                paused.remove(pending.regionId)
                pending.completion.complete(cancelledQueuedResult(pending.regionId))
            }
            // Copies are taken under the lock because finishWorker changes activeJobs while the
            // jobs are draining.
            activeJobs.keys.toList() to activeJobs.values.toList()
        }

        jobsToDrain.first.forEach { regionId ->
            runCatching { onPauseActive(regionId) }
        }
        jobsToDrain.second.forEach { job ->
            job.join()
        }

        lock.withLock {
            activeJobs.clear()
            trackedRegionIds.clear()
            pausing.clear()
            cancelling.clear()
            paused.clear()
        }
    }

    fun snapshot(): OfflineRegionDownloadQueueSnapshot {
        return lock.withLock {
            OfflineRegionDownloadQueueSnapshot(
                activeRegionIds = activeJobs.keys.toList(),
                queuedRegionIds = queue.map { it.regionId },
                pausedRegionIds = paused.toList(),
                pausingRegionIds = pausing.toList(),
                cancellingRegionIds = cancelling.toList(),
                maxConcurrentDownloads = maxConcurrentDownloads
            )
        }
    }

    // Callers hold the lock, so a worker on another thread that ends quickly blocks in
    // finishWorker until the job is recorded below.
    private fun startLocked(pending: PendingDownload) {
        lateinit var job: Job
        job =
            scope.launch {
                val result = try {
                    runDownload(
                        pending.regionId,
                        pending.requestTimestampMs,
                        pending.onProgress
                    )
                } catch (exception: Exception) {
                    // A thrown exception reaches the awaiting caller. No pause mark is set.
                    pending.completion.completeExceptionally(exception)
                    finishWorker(pending.regionId, false)
                    return@launch
                }
                pending.completion.complete(result)
                // Only an interruption with reason "pause" makes the region resumable. A "cancel"
                // interruption does not.
                val interruptedByPause = result.interrupted && result.interruptReason == "pause"
                finishWorker(pending.regionId, interruptedByPause)
            }
        activeJobs[pending.regionId] = job
    }

    // Dispatches only if the slot was still held. For example, with a cap of 2, A and B running
    // and C queued, A finishing starts C. A slot already released by pause or cancel does not
    // start a second download.
    private fun finishWorker(regionId: Long, interruptedByPause: Boolean) {
        lock.withLock {
            if (activeJobs.remove(regionId) != null) {
                dispatchNextLocked()
            }
            trackedRegionIds.remove(regionId)
            pausing.remove(regionId)
            cancelling.remove(regionId)
            if (interruptedByPause) {
                paused.add(regionId)
            }
        }
    }

    // Frees the slot but leaves trackedRegionIds. The later finishWorker finds no entry and does
    // not dispatch again.
    private fun releaseSlotLocked(regionId: Long) {
        if (activeJobs.remove(regionId) != null) {
            dispatchNextLocked()
        }
    }

    private fun dispatchNextLocked() {
        // Fills every free slot in queue order, not just one.
        while (activeJobs.size < maxConcurrentDownloads && queue.isNotEmpty()) {
            startLocked(queue.removeFirst())
        }
    }

    // A zeroed IDLE result carrying only the given error code.
    private fun resumeErrorResult(regionId: Long, errorCode: Int): OfflineRegionDownloadResult {
        return OfflineRegionDownloadResult(
            regionId = regionId,
            timestampSec = 0L,
            planTileCount = 0,
            downloadSuccessCount = 0L,
            downloadFailedCount = 0,
            tilesTotal = 0L,
            tilesDone = 0L,
            downloadStatus = RegionDownloadStatus.IDLE,
            errorCode = errorCode
        )
    }

    // A download is refused while the region is being paused, cancelled or deleted.
    private fun crossOpBlockedResult(regionId: Long): OfflineRegionDownloadResult? {
        if (pausing.contains(regionId) || cancelling.contains(regionId) || isRegionDeleting(regionId)) {
            return OfflineRegionDownloadResult(
                regionId = regionId,
                timestampSec = 0L,
                planTileCount = 0,
                downloadSuccessCount = 0L,
                downloadFailedCount = 0,
                tilesTotal = 0L,
                tilesDone = 0L,
                downloadStatus = RegionDownloadStatus.IDLE,
                errorCode = 18
            )
        }
        return null
    }

    // Error code 0, with interrupted set and reason "cancel", so callers can tell a cancel from a
    // failure.
    private fun cancelledQueuedResult(regionId: Long): OfflineRegionDownloadResult {
        return OfflineRegionDownloadResult(
            regionId = regionId,
            timestampSec = 0L,
            planTileCount = 0,
            downloadSuccessCount = 0L,
            downloadFailedCount = 0,
            tilesTotal = 0L,
            tilesDone = 0L,
            downloadStatus = RegionDownloadStatus.IDLE,
            interrupted = true,
            interruptReason = "cancel",
            errorCode = 0
        )
    }

    // Lets the lock block only choose the action. The pause callback then runs outside the lock.
    private enum class PauseDecision {
        SignalNative,
        AlreadyPaused,
        NotDownloading,
        InvalidState
    }
}
