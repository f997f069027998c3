/*
 * Reads a Snap To Route JSON string into a lowercased status and a list of (latitude, longitude)
 * pairs. A top-level `geometry` key selects the LineString path; otherwise `snappedPoints` is
 * read. Points that are malformed, non-numeric or out of range are dropped one by one, and a list
 * of more than 10,000 entries yields no points at all rather than a truncated list.
 */
package ai.garvevel.navigation.internal.core

import org.json.JSONObject

/**
 * Parses Snap To Route responses, either the GeoJSON LineString form with a top-level status or the
 * snappedPoints-shaped payload. Coordinates are normalized to (latitude, longitude).
 */
object OfflineSnapToRouteParser {
    fun parse(json: String): OfflineSnapToRouteResult {
        // Checks the character count before parsing, so an oversized body fails with
        // IllegalArgumentException.
        require(json.length <= 2_097_152) { "Offline Snap To Route response exceeds the size limit" }
        val root = JSONObject(json)
        // The mere presence of `geometry` picks this path, so a non-object geometry gives an empty
        // list instead of falling back to snappedPoints.
        val pairs: List<Pair<Double, Double>> = if (root.has("geometry")) {
            val geometry = root.optJSONObject("geometry")
            // The type check ignores case, so both "LineString" and "linestring" are accepted.
            if (geometry?.optString("type")?.lowercase() != "linestring") {
                emptyList()
            } else {
                val coordinates = geometry!!.optJSONArray("coordinates")
                if (coordinates == null || coordinates.length() > 10_000) {
                    emptyList()
                } else {
                    // GeoJSON coordinates are [longitude, latitude].
                    (0 until coordinates.length()).mapNotNull { index ->
                        val pair = coordinates.optJSONArray(index)
                        if (pair == null || pair.length() < 2) null else {
                            val firstNo = pair.optDouble(0, Double.NaN)
                            val secondNo = pair.optDouble(1, Double.NaN)
                            // Missing or non-numeric entries read as NaN and are skipped.
                            if (!firstNo.isFinite() || !secondNo.isFinite()) return@mapNotNull null
                            if (secondNo in -90.0..90.0 && firstNo in -180.0..180.0) {
                                // For example, [77.5, 12.9] becomes (12.9, 77.5), while [12.9,
                                // 200.0] is dropped because 200 is outside the latitude range.
                                secondNo to firstNo // latitude, longitude
                            } else {
                                null
                            }
                        }
                    }
                }
            }
        } else {
            val snapped = root.optJSONArray("snappedPoints")
            if (snapped == null || snapped.length() > 10_000) {
                emptyList()
            } else {
                (0 until snapped.length()).mapNotNull { index ->
                    val location = snapped.optJSONObject(index)?.optJSONObject("location") ?: return@mapNotNull null
                    val latitude = location.optDouble("latitude", Double.NaN)
                    val longitude = location.optDouble("longitude", Double.NaN)
                    if (!latitude.isFinite() || !longitude.isFinite()) null else {
                        if (latitude in -90.0..90.0 && longitude in -180.0..180.0) {
                            latitude to longitude
                        } else {
                            null
                        }
                    }
                }
            }
        }
        // The status is lowercased so callers compare against lower-case values.
        return OfflineSnapToRouteResult(root.optString("status").lowercase(), pairs)
    }
}
