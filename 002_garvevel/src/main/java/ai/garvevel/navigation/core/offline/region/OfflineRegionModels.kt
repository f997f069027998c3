/*
 * Turns raw offline-region metadata into display text: epoch seconds become dates, byte counts
 * become sized units, and blank countries map to and from "Unknown".
 */
package ai.garvevel.navigation.core.offline.region

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun formatVersionTimestamp(timestampSec: Long): String {
    if (timestampSec <= 0L) return ""
    // Seconds are multiplied by 1000 because Date takes milliseconds; zero or negative input
    // yields "".
    return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(timestampSec * 1000L))
}

/**
 * Undoes displayCountryName, turning the placeholder back into an empty filter.
 */
fun normalizeCountryForNativeFilter(country: String): String =
    if (country == "Unknown") "" else country

fun displayCountryName(raw: String): String =
    if (raw.isBlank()) "Unknown" else raw

// Scales by 1024 up to TB; whole bytes are shown without decimals.
internal fun formatSizeWithUnit(bytes: Long): String {
    if (bytes <= 0) return ""
    val ss = arrayOf("B", "KB", "MB", "GB", "TB")
    var d = bytes.toDouble()
    var i = 0
    while (d >= 1024 && i < ss.lastIndex) {
        d /= 1024
        i++
    }
    // For example, 1536 bytes loops once to 1.5 and prints "1.5 KB".
    return if (i == 0) "$bytes ${ss[i]}" else String.format(Locale.US, "%.1f %s", d, ss[i])
}
