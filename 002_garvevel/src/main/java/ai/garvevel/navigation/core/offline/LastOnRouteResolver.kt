/*
 * Picks the location to use as the last on-route point for a reroute. It prefers the given
 * candidate, then the optional fallback last location, and finally the current GPS fix. A point
 * qualifies only if LatLngValidation accepts its coordinates and its great-circle distance to the
 * current position is at most 5 km. Each fallback is logged as a warning that carries the rejected
 * candidate's coordinates.
 */
package ai.garvevel.navigation.core.offline

import android.location.Location
import android.util.Log
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object LastOnRouteResolver {

    private const val LOG_TAG = "valhalla_mobile"

    /**
     * Max distance between the selected anchor and current GPS (meters).
     */
    private const val MAX_DISTANCE_TO_CURRENT_M = 5000.0

    @JvmStatic
    fun resolve(
        currentPosition: Location,
        candidate: Location,
        fallbackLastLocation: Location?,
    ): Location {
        if (isUsableLastOnRoute(candidate, currentPosition)) {
            return candidate
        }
        if (fallbackLastLocation != null && isUsableLastOnRoute(fallbackLastLocation, currentPosition)) {
            Log.w(
                LOG_TAG,
                "reroute lastOnRoute fallback=routeProgress.lastLocation candidate=" +
                    "${candidate.latitude},${candidate.longitude}",
            )
            // A new Location copied from the fallback is returned, not the caller's object itself.
            return Location(fallbackLastLocation)
        }
        Log.w(
            LOG_TAG,
            "reroute lastOnRoute fallback=currentPosition candidate=" +
                "${candidate.latitude},${candidate.longitude}",
        )
        // This last branch needs no check, so resolve always returns a non-null location.
        return Location(currentPosition)
    }

    private fun isUsableLastOnRoute(candidate: Location, currentPosition: Location): Boolean {
        if (!LatLngValidation.isPlausible(candidate.latitude, candidate.longitude)) {
            return false
        }
        return haversineDistanceM(
            candidate.latitude,
            candidate.longitude,
            currentPosition.latitude,
            currentPosition.longitude,
        ) <= MAX_DISTANCE_TO_CURRENT_M
    }

    private fun haversineDistanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1) / 2
        val dLon = Math.toRadians(lon2 - lon1) / 2
        val a = sin(dLat) * sin(dLat) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon) * sin(dLon)
        // Haversine formula with half-angle deltas; c is the central angle in radians, so one
        // degree of latitude gives 6,371,000 × π/180 ≈ 111,195 m.
        val c = 2 * asin(sqrt(a))
        return EARTH_RADIUS_M * c
    }

    private const val EARTH_RADIUS_M = 6_371_000.0
}
