/*
 * Chains calls per region id: each call installs its own deferred as the newest entry, waits on
 * the one it replaced, runs its block, then completes its deferred to release the next caller.
 */
package ai.garvevel.navigation.core.offline.region

import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Serializes [withDeleteSerial] calls per `regionId`: each call waits for the
 * previous call on the same id to finish before running its block.
 */
internal class RegionDeleteGate {
    private val lock = ReentrantLock()
    private val deleteKeys = LinkedHashSet<Long>()
    private val pendingDeletes = LinkedHashMap<Long, CompletableDeferred<Unit>>()

    suspend fun <T> withDeleteSerial(regionId: Long, block: suspend () -> T): T {
        val myTurn = CompletableDeferred<Unit>()
        val prev = lock.withLock {
            val prev = pendingDeletes[regionId]
            pendingDeletes[regionId] = myTurn
            prev
        }
        try {
            prev?.await()
        } catch (e: Throwable) {
            if (prev != null) {
                lock.withLock {
                    // Hand the slot back to the call still running, so later callers keep waiting on it.
                    if (pendingDeletes[regionId] === myTurn) {
                        if (prev.isCompleted) pendingDeletes.remove(regionId) else pendingDeletes[regionId] = prev
                    }
                }
                prev.invokeOnCompletion { myTurn.complete(Unit) }
            } else {
                myTurn.complete(Unit)
            }
            throw e
        }
        return try {
            block()
        } finally {
            lock.withLock {
                // The entry is removed only while it is still this call's deferred, so a later
                // caller that has already queued keeps its entry.
                if (pendingDeletes[regionId] === myTurn) pendingDeletes.remove(regionId)
            }
            // Completing in finally means a block that throws still releases the next waiter.
            myTurn.complete(Unit)
        }
    }

    /** True while [regionId] is marked as being deleted. */
    fun isDeleting(regionId: Long): Boolean = lock.withLock { deleteKeys.contains(regionId) }

    /** The regions marked as being deleted, in marking order. */
    fun deletingRegionIds(): List<Long> = lock.withLock { deleteKeys.toList() }

    fun markDeleting(regionId: Long) {
        lock.withLock { deleteKeys.add(regionId) }
    }

    fun unmarkDeleting(regionId: Long) {
        lock.withLock { deleteKeys.remove(regionId) }
    }

}
