package ai.garvevel.navigation.core.offline.region

/**
 * Coarse-grained download phase reported by the native downloader. Purely advisory.
 */
enum class RegionDownloadActivity {
    /** Fetching region detail before tile download starts. */
    FETCHING_REGION_DETAIL,

    /** Tile pack is downloading. */
    DOWNLOADING_TILES;

    companion object {
        /**
         * Only phase 0 maps to FETCHING_REGION_DETAIL. Any other value, including negative or
         * unknown ones, maps to DOWNLOADING_TILES.
         */
        fun fromNativePhase(phase: Int): RegionDownloadActivity = when (phase) {
            0 -> FETCHING_REGION_DETAIL
            else -> DOWNLOADING_TILES
        }
    }
}
