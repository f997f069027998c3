/*
 * Converts download status strings into enum values and decides whether a region counts as
 * downloaded or partial, using either the status or the tile counts.
 */
package ai.garvevel.navigation.core.offline.region

/**
 * Offline region download status.
 */
enum class RegionDownloadStatus(val raw: String) {
    IDLE("idle"),
    DOWNLOADING("downloading"),
    COMPLETE("complete"),
    PARTIAL("partial"),
    FAILED("failed"),
    PAUSED("paused"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Whitespace and case are ignored, so " Complete " gives COMPLETE; any unmatched string
         * gives UNKNOWN.
         */
        fun fromRaw(raw: String): RegionDownloadStatus {
            val normalized = raw.trim().lowercase()
            return entries.firstOrNull { it.raw == normalized } ?: UNKNOWN
        }
    }

    fun isDownloaded(tilesTotal: Long, tilesDone: Long): Boolean {
        return this == COMPLETE || (tilesTotal > 0L && tilesDone >= tilesTotal)
    }

    /**
     * Tile counts can override the status: with 3 of 10 tiles done, even FAILED counts as partial.
     */
    fun isPartial(tilesTotal: Long, tilesDone: Long): Boolean {
        return this == PARTIAL || (tilesDone > 0L && tilesDone < tilesTotal)
    }
}
