/*
 * Exposes the shared network connectivity check as a no-argument Boolean function.
 */
package ai.garvevel.navigation.core.offroute

import ai.garvevel.navigation.internal.core.NetworkConnectivity

/** Online check used by the snap-to-road client. */
internal object SnapToRoadClientIsOnline : () -> Boolean {
    override fun invoke(): Boolean = NetworkConnectivity.isNetworkAvailable()
}
