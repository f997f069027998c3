/*
 * Builds country summaries from parallel arrays supplied per index, pairing countryNames[i] with
 * element i of every stats array.
 */
package ai.garvevel.navigation.core.offline.region

/**
 * Country summaries with pre-aggregated stats, without leaf rows.
 */
@OptIn(InternalApi::class)
public data class OfflineRegionCountriesResult(
    val listSyncStatus: String,
    val listSyncedAtMs: Long,
    val listTotal: Long,
    val regionsCachedCount: Long,
    val countries: List<OfflineCountrySummary>,
) {
    public companion object {
        @JvmStatic
        public fun fromNative(
            listSyncStatus: String,
            listSyncedAtMs: Long,
            listTotal: Long,
            regionsCachedCount: Long,
            countryNames: Array<String>,
            regionCounts: IntArray,
            totalSizeBytes: LongArray,
            tilesTotal: LongArray,
            tilesDone: LongArray,
            downloadedCounts: IntArray,
            partialCounts: IntArray,
        ): OfflineRegionCountriesResult {
            // countryNames alone sets the number of summaries. A shorter stats array gives 0 at
            // indexes it lacks, and entries past the name count are ignored: three names with a
            // two-element regionCounts give leafCount 0 for the third country.
            val size = countryNames.size
            val summaries = ArrayList<OfflineCountrySummary>(size)
            for (i in 0 until size) {
                summaries.add(
                    OfflineCountrySummary(
                        country = countryNames[i].ifBlank { "Unknown" },
                        stats = OfflineRegionGroupStats(
                            leafCount = regionCounts.getOrElse(i) { 0 },
                            totalSizeBytes = totalSizeBytes.getOrElse(i) { 0L },
                            tilesTotal = tilesTotal.getOrElse(i) { 0L },
                            tilesDone = tilesDone.getOrElse(i) { 0L },
                            downloadedCount = downloadedCounts.getOrElse(i) { 0 },
                            partialCount = partialCounts.getOrElse(i) { 0 },
                        ),
                    ),
                )
            }
            return OfflineRegionCountriesResult(
                listSyncStatus = listSyncStatus,
                listSyncedAtMs = listSyncedAtMs,
                listTotal = listTotal,
                regionsCachedCount = regionsCachedCount,
                countries = summaries,
            )
        }
    }
}
