/*
 * Single-method callback that receives each RouteProgressEvent and can be supplied as a Kotlin
 * lambda.
 */
package ai.garvevel.navigation.core.offline

fun interface RouteProgressListener {
    fun onRouteProgress(event: RouteProgressEvent)
}
