/*
 * Sends a location trace to a snap-to-road service and turns the JSON reply into a status plus a
 * list of latitude/longitude pairs. requestMatch builds one NBSnapToRoadService per request and
 * keeps it as the current one, so cancel can stop it. The callback gets null on empty input, an
 * unsuccessful HTTP response, an empty body, a parse error or a transport failure. parseResult
 * prefers a LineString geometry, given either as an object or as a JSON string, and otherwise
 * reads snappedPoints. Points that are not numeric or are out of range are skipped one by one
 * rather than failing the whole reply.
 */
package ai.garvevel.navigation.core.offroute

import androidx.annotation.VisibleForTesting
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class SnapToRoadApiClient {

    /**
     * Volatile, so a cancel on one thread sees the service that another thread set or cleared.
     */
    @Volatile
    private var currentService: NBSnapToRoadService? = null

    fun cancel() {
        currentService?.cancelCall()
        currentService = null
    }

    fun requestMatch(
        context: SnapToRoadRequestContext,
        callback: (SnapToRoadMatchResult?) -> Unit
    ) {
        // In this case the callback runs at once on the caller's thread, before any network call.
        if (context.points.isEmpty()) {
            callback(null)
            return
        }

        val service = NBSnapToRoadService(context)
        currentService = service
        service.enqueueCall(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // The identity check keeps an older request's completion from clearing the service
                // of a newer one.
                if (currentService === service) currentService = null
                if (!response.isSuccessful) {
                    callback(null)
                    return
                }
                val payload = response.body()
                if (payload == null) {
                    callback(null)
                    return
                }
                val result = try {
                    parseResult(payload)
                } catch (_: Exception) {
                    null
                }
                callback(result)
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                if (currentService === service) currentService = null
                callback(null)
            }
        })
    }

    @VisibleForTesting
    internal fun parseResult(payload: JsonObject): SnapToRoadMatchResult? {
        // A missing or non-primitive status makes the whole result null; any other status is
        // lowercased, so "OK" becomes "ok".
        val status = stringValue(payload, "status")?.lowercase().orEmpty()
        if (status.isEmpty()) {
            return null
        }

        // A geometry that is missing, not a LineString, or has no valid points falls back to
        // snappedPoints. The result is still returned with its status even if that fallback list
        // is empty.
        val coordinates = parseGeometryCoordinates(payload)
            ?: parseSnappedPointCoordinates(payload)

        return SnapToRoadMatchResult(
            status = status,
            geometryCoordinates = coordinates
        )
    }

    private fun parseGeometryCoordinates(payload: JsonObject): List<Pair<Double, Double>>? {
        val geometryElement = payload.get("geometry") ?: return null
        val geometryObject = when {
            geometryElement.isJsonObject -> geometryElement.asJsonObject
            geometryElement.isJsonPrimitive -> {
                try {
                    // A string-valued geometry must itself hold a JSON object; otherwise the
                    // geometry is ignored.
                    JsonParser.parseString(geometryElement.asString).asJsonObject
                } catch (_: Exception) {
                    return null
                }
            }
            else -> return null
        }

        val type = stringValue(geometryObject, "type")?.lowercase().orEmpty()
        if (type != "linestring") {
            return null
        }

        val coordinatesArray = geometryObject.getAsJsonArray("coordinates") ?: return null
        val decoded = decodeCoordinateArray(coordinatesArray)
        return if (decoded.isEmpty()) null else decoded
    }

    private fun decodeCoordinateArray(coordinatesArray: JsonArray): List<Pair<Double, Double>> {
        val results = mutableListOf<Pair<Double, Double>>()
        for (element in coordinatesArray) {
            if (!element.isJsonArray) {
                continue
            }
            val pair = element.asJsonArray
            if (pair.size() < 2) {
                continue
            }
            // GeoJSON positions are ordered [longitude, latitude]
            val lon = doubleValueOrNull(pair[0]) ?: continue
            val lat = doubleValueOrNull(pair[1]) ?: continue
            if (!isValidCoordinate(latitude = lat, longitude = lon)) {
                continue
            }
            // Stored latitude first, so [13.4, 52.5] becomes (52.5, 13.4), matching the
            // snappedPoints parser.
            results.add(lat to lon)
        }
        return results
    }

    private fun parseSnappedPointCoordinates(payload: JsonObject): List<Pair<Double, Double>> {
        val snappedPoints = payload.getAsJsonArray("snappedPoints") ?: return emptyList()
        val coordinates = mutableListOf<Pair<Double, Double>>()

        for (element in snappedPoints) {
            if (!element.isJsonObject) {
                continue
            }
            val pointObject = element.asJsonObject
            val coordinate = parseCoordinate(pointObject) ?: continue
            coordinates.add(coordinate)
        }

        return coordinates
    }

    private fun parseCoordinate(obj: JsonObject): Pair<Double, Double>? {
        // A nested "location" object is tried first; if it lacks a valid pair, the keys on the
        // point object itself are used.
        val nestedLocation = obj.getAsJsonObject("location")
        if (nestedLocation != null) {
            val nestedCoordinate = parseCoordinatePair(nestedLocation)
            if (nestedCoordinate != null) {
                return nestedCoordinate
            }
        }
        return parseCoordinatePair(obj)
    }

    private fun parseCoordinatePair(obj: JsonObject): Pair<Double, Double>? {
        // Aliases are tried in order, and a non-numeric value falls through to the next one; e.g.
        // lat=52.5 with lng=13.4 gives (52.5, 13.4).
        val latitude = doubleValue(obj, "latitude") ?: doubleValue(obj, "lat")
        val longitude = doubleValue(obj, "longitude")
            ?: doubleValue(obj, "lon")
            ?: doubleValue(obj, "lng")
        val lat = latitude
        val lng = longitude
        if (lat == null || lng == null || !isValidCoordinate(lat, lng)) {
            return null
        }
        return lat to lng
    }

    private fun stringValue(obj: JsonObject, key: String): String? {
        val element = obj.get(key) ?: return null
        if (!element.isJsonPrimitive) {
            return null
        }
        return element.asString
    }

    private fun doubleValue(obj: JsonObject, key: String): Double? {
        val element = obj.get(key) ?: return null
        return doubleValueOrNull(element)
    }

    private fun doubleValueOrNull(element: JsonElement): Double? {
        if (element.isJsonNull || !element.isJsonPrimitive) {
            return null
        }
        return try {
            // Gson also parses numeric strings here, so "52.5" yields 52.5; a non-numeric string
            // throws and becomes null.
            element.asDouble
        } catch (_: Exception) {
            null
        }
    }

    private fun isValidCoordinate(latitude: Double, longitude: Double): Boolean {
        if (latitude.isNaN() || longitude.isNaN()) {
            return false
        }
        // The bounds are inclusive, so 90.0 and -180.0 pass; infinities fail.
        return latitude in -90.0..90.0 && longitude in -180.0..180.0
    }
}
