/*
 * Wraps an OfflineNavigationEngine as a suspending function that passes each action type and
 * request string to requestRaw unchanged.
 */
package ai.garvevel.navigation.core.offline

internal class OfflineNavigationEngineBambooSdkLambda(private val engine: OfflineNavigationEngine) : suspend (ActionType, String) -> String  {
    override suspend fun invoke(actionType: ActionType, request: String): String {
        return engine.requestRaw(actionType, request)
    }
}
