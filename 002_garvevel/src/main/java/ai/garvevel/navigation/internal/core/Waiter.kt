/*
 * Pairs an engine with a deferred that is later completed with a success or failure Result.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.OfflineNavigationEngine
import kotlinx.coroutines.CompletableDeferred

internal data class Waiter(val engine: OfflineNavigationEngine, val ready: CompletableDeferred<Result<Unit>>)
