/*
 * Grants the native process lease to one offline engine at a time, with at most one engine queued
 * behind it. A newcomer either takes a free lease at once or becomes the queued waiter. Becoming
 * the waiter knocks out any earlier waiter with EngineSuperseded and asks the current holder to
 * retire. The holder's releaseEngine then hands the lease straight to the waiter. Calls into
 * engines and deferreds run only after the lock is released.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.internal.core.Waiter
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.CancellationException

/**
 * Serializes native process ownership. Lease state is only changed while holding [LOCK].
 */
internal object OfflineEngineLeaseCoordinator {
    private val LOCK = Any()
    private var activeEngine: OfflineNavigationEngine? = null
    private var pendingAcquisition: Waiter? = null
    /**
     * This is set once the holder has been asked to retire, so retirement is requested at most
     * once until the lease changes hands.
     */
    private var retirementPending = false

    fun releaseEngine(engine: OfflineNavigationEngine) {
        synchronized(LOCK) {
            if (activeEngine !== engine) return
            activeEngine = null
            retirementPending = false
            while (activeEngine == null) {
                val waiter = pendingAcquisition ?: break
                pendingAcquisition = null
                // complete returns false when the waiter's deferred has already finished, and in
                // that case the lease is left free.
                if (waiter.ready.complete(Unit)) {
                    activeEngine = waiter.engine
                    break
                }
            }
        }
    }

    fun releaseIfPending(engine: OfflineNavigationEngine, ready: CompletableDeferred<Unit>) {
        var retireActive: OfflineNavigationEngine? = null
        synchronized(LOCK) {
            val waiter = pendingAcquisition
            // Both engine and deferred must match, so a stale call cannot remove a newer waiter
            // for the same engine.
            if (waiter?.engine === engine && waiter.ready === ready) {
                pendingAcquisition = null
            } else if (activeEngine === engine && ready.isCompleted && !retirementPending) {
                retirementPending = true
                retireActive = engine
            }
        }
        retireActive?.beginRetirementForReplacement()
    }

    suspend fun acquire(engine: OfflineNavigationEngine) {
        val ready = CompletableDeferred<Unit>()
        var completeImmediately = false
        var superseded: Waiter? = null
        var retireActive: OfflineNavigationEngine? = null
        synchronized(LOCK) {
            when {
                activeEngine === engine -> throw IllegalStateException(
                    "Offline engine already owns or is acquiring the process lease"
                )
                activeEngine == null -> {
                    activeEngine = engine
                    retirementPending = false
                    completeImmediately = true
                }
                else -> {
                    superseded = pendingAcquisition
                    pendingAcquisition = Waiter(engine, ready)
                    if (!retirementPending) {
                        retirementPending = true
                        retireActive = activeEngine
                    }
                }
            }
        }
        superseded?.ready?.completeExceptionally(
            NavigationException.EngineSuperseded(
                "Offline engine initialization was superseded by a newer instance",
                null
            )
        )
        retireActive?.beginRetirementForReplacement()
        if (completeImmediately) return
        try {
            ready.await()
        } catch (cancellation: CancellationException) {
            // When cancelled while waiting, this withdraws the queued request, or retires the
            // engine if the lease arrived just before the cancellation.
            releaseIfPending(engine, ready)
            throw cancellation
        }
    }
}
