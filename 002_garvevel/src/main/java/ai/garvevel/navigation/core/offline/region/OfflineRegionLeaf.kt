/*
 * Describes one offline region: its admin names, size, tile progress and catalog flags, plus
 * values derived for display. The secondary constructor takes flat primitives and a status string.
 * It parses the status through RegionDownloadStatus.fromRaw and builds the optional bounding
 * boxes. Download-state properties pass the current tile counts to the status each time they are
 * read. dataVersionLabel multiplies seconds by 1000 for Date and formats the result in the JVM
 * default time zone, so 86400 gives 1970-01-02 under UTC.
 */
package ai.garvevel.navigation.core.offline.region

import ai.garvevel.navigation.internal.core.ByteSizeFormatter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Leaf region row.
 *
 * [boundaryBbox] / [catalogBbox] are null when the secondary constructor gets `false` for
 * `hasBoundaryBbox` / `hasCatalogBbox`; if a box crosses the antimeridian, see [OfflineRegionGeoBBox].
 */
data class OfflineRegionLeaf(
    val regionId: Long,
    val country: String,
    val adminL1: String,
    val adminL2: String,
    val adminL3: String,
    val version: String,
    val timestampSec: Long,
    val totalSizeBytes: Long,
    val downloadStatus: RegionDownloadStatus,
    val tilesTotal: Long,
    val tilesDone: Long,
    val detailSyncStatus: String,
    val catalogRemoved: Boolean = false,
    val catalogUpdateAvailable: Boolean = false,
    val boundaryBbox: OfflineRegionGeoBBox? = null,
    val catalogBbox: OfflineRegionGeoBBox? = null
) {
    /**
     * Flat form for callers that pass each box as four doubles plus a presence flag. Coordinates
     * are used only when their flag is true. The NaN defaults reach a box only if a flag is true
     * while its coordinates are omitted.
     */
    constructor(
        regionId: Long,
        country: String,
        adminL1: String,
        adminL2: String,
        adminL3: String,
        version: String,
        timestampSec: Long,
        totalSizeBytes: Long,
        downloadStatus: String,
        tilesTotal: Long,
        tilesDone: Long,
        detailSyncStatus: String,
        catalogRemoved: Boolean = false,
        catalogUpdateAvailable: Boolean = false,
        hasBoundaryBbox: Boolean = false,
        bboxMinLon: Double = Double.NaN,
        bboxMinLat: Double = Double.NaN,
        bboxMaxLon: Double = Double.NaN,
        bboxMaxLat: Double = Double.NaN,
        hasCatalogBbox: Boolean = false,
        catalogBboxMinLon: Double = Double.NaN,
        catalogBboxMinLat: Double = Double.NaN,
        catalogBboxMaxLon: Double = Double.NaN,
        catalogBboxMaxLat: Double = Double.NaN
    ) : this(
        regionId = regionId,
        country = country,
        adminL1 = adminL1,
        adminL2 = adminL2,
        adminL3 = adminL3,
        version = version,
        timestampSec = timestampSec,
        totalSizeBytes = totalSizeBytes,
        downloadStatus = RegionDownloadStatus.fromRaw(downloadStatus),
        tilesTotal = tilesTotal,
        tilesDone = tilesDone,
        detailSyncStatus = detailSyncStatus,
        catalogRemoved = catalogRemoved,
        catalogUpdateAvailable = catalogUpdateAvailable,
        boundaryBbox = if (hasBoundaryBbox) {
            // Coordinates go in min-lon, min-lat, max-lon, max-lat order without checks. A box
            // whose maxLon is below minLon is therefore kept as an antimeridian crossing.
            OfflineRegionGeoBBox(bboxMinLon, bboxMinLat, bboxMaxLon, bboxMaxLat)
        } else {
            null
        },
        catalogBbox = if (hasCatalogBbox) {
            // The catalog box is built independently of the boundary box, so either, both or
            // neither may be present.
            OfflineRegionGeoBBox(
                catalogBboxMinLon, catalogBboxMinLat, catalogBboxMaxLon, catalogBboxMaxLat
            )
        } else {
            null
        }
    )
    /** Leaf name: L3 preferred, else L2, else id string. */
    val displayName: String
        get() = adminL3.ifBlank { adminL2.ifBlank { regionId.toString() } }
    /** Total size with unit. */
    val sizeWithUnit: String get() = ByteSizeFormatter.formatBytes(totalSizeBytes)

    /**
     * Computed on every read from the status's isDownloaded with both tile counts, so it follows
     * later changes only through a new copy of this row.
     */
    val isDownloaded: Boolean
        get() = downloadStatus.isDownloaded(tilesTotal, tilesDone)

    /**
     * Same delegation as isDownloaded but through isPartial. Both properties read the stored
     * tilesTotal and tilesDone each time.
     */
    val isPartial: Boolean
        get() = downloadStatus.isPartial(tilesTotal, tilesDone)

    /** Same as [catalogUpdateAvailable]. */
    val updateAvailable: Boolean
        get() = catalogUpdateAvailable

    /** Data version for display: timestampSec formatted as yyyy-MM-dd. Empty when timestampSec <= 0. */
    val dataVersionLabel: String
        get() = if (timestampSec <= 0L) "" else SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(Date(timestampSec * 1000L))
}
