/*
 * Picks the location a reroute starts from: the candidate if its coordinates pass
 * isUsableLocation, otherwise the last location if that passes, otherwise the current position,
 * which is used without any check; each fallback logs a warning with the rejected candidate's
 * coordinates.
 */
package ai.garvevel.navigation.internal.core

import android.location.Location
import android.util.Log
import kotlin.math.abs

internal object RerouteLocations {

    @JvmStatic
    fun chooseRerouteLocation(
        currentPosition: Location,
        candidate: Location,
        lastLocation: Location?,
    ): Location {
        return when {
            isUsableLocation(candidate) -> candidate
            lastLocation != null && isUsableLocation(lastLocation) -> {
                Log.w(
                    "valhalla_mobile",
                    "reroute lastOnRoute fallback=routeProgress.lastLocation candidate=${candidate.latitude},${candidate.longitude}",
                )
                // Fallbacks return a new Location built from the chosen one, so later changes to
                // the result leave the caller's object alone, while a usable candidate is returned
                // as the same instance.
                Location(lastLocation)
            }
            else -> {
                Log.w(
                    "valhalla_mobile",
                    "reroute lastOnRoute fallback=currentPosition candidate=${candidate.latitude},${candidate.longitude}",
                )
                Location(currentPosition)
            }
        }
    }

    @JvmStatic
    fun isUsableLocation(location: Location): Boolean {
        val latitude = location.latitude
        val longitude = location.longitude
        if (abs(latitude) > 90.0 || abs(longitude) > 180.0) return false
        // Beyond rejecting out-of-range values, this refuses points within 1e-6 degrees of (0,0):
        // latitude 0.0000004 with longitude 0.0000002 fails, but latitude 0.00001 passes.
        return !(abs(latitude) < 1e-6 && abs(longitude) < 1e-6)
    }
}
