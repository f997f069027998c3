package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.guidance.LatLng
import org.json.JSONObject
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Matches a position to the route leg whose geometry is nearest, preferring the cached leg
 * while its lateral distance stays within [CACHED_LEG_PREFERENCE_M] of the nearest leg.
 *
 * - Distances use meters-per-degree scaled by cos(lat).
 */
object ActiveLegResolver {

    /**
     * Acceptance band: the resolver prefers the cached leg up to this many meters laterally
     * farther than the nearest alternative.
     */
    private const val CACHED_LEG_PREFERENCE_M = 35.0

    /** Outcome of a resolve call. */
    data class Resolution(
        /** Leg index the caller's cache currently carries. */
        val cachedLegIndex: Int,
        /** Leg index the resolver believes the position is on. */
        val resolvedLegIndex: Int,
        /** Lateral distance from the cached leg polyline (meters). Null if the cached index is out of range. */
        val cachedProjectionDistanceM: Double?,
        /** Lateral distance from the resolved leg polyline (meters). */
        val resolvedProjectionDistanceM: Double,
        /** Per-leg projection distances, leg-order. */
        val legProjectionDistancesM: List<Double>
    )

    /**
     * Picks the leg geometry nearest [lastOnRouteLat]/[lastOnRouteLon] in [navigationResInline]
     * (a route JSON string), preferring [cachedLegIndex] whenever the cached leg's lateral
     * distance is within `CACHED_LEG_PREFERENCE_M` of the nearest leg, and returns the result.
     *
     * @throws IllegalArgumentException if [navigationResInline] has no usable legs.
     */
    @Throws(IllegalArgumentException::class)
    fun resolve(
        navigationResInline: String,
        cachedLegIndex: Int,
        lastOnRouteLat: Double,
        lastOnRouteLon: Double
    ): Resolution {
        /**
         * Only the first route is considered; any other routes are ignored.
         */
        val route = JSONObject(navigationResInline).getJSONArray("routes").getJSONObject(0)
        val legs = route.getJSONArray("legs")
        require(legs.length() > 0) { "route has no legs" }

        // Compute lateral distance from each leg's polyline to the position.
        val perLegM = ArrayList<Double>(legs.length())
        for (i in 0 until legs.length()) {
            val leg = legs.getJSONObject(i)
            val points = Polyline6Codec.decodePlausiblePoints(leg.optString("geometry"))
            // At least two points are needed to form one segment, and distanceToPolylineM's minOf
            // would throw on an empty range.
            require(points.size >= 2) { "leg[$i] geometry not decodable" }
            perLegM.add(distanceToPolylineM(points, lastOnRouteLat, lastOnRouteLon))
        }

        val bestIdx = perLegM.indices.minByOrNull { perLegM[it] }
            ?: error("route has no legs")

        /**
         * An out-of-range cached index, such as -1, is treated as having no cache.
         */
        val cachedIdx = cachedLegIndex.takeIf { it in perLegM.indices }
        val cachedD = cachedIdx?.let { perLegM[it] }

        // Acceptance band: keep the cache when its lateral distance is within
        // CACHED_LEG_PREFERENCE_M of the best alternative. Outside that band, the
        // alternative wins. Without a cached value (or cached index out of range)
        // the nearest leg is taken.
        val resolvedIdx = if (cachedIdx != null && cachedD != null &&
            cachedD <= perLegM[bestIdx] + CACHED_LEG_PREFERENCE_M) {
            // Example: nearest leg 10 m and cached leg 40 m gives 40 <= 45, so the cached leg is
            // kept. A cached leg at 50 m switches to the nearest leg.
            cachedIdx
        } else {
            bestIdx
        }

        return Resolution(
            cachedLegIndex = cachedLegIndex,
            resolvedLegIndex = resolvedIdx,
            cachedProjectionDistanceM = cachedD,
            resolvedProjectionDistanceM = perLegM[resolvedIdx],
            legProjectionDistancesM = perLegM
        )
    }

    /**
     * This is the approximate meters per degree of latitude. Longitude degrees are scaled by
     * cos(lat) below.
     */
    private const val METERS_PER_DEGREE = 111_320.0

    private fun distanceToPolylineM(
        points: List<LatLng>,
        lat: Double,
        lon: Double
    ): Double {
        // Each consecutive point pair is one segment. The caller guarantees lastIndex >= 1.
        return (0 until points.lastIndex).minOf { i ->
            distanceToSegmentM(lat, lon, points[i], points[i + 1])
        }
    }

    // Distance from the point to segment [a, b] in meters, using a local equirectangular projection.
    private fun distanceToSegmentM(lat: Double, lon: Double, a: LatLng, b: LatLng): Double {
        // The cosine is taken at the query latitude only, which is accurate for short segments
        // near the position.
        val cosLat = cos(Math.toRadians(lat))
        val metersPerLon = cosLat * METERS_PER_DEGREE
        val ax = (a.lng - lon) * metersPerLon
        val ay = (a.lat - lat) * METERS_PER_DEGREE
        val bx = (b.lng - lon) * metersPerLon
        val by = (b.lat - lat) * METERS_PER_DEGREE
        val dx = bx - ax
        val dy = by - ay
        val lenSq = dx * dx + dy * dy
        // t places the nearest point on the segment, clamped to its ends. A near-zero-length
        // segment uses endpoint a. Example: a=(-10,5), b=(10,5) gives t=0.5, nearest (0,5),
        // distance 5 m.
        val t = if (lenSq <= 1e-9) 0.0 else ((-ax * dx - ay * dy) / lenSq).coerceIn(0.0, 1.0)
        val px = ax + t * dx
        val py = ay + t * dy
        return sqrt(px * px + py * py)
    }
}
