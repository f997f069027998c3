package ai.garvevel.navigation.core.offline

import org.json.JSONObject

/**
 * Checks that an OSRM route response has routes and, for multi-stop requests, one leg per
 * consecutive pair of request locations. Rejects OSRM trip-only JSON.
 */
object OsrmRouteParityValidator {

  /**
   * Unparseable text throws JSONException; a missing or empty routes array throws
   * IllegalArgumentException.
   */
  fun requireEnvelope(valhallaJson: String): JSONObject {
    val root = JSONObject(valhallaJson)
    val routes = root.optJSONArray("routes")
    if (routes == null || routes.length() == 0) {
      throw IllegalArgumentException(
        "OSRM route response missing routes[]; trip ingress is test-only"
      )
    }
    return root
  }

  fun validate(valhallaJson: String, requestLocationCount: Int) {
    val root = requireEnvelope(valhallaJson)
    val routes = root.getJSONArray("routes")
    // Only the first route's legs are checked.
    val firstRoute = routes.getJSONObject(0)
    val legs = firstRoute.optJSONArray("legs")
    if (legs == null || legs.length() == 0) {
      throw IllegalArgumentException("OSRM route response missing legs")
    }
    // Below three locations only non-empty legs are required; for example, four locations need
    // exactly three legs.
    if (requestLocationCount >= 3) {
      val expectedLegs = requestLocationCount - 1
      if (legs.length() != expectedLegs) {
        throw IllegalArgumentException(
          "OSRM multi-stop parity failed: requestLocations=$requestLocationCount " +
            "responseLegs=${legs.length()}"
        )
      }
    }
  }
}
