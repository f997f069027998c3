/*
 * Builds an immutable catalog of offline region leaves plus a three-level index of country,
 * adminL1 and adminL2 sections over them. buildFromNative turns array input and an optional
 * country filter into a query scope, then calls build. build renames blank countries and has
 * buildSectionIndex walk the leaves once, closing nested half-open ranges whenever a key changes.
 * Lookups such as leaves(country, adminL1, adminL2) find sections by name and slice the leaf list
 * with their range, so slices are only correct when leaves arrive already grouped by those three
 * keys.
 */
package ai.garvevel.navigation.core.offline.region

/**
 * Immutable snapshot of the region catalog for one query scope.
 *
 * Leaves are expected to be grouped contiguously by `country, adminL1, adminL2`; section
 * boundaries are half-open `[start, end)` ranges into [leaves], with group stats computed over
 * that contiguous layout.
 */
@OptIn(InternalApi::class)
public data class OfflineRegionCatalog(
    val listSyncStatus: String,
    val listSyncedAtMs: Long,
    val listTotal: Long,
    val regionsCachedCount: Long,
    val leafCount: Int,
    val queryScope: OfflineRegionQueryScope,
    val leaves: List<OfflineRegionLeaf>,
    val sections: OfflineRegionSectionIndex,
) {
    /**
     * True only when a total is known and fewer regions are cached than listed: total 10 with 7
     * cached gives true, and a total of 0 always gives false.
     */
    public val isStale: Boolean
        get() = listTotal > 0L && regionsCachedCount < listTotal

    public fun allLeaves(): List<OfflineRegionLeaf> = leaves

    public fun countrySection(name: String): CountrySection? =
        sections.countries.firstOrNull { it.country == name }

    /**
     * Returns an empty list as soon as any of the three names has no section; the first section
     * with a matching name wins, so a key split over two separate runs yields only its first run.
     */
    public fun leaves(country: String, adminL1: String, adminL2: String): List<OfflineRegionLeaf> {
        val cs = countrySection(country) ?: return emptyList()
        val l1 = cs.adminL1Sections.firstOrNull { it.adminL1 == adminL1 } ?: return emptyList()
        val l2 = l1.adminL2Sections.firstOrNull { it.adminL2 == adminL2 } ?: return emptyList()
        // java.util.List.subList returns a view over leaves backed by the same list rather than a
        // copy.
        return leaves.subList(l2.startIndex, l2.endIndex)
    }

    public companion object {
        @JvmStatic
        public fun buildFromNative(
            listSyncStatus: String,
            listSyncedAtMs: Long,
            listTotal: Long,
            regionsCachedCount: Long,
            leaves: Array<OfflineRegionLeaf>,
            filterCountries: Array<String>?,
        ): OfflineRegionCatalog {
            // A null filter and an empty filter both give the Full scope; for example,
            // arrayOf("IN") gives Countries(["IN"]).
            val scope = if (filterCountries != null && filterCountries.isNotEmpty()) {
                OfflineRegionQueryScope.Countries(filterCountries.toList())
            } else {
                OfflineRegionQueryScope.Full
            }
            return build(RegionCatalogMeta(listSyncStatus, listSyncedAtMs, listTotal, regionsCachedCount), leaves.toList(), scope)
        }

        public fun build(
            meta: RegionCatalogMeta,
            leaves: List<OfflineRegionLeaf>,
            queryScope: OfflineRegionQueryScope,
        ): OfflineRegionCatalog {
            // Blank country names become "Unknown" before indexing, so all such leaves fall into
            // one group when they are adjacent; leaves that need no rename are reused rather than
            // copied.
            val normalized = leaves.map { leaf ->
                val country = leaf.country.ifBlank { "Unknown" }
                if (country == leaf.country) leaf else leaf.copy(country = country)
            }
            return OfflineRegionCatalog(
                listSyncStatus = meta.listSyncStatus,
                listSyncedAtMs = meta.listSyncedAtMs,
                listTotal = meta.listTotal,
                regionsCachedCount = meta.regionsCachedCount,
                leafCount = normalized.size,
                queryScope = queryScope,
                leaves = normalized,
                sections = buildSectionIndex(normalized),
            )
        }

        /**
         * Each leaf from index 1 on is compared with the current keys, and the highest level that
         * differs closes itself and every level below it at that index. For example, the keys
         * A/x/p, A/x/q, B/y/r give adminL2 sections [0,1), [1,2) and [2,3), adminL1 sections x
         * [0,2) and y [2,3), and countries A [0,2) and B [2,3).
         */
        internal fun buildSectionIndex(leaves: List<OfflineRegionLeaf>): OfflineRegionSectionIndex {
            // Empty input returns an index with no countries here, because the seeding below reads
            // leaves[0].
            if (leaves.isEmpty()) return OfflineRegionSectionIndex(emptyList())

            val countries = ArrayList<CountrySection>()
            val l1Buffer = ArrayList<AdminL1Section>()
            val l2Buffer = ArrayList<AdminL2Section>()

            var countryStart = 0
            var currentCountry = leaves[0].country
            var l1Start = 0
            var currentL1 = leaves[0].adminL1
            var l2Start = 0
            var currentL2 = leaves[0].adminL2

            // The start < end guard skips empty ranges, so closing twice at the same index adds
            // nothing.
            fun closeL2(end: Int) {
                if (l2Start < end) {
                    l2Buffer.add(AdminL2Section(currentL2, computeGroupStats(leaves, l2Start, end), l2Start, end))
                }
            }

            // The open adminL2 is closed first so it is in l2Buffer when the buffer is copied with
            // toList. The buffer is then cleared so the next adminL1 starts with no children.
            fun closeL1(end: Int) {
                if (l1Start < end) {
                    closeL2(end)
                    l1Buffer.add(
                        AdminL1Section(
                            currentL1,
                            computeGroupStats(leaves, l1Start, end),
                            l1Start,
                            end,
                            l2Buffer.toList(),
                        ),
                    )
                    l2Buffer.clear()
                }
            }

            // Closes the open adminL1 first so its section is in l1Buffer before the copy, then
            // clears the buffer for the next country.
            fun closeCountry(end: Int) {
                if (countryStart < end) {
                    closeL1(end)
                    countries.add(
                        CountrySection(
                            currentCountry,
                            computeGroupStats(leaves, countryStart, end),
                            countryStart,
                            end,
                            l1Buffer.toList(),
                        ),
                    )
                    l1Buffer.clear()
                }
            }

            // The loop starts at 1 because leaf 0 already seeded every current key. The country is
            // checked before adminL1 and adminL2, so a reused adminL1 name under a new country
            // still starts new groups.
            for (i in 1 until leaves.size) {
                val leaf = leaves[i]
                when {
                    // All three starts reset to i, because a new country opens fresh adminL1 and
                    // adminL2 groups even when their names match the previous leaf.
                    leaf.country != currentCountry -> {
                        closeCountry(i)
                        countryStart = i
                        currentCountry = leaf.country
                        l1Start = i
                        currentL1 = leaf.adminL1
                        l2Start = i
                        currentL2 = leaf.adminL2
                    }
                    leaf.adminL1 != currentL1 -> {
                        closeL1(i)
                        l1Start = i
                        currentL1 = leaf.adminL1
                        l2Start = i
                        currentL2 = leaf.adminL2
                    }
                    leaf.adminL2 != currentL2 -> {
                        closeL2(i)
                        l2Start = i
                        currentL2 = leaf.adminL2
                    }
                }
            }
            // Closes the trailing country, adminL1 and adminL2 groups, which no key change inside
            // the loop closes.
            closeCountry(leaves.size)

            return OfflineRegionSectionIndex(countries)
        }

        /**
         * Sums size and tile counts over [start, end) in Long. The downloaded and partial tallies
         * are counted separately from the leaf's status and tile counts, so leafCount is end minus
         * start and need not equal their sum.
         */
        private fun computeGroupStats(
            leaves: List<OfflineRegionLeaf>,
            start: Int,
            end: Int,
        ): OfflineRegionGroupStats {
            var totalSize = 0L
            var tilesTotal = 0L
            var tilesDone = 0L
            var downloaded = 0
            var partial = 0
            for (i in start until end) {
                val leaf = leaves[i]
                totalSize += leaf.totalSizeBytes
                tilesTotal += leaf.tilesTotal
                tilesDone += leaf.tilesDone
                if (leaf.downloadStatus.isDownloaded(leaf.tilesTotal, leaf.tilesDone)) downloaded++
                if (leaf.downloadStatus.isPartial(leaf.tilesTotal, leaf.tilesDone)) partial++
            }
            return OfflineRegionGroupStats(
                leafCount = end - start,
                totalSizeBytes = totalSize,
                tilesTotal = tilesTotal,
                tilesDone = tilesDone,
                downloadedCount = downloaded,
                partialCount = partial,
            )
        }
    }
}
