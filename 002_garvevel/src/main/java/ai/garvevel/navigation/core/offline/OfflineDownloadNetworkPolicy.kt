/*
 * Maps each network policy to a lowercase wire string and back again.
 */
package ai.garvevel.navigation.core.offline

import java.util.Locale

/**
 * Download policy for offline package transfer.
 */
enum class OfflineDownloadNetworkPolicy(val wireValue: String) {
    WIFI_ONLY("wifi_only"),
    UNMETERED("unmetered"),
    ANY("any");

    companion object {
        @JvmStatic
        fun fromWireValue(value: String?): OfflineDownloadNetworkPolicy {
            // Input is trimmed and lowercased, so " ANY " maps to ANY, while null, blank or
            // unknown text falls back to WIFI_ONLY.
            return when (value?.trim()?.lowercase(Locale.ROOT)) {
                UNMETERED.wireValue -> UNMETERED
                ANY.wireValue -> ANY
                else -> WIFI_ONLY
            }
        }
    }
}
