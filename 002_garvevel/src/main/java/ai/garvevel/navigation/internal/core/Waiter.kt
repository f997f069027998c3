/*
 * Pairs an engine with a deferred that is completed when the engine gets the lease, or completed
 * exceptionally when a newer engine supersedes it.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.OfflineNavigationEngine
import kotlinx.coroutines.CompletableDeferred

internal data class Waiter(val engine: OfflineNavigationEngine, val ready: CompletableDeferred<Unit>)
