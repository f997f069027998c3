/*
 * Turns native progress callbacks into a phase plus a display percentage, and keeps the
 * detail-fetch band (1–9) below the tile band (10–99).
 */
package ai.garvevel.navigation.core.offline.region

/**
 * Progress for one region download phase, with [tilesDone]/[tilesTotal].
 *
 * [percent] is 1–9 while fetching the region detail and 10–99 while downloading tiles.
 */
data class RegionDownloadProgress(
    val regionId: Long,
    val activity: RegionDownloadActivity,
    val tilesDone: Int,
    val tilesTotal: Int,
    val percent: Int,
) {
    /**
     * The fraction follows the banded percent, not tilesDone/tilesTotal, so a percent of 54 gives
     * 0.54.
     */
    val fraction: Float get() = percent / 100f

    companion object {
        @JvmStatic
        fun fromNative(
            regionId: Long,
            code: Int,
            tilesDone: Int,
            tilesTotal: Int,
            percentRaw: Int,
        ): RegionDownloadProgress {
            // Only code 0 means fetching the region detail; any other code, negative ones
            // included, counts as downloading tiles.
            val activity = if (code == 0) {
                RegionDownloadActivity.FETCHING_REGION_DETAIL
            } else {
                RegionDownloadActivity.DOWNLOADING_TILES
            }

            val percent = when (activity) {
                RegionDownloadActivity.FETCHING_REGION_DETAIL ->
                    percentRaw.coerceIn(1, 9)

                RegionDownloadActivity.DOWNLOADING_TILES -> {
                    val raw = percentRaw.coerceIn(0, 100)
                    //  map 0..100 into 10..99.
                    val mapped = 10 + (raw * 89) / 100
                    // Integer division maps raw 50 to 10 + 4450/100 = 54, and raw 0 and 100 to 10
                    // and 99, so after the clamp above this coerce never changes the value.
                    mapped.coerceIn(10, 99)
                }
            }

            return RegionDownloadProgress(
                regionId = regionId,
                activity = activity,
                tilesDone = tilesDone,
                tilesTotal = tilesTotal,
                percent = percent,
            )
        }
    }
}
