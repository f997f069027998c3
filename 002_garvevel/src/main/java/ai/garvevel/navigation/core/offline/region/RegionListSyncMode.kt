/*
 * Parses a sync mode string after trimming and lowercasing it; any string other than auto or
 * force, including an empty one, falls back to AUTO.
 */
package ai.garvevel.navigation.core.offline.region

/**
 * Region list sync mode.
 */
enum class RegionListSyncMode(val raw: String) {
    AUTO("auto"),

    FORCE("force");

    companion object {
        fun fromRaw(raw: String): RegionListSyncMode {
            val normalized = raw.trim().lowercase()
            return entries.firstOrNull { it.raw == normalized } ?: AUTO
        }
    }
}
