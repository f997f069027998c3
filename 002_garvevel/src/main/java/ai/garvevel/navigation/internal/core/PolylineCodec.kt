/*
 * Converts coordinate lists to and from polyline text, storing each point as latitude and
 * longitude deltas from the previous point. Encoding always scales by 1e6. Decoding tries 1e6 and
 * then 1e5, and keeps the first scale that gives at least two plausible points.
 */
package ai.garvevel.navigation.internal.core

import kotlin.jvm.internal.Ref.IntRef
import kotlin.math.abs
import kotlin.math.round

object PolylineCodec {
    /**
     * These are tried in order, so 1e6 wins whenever both scales would pass.
     */
    val PRECISIONS = listOf(1e6, 1e5)

    fun decode(encoded: String): List<LatLng2> {
        val normalized = encoded.trim()
        if (normalized.isEmpty()) return emptyList()
        for (precision in PRECISIONS) {
            // Any exception thrown during a pass counts as no points, so the next precision is
            // tried.
            val coordinates = runCatching {
                decodeWithPrecision(normalized, precision)
            }.getOrDefault(emptyList())
            // Drops points outside ±90 latitude or ±180 longitude, and points within 1e-6 of (0,0)
            // on both axes.
            val sanitized = coordinates.filter { point ->
                abs(point.latitude) <= 90.0 &&
                    abs(point.longitude) <= 180.0 &&
                    !(abs(point.latitude) < 1e-6 && abs(point.longitude) < 1e-6)
            }
            if (sanitized.size >= 2) {
                return sanitized
            }
        }
        return emptyList()
    }

    fun isDecodable(encoded: String): Boolean = decode(encoded).size >= 2

    fun encode(coords: List<LatLng2>): String {
        val sb = StringBuilder(coords.size * 8)
        var prevLat = 0
        var prevLng = 0
        for (coord in coords) {
            // round() rounds ties to the even neighbour
            val lat = round(coord.latitude * 1e6).toInt()
            val lng = round(coord.longitude * 1e6).toInt()
            // The first point's delta is taken from zero, so it holds the absolute scaled value.
            sb.append(encodeSignedValue(lat - prevLat))
            sb.append(encodeSignedValue(lng - prevLng))
            prevLat = lat
            prevLng = lng
        }
        return sb.toString()
    }

    private fun decodeWithPrecision(encoded: String, divisor: Double): List<LatLng2> {
        val out = mutableListOf<LatLng2>()
        var lat = 0
        var lng = 0
        val index = IntRef()
        while (index.element < encoded.length) {
            // The shared IntRef carries the read position across calls. A null read stops decoding
            // but keeps the earlier points, so a latitude without its longitude is dropped.
            val dLat = PolylineDecoder.readPolylineValue(index, encoded) ?: break
            lat += dLat
            val dLng = PolylineDecoder.readPolylineValue(index, encoded) ?: break
            lng += dLng
            out += LatLng2(lat / divisor, lng / divisor)
        }
        return out
    }

    fun encodeSignedValue(value: Int): String {
        val sb = StringBuilder()
        // Example: -1 shifts to -2 and inverts to 1, which gives char code 64, while 0 gives char
        // code 63. Larger values emit their low five bits first, with 0x20 set while more chunks
        // follow.
        var v = value shl 1
        if (value < 0) {
            v = v.inv()
        }
        while (v >= 0x20) {
            sb.append((((v and 0x1F) or 0x20) + 63).toChar())
            v = v shr 5
        }
        sb.append((v + 63).toChar())
        return sb.toString()
    }
}
