// Stand-in for the map SDK's regional offline data types (outside SDK, not available here): the
// catalog rows, installed regions, download progress and the enums the navigation code reads.
package ai.garvevel.maps.regionaloffline.release.client

/** Where the offline map data comes from. */
enum class OfflineDataSource {
    TOMTOM
}

/** The maps server the regional offline client is set up with. */
data class RegionalOfflineConfig(
    val mapsBaseUrl: String,
    val dataSource: OfflineDataSource
)

/** One region of the server's catalog. */
data class OfflineCatalogItem(
    val regionId: Long,
    val name: String,
    val adminL0: String,
    val adminL1: String,
    val adminL3: String,
    val version: String?,
    val totalSize: Long,
    val tileCount: Int,
    val timestamp: Long?
)

/** A region on the device; allTarsOk once every package of it is in place. */
data class OfflineInstalledRegion(
    val regionId: Int,
    val allTarsOk: Boolean,
    val totalBytes: Long
)

/** The stages of a region download. */
enum class OfflineDownloadState {
    QUEUED,
    PREPARING_GLYPHS,
    PREPARING_OFFLINE_DISPLAY,
    DOWNLOADING_PACKAGE,
    PAUSED_USER,
    PAUSED_NETWORK,
    FAILED_STORAGE,
    FAILED,
    COMPLETED,
    CANCELLED
}

/** The progress of one region download. */
data class OfflineDownloadProgress(
    val regionId: Int,
    val state: OfflineDownloadState,
    val percent: Int,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val currentPackageName: String?,
    val errorMessage: String?
)

/** What controlDownload does with a region's download. */
enum class DownloadAction {
    PAUSE,
    RESUME,
    CANCEL,
    DELETE
}

/** Whether the offline map can be shown from what is on the device. */
data class OfflinePreviewResourceStatus(
    val canBindOfflineMap: Boolean
)
