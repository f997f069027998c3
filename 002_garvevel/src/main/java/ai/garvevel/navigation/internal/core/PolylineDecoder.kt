/*
 * Decodes the encoded polyline format. Each character minus 63 gives a 5-bit chunk with a
 * continuation bit, chunks are read until that bit is clear, and the low bit then selects the
 * sign.
 */
package ai.garvevel.navigation.internal.core

import kotlin.jvm.internal.Ref

/**
 * Reads one signed value from an encoded polyline string, advancing the cursor; null when the input ends early.
 */
internal object PolylineDecoder {
    fun readPolylineValue(cursor: Ref.IntRef, encoded: String): Int? {
        if (cursor.element >= encoded.length) return null

        var shift = 0
        var result = 0
        var byte: Int

        do {
            if (cursor.element >= encoded.length) return null
            byte = encoded[cursor.element++].code - 63
            result = result or ((byte and 0x1F) shl shift)
            shift += 5
        } while (byte >= 0x20)

        // For example, "@" gives chunk 1 with no continuation, so the result is 1; because it is
        // odd, the value is (0).inv() = -1.
        val value = if ((result and 1) != 0) {
            (result shr 1).inv()
        } else {
            result shr 1
        }
        return value
    }
}
