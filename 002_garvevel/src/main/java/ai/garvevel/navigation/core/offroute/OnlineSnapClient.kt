/*
 * Sends snap-to-road requests through a replaceable call factory and turns their JSON replies into
 * SnapToRoadMatchResult values. Only one call is tracked at a time. enqueueSnap publishes each new
 * call under a lock and cancels the call it replaced, and cancel() clears and cancels whatever
 * call is current. parseResponse reads the body under a byte cap and passes the JSON object to
 * parseSnapPayload. That method reads either a LineString geometry or a snappedPoints list into
 * (latitude, longitude) pairs and drops entries that fail to parse or fall outside valid ranges.
 */
package ai.garvevel.navigation.core.offroute

import ai.garvevel.navigation.internal.core.SnapToRoadCall
import ai.garvevel.navigation.internal.core.SnapToRoadCallImpl
import ai.garvevel.navigation.internal.core.SnapToRoadCallback
import ai.garvevel.navigation.internal.core.SnapToRoadMatchResult
import ai.garvevel.navigation.internal.core.SnapToRoadRequestContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.ResponseBody
import okio.Buffer

/**
 * Runs the online snap-to-road call and enforces the response size caps:
 *
 * - If the response body reports a Content-Length greater than 2 MB the response is dropped
 *   before any bytes are read.
 * - If Content-Length is absent or lying, the body is still read with a hard byte ceiling so
 *   even a chunked response stops as soon as the cap is hit.
 */
internal class OnlineSnapClient(
    private val serviceFactory: (SnapToRoadRequestContext) -> SnapToRoadCall = { context ->
        SnapToRoadApiClient.newCall(context)
    }
) {

    // Guards currentCall. Network cancels are issued only after leaving the lock, so a slow cancel
    // never holds it.
    private val lock = Any()

    // Holds the most recently enqueued call, or null once that call was cancelled or its enqueue
    // failed.
    private var currentCall: SnapToRoadCall? = null

    fun cancel() {
        // Taking and clearing the call in one locked step means each call is cancelled by at most
        // one of cancel() and enqueueSnap.
        val previousCall = synchronized(lock) {
            val capturedCall = currentCall
            currentCall = null
            capturedCall
        }
        try {
            previousCall?.let { (it as SnapToRoadCallImpl).request.call.cancel() }
        } catch (ignored: Exception) {
            // Best effort only.
        }
    }

    fun enqueueSnap(context: SnapToRoadRequestContext, callback: (SnapToRoadMatchResult?) -> Unit) {
        val coordinateCount = context.points.size
        // A request with fewer than 2 or more than 100 points, such as a single point, gets null
        // synchronously and leaves the current call untouched.
        if (coordinateCount !in 2..100) {
            callback(null)
            return
        }

        // If the factory throws, the previous call keeps running and stays current.
        val newCall = try {
            serviceFactory(context)
        } catch (ignored: Exception) {
            callback(null)
            return
        }
        val requestCallback = SnapToRoadCallback(this, newCall, callback)

        val previousCall = synchronized(lock) {
            val captured = currentCall
            currentCall = newCall
            // Publish the new call before enqueueing so cancel() can reach it.
            val enqueueSucceeded = try {
                (newCall as SnapToRoadCallImpl).request.call.enqueue(requestCallback)
                true
            } catch (ignored: Exception) {
                // The identity check clears the slot only if it still holds this call.
                if (currentCall === newCall) {
                    currentCall = null
                }
                false
            }
            captured to enqueueSucceeded
        }
        // The replaced call is cancelled even when the new enqueue failed, so after a failure no
        // call is current.
        val (previous, enqueueSucceeded) = previousCall
        try {
            previous?.let { (it as SnapToRoadCallImpl).request.call.cancel() }
        } catch (ignored: Exception) {
            // Best effort only.
        }
        // The null result for a failed enqueue is delivered outside the lock, after the old call
        // has been cancelled.
        if (!enqueueSucceeded) {
            callback(null)
        }
    }

    /**
     * Parses a snap-to-road response body.
     *
     * Returns null when:
     * - The advertised Content-Length is over 2 MB.
     * - The body ends up over 2 MB while streaming.
     * - The body is not a JSON object.
     */
    fun parseResponse(body: ResponseBody): SnapToRoadMatchResult? {
        // use closes the body on every return path, including the early nulls. contentLength() is
        // -1 when the length is unknown, so such bodies pass this check and rely on the read loop.
        body.use { responseBody ->
            if (responseBody.contentLength() > 2_097_152L) {
                return null
            }
            val source = responseBody.source()
            val textBuffer = Buffer()
            var totalRead = 0L
            // Example: after 256 reads of 8,192 bytes, totalRead is 2,097,152, which still equals
            // the cap, so one more 1-byte read is tried. End of stream there accepts the body. One
            // more byte makes totalRead 2,097,153, and the body is rejected.
            while (totalRead <= 2_097_152L) {
                // Each read asks for at most 8 KiB and never goes past one byte beyond the cap.
                val toRead = minOf(8_192L, 2_097_153L - totalRead)
                val n = source.read(textBuffer, toRead)
                if (n == -1L) break
                totalRead += n
            }
            if (totalRead > 2_097_152L) {
                return null
            }
            // The text is decoded as UTF-8 whatever charset the response declares.
            val raw = textBuffer.readUtf8()
            val root = JsonParser.parseString(raw)
            // A top-level array or primitive yields null rather than a result.
            if (!root.isJsonObject) return null
            return parseSnapPayload(root.asJsonObject)
        }
    }

    companion object {

        /**
         * Returns null only when status is missing, non-primitive or empty; otherwise it always
         * builds a result, possibly with no coordinates. Status is lowercased, so "OK" is stored
         * as "ok".
         */
        internal fun parseSnapPayload(payload: JsonObject): SnapToRoadMatchResult? {
            val status = payload.get("status")?.takeIf { it.isJsonPrimitive }?.asString?.lowercase().orEmpty()
            if (status.isEmpty()) return null

            // A geometry key takes precedence. If it is present but unparseable, the result gets
            // an empty list and snappedPoints is never read.
            val geometry = if (payload.has("geometry")) {
                parseGeometry(payload) ?: emptyList()
            } else {
                val snappedPoints = payload.getAsJsonArray("snappedPoints")
                // More than 10,000 snapped points discards the whole list rather than truncating
                // it.
                if (snappedPoints == null || snappedPoints.size() > 10_000) {
                    emptyList()
                } else {
                    snappedPoints.mapNotNull { element ->
                        if (element.isJsonObject) {
                            val obj = element.asJsonObject
                            // A nested location object is preferred. If it is absent or fails to
                            // parse, the point's own fields are tried.
                            obj.getAsJsonObject("location")?.let { parseLocation(it) }
                                ?: parseLocation(obj)
                        } else {
                            null
                        }
                    }
                }
            }

            return SnapToRoadMatchResult(status, geometry)
        }

        /**
         * Accepts geometry as an embedded object or as a string holding JSON. The type must be
         * LineString, in any letter case.
         */
        private fun parseGeometry(payload: JsonObject): List<Pair<Double, Double>>? {
            val geometryValue = payload.get("geometry") ?: return null
            val geometry = when {
                geometryValue.isJsonObject -> geometryValue.asJsonObject
                geometryValue.isJsonPrimitive -> try {
                    JsonParser.parseString(geometryValue.asString).asJsonObject
                } catch (ignored: Exception) {
                    return null
                }

                else -> return null
            }
            val type = geometry.get("type")?.takeIf { it.isJsonPrimitive }?.asString?.lowercase().orEmpty()
            if (type != "linestring") return null
            val coordinates = geometry.getAsJsonArray("coordinates") ?: return null
            // As with snappedPoints, an oversized coordinates array is rejected whole.
            if (coordinates.size() > 10_000) return null
            val parsed = coordinates.mapNotNull { coordinateElement ->
                if (!coordinateElement.isJsonArray) return@mapNotNull null
                val coordinate = coordinateElement.asJsonArray
                if (coordinate.size() < 2) return@mapNotNull null
                // Coordinates come in [longitude, latitude] order, so [100.5, 13.7] becomes the
                // pair (13.7, 100.5). Extra elements such as altitude are ignored.
                val longitude = coordinate[0].parseNumber() ?: return@mapNotNull null
                val latitude = coordinate[1].parseNumber() ?: return@mapNotNull null
                if (!isValidCoordinate(latitude, longitude)) return@mapNotNull null
                // Internal canonical order downstream is (latitude, longitude).
                latitude to longitude
            }
            // A list that is empty or entirely invalid returns null, which parseSnapPayload turns
            // into an empty list.
            return parsed.ifEmpty { null }
        }

        private fun parseLocation(object1: JsonObject): Pair<Double, Double>? {
            // Full key names win over short ones: latitude over lat, and longitude over lon over
            // lng.
            val latitude =
                object1.get("latitude")?.parseNumber() ?: object1.get("lat")?.parseNumber()
            val longitude = object1.get("longitude")?.parseNumber()
                ?: object1.get("lon")?.parseNumber()
                ?: object1.get("lng")?.parseNumber()
            if (latitude == null || longitude == null || !isValidCoordinate(latitude, longitude)) {
                return null
            }
            return latitude to longitude
        }

        private fun JsonElement.parseNumber(): Double? {
            // A numeric string such as "12.5" converts. A non-numeric string throws inside
            // asDouble and becomes null.
            if (isJsonNull || !isJsonPrimitive) return null
            return try {
                asDouble
            } catch (ignored: Exception) {
                null
            }
        }

        private fun isValidCoordinate(latitude: Double, longitude: Double): Boolean {
            if (latitude.isNaN() || longitude.isNaN()) return false
            // The bounds are inclusive, so ±90 and ±180 pass, while infinities fail the range
            // test.
            return latitude in -90.0..90.0 && longitude in -180.0..180.0
        }

    }
}
