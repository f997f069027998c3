/*
 * Formats a byte count as a short readable size, dividing by 1024 per step up to terabytes.
 */
package ai.garvevel.navigation.internal.core

import java.util.Locale

internal object ByteSizeFormatter {

    fun formatBytes(l: Long): String {
        // Zero and negative counts give an empty string, not "0 B".
        if (l <= 0L) return ""
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = l.toDouble()
        var unitIdx = 0
        // For example, 1536 divides once to 1.5 and prints "1.5 KB". The index cap keeps huge
        // counts in TB.
        while (value >= 1024.0 && unitIdx < units.lastIndex) {
            value /= 1024.0
            unitIdx++
        }
        // Plain byte counts print as the exact integer, without a decimal place.
        if (unitIdx == 0) return "$l ${units[unitIdx]}"
        return "%.1f %s".format(Locale.US, value, units[unitIdx])
    }
}
