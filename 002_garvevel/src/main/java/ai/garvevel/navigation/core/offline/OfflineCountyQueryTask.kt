/*
 * Handle of a running county query, returned at once to the caller. cancel() raises the flag the
 * main-thread dispatch checks (so a result already posted is dropped), cancels the query's
 * coroutine and asks the SDK to stop its native county query.
 */
package ai.garvevel.navigation.core.offline

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Job

class OfflineCountyQueryTask internal constructor(
    private val job: Job,
    private val cancelQuery: () -> Unit,
    private val cancellationRequested: AtomicBoolean,
) {
    /** True once cancel() has been called. */
    val isCancelled: Boolean
        get() = cancellationRequested.get()

    /** Cancels the query; later calls do nothing. */
    fun cancel() {
        if (!cancellationRequested.compareAndSet(false, true)) return
        job.cancel()
        cancelQuery()
    }
}
