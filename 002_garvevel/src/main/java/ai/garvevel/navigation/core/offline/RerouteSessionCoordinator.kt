/*
 * Tracks reroute attempts with a rising generation number, so a newer attempt or a cancel makes
 * older work stop at its next check. beginSession hands out a stamp. The work then checks that
 * stamp with throwIfCancelled or withInitialRoutingTurn as it goes, and ends with runIfCurrent to
 * deliver or finishSession to close. Every state change runs under one monitor. The volatile
 * fields let the lock-free checks see the latest values.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.internal.core.RerouteSessionHandle
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Cooperative cancellation and generation ordering for SDK reroute.
 *
 * [beginSession] atomically bumps the generation and clears any pending cancel.
 * [cancelPending] sets [cancelledGeneration] only while a session is active.
 */
internal class RerouteSessionCoordinator {
    /**
     * Monitor that guards every write to the three fields below, so a bump, a cancel and a finish
     * never interleave.
     */
    private val lock = Any()

    @Volatile
    private var generation: Int = 0

    @Volatile
    private var sessionActive: Boolean = false

    @Volatile
    private var cancelledGeneration: Int? = null

    fun beginSession(): RerouteSessionHandle {
        synchronized(lock) {
            // True when the previous session never reached finishSession or runIfCurrent, meaning
            // it is now being superseded.
            val hadPending = sessionActive
            // With generation at 3, the new session gets stamp 4, and any work still holding 3
            // fails isCurrent from here on.
            generation++
            sessionActive = true
            // Clearing here keeps a cancel aimed at the older generation from hitting the new one.
            cancelledGeneration = null
            return RerouteSessionHandle(generation, hadPending)
        }
    }

    fun isCurrent(stamp: Int): Boolean = stamp == generation

    /**
     * Lock-free check that tests for a stale stamp before a cancel, so a superseded session
     * reports superseded.
     */
    fun throwIfCancelled(stamp: Int) {
        if (!isCurrent(stamp)) {
            throw NavigationException.Interrupted("reroute superseded")
        }
        if (cancelledGeneration == stamp) {
            throw NavigationException.Interrupted("reroute cancelled")
        }
    }

    /**
     * Only the current generation is marked, and with no active session the call does nothing, so
     * it cannot reach a session begun later.
     */
    fun cancelPending() {
        synchronized(lock) {
            if (sessionActive) {
                cancelledGeneration = generation
            }
        }
    }

    fun finishSession(stamp: Int) {
        synchronized(lock) {
            // A stale stamp changes nothing, so an old session that finishes late cannot end the
            // newer one.
            if (stamp == generation) {
                sessionActive = false
                cancelledGeneration = null
            }
        }
    }

    /**
     * Holds [turnLocks], validates the reroute stamp, runs [setInstallPhase], then re-validates and runs
     * [engineLock] under the session lock so a cancel or supersede cannot interleave; finally runs [block].
     */
    suspend fun <T> withInitialRoutingTurn(
        stamp: Int,
        turnLocks: Mutex,
        setInstallPhase: () -> Unit,
        engineLock: () -> Unit,
        block: suspend () -> T,
    ): T {
        turnLocks.withLock {
            throwIfCancelled(stamp)
            setInstallPhase()
            // The checks are repeated under the lock because beginSession or cancelPending may
            // have run during setInstallPhase, and the lock makes the check and engineLock one
            // step.
            synchronized(lock) {
                if (!isCurrent(stamp)) {
                    throw NavigationException.Interrupted("reroute superseded")
                }
                if (cancelledGeneration == stamp) {
                    throw NavigationException.Interrupted("reroute cancelled")
                }
                engineLock()
            }
            // Catches a cancel that arrives just after the lock is released and before block
            // starts.
            throwIfCancelled(stamp)
            return block()
        }
    }

    /**
     * Validates the stamp and any pending cancel under the session lock, clears the active session,
     * then runs [sealedDelivery] under the same lock.
     */
    fun runIfCurrent(stamp: Int, sealedDelivery: () -> Unit) {
        synchronized(lock) {
            if (stamp != generation) {
                throw NavigationException.Interrupted("reroute superseded")
            }
            if (cancelledGeneration == stamp) {
                throw NavigationException.Interrupted("reroute cancelled")
            }
            // Clearing happens before delivery while the lock is still held, so a cancelPending
            // waits until sealedDelivery returns and then finds no active session.
            sessionActive = false
            cancelledGeneration = null
            sealedDelivery()
        }
    }
}
