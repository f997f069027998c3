/*
 * Receives each reroute progress event; as a fun interface it can be passed as a lambda.
 */
package ai.garvevel.navigation.core.offline

fun interface RerouteProgressListener {
    fun onRerouteProgress(event: RerouteProgressEvent)
}
