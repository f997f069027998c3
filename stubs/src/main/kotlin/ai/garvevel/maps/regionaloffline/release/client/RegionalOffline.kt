// Stand-in for the map SDK's regional offline client (outside SDK, not available here). It keeps
// the installed regions and downloads in its own memory. The catalog comes from the maps server:
//
//     GET {mapsBaseUrl}/regions  ->  200, a JSON array of
//     {"regionId": 1, "name": "...", "adminL0": "...", "adminL1": "...", "adminL3": "...",
//      "version": "...", "totalSize": 123, "tileCount": 4, "timestamp": 1700000000,
//      "bbox": [west, south, east, north]}
//
// (version, timestamp and bbox may be left out; bbox lets focusPreviewRegion move the camera).
// A download fetches nothing: a coroutine walks the region through QUEUED, the two PREPARING
// stages and DOWNLOADING_PACKAGE (0..100 %) to COMPLETED on downloadProgress, then lists it as
// installed with the catalog's totalSize.
package ai.garvevel.maps.regionaloffline.release.client

import ai.garvevel.maps.camera.CameraUpdateFactory
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.geometry.LatLng
import ai.garvevel.maps.geometry.LatLngBounds

import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.lifecycle.LifecycleOwner

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object RegionalOffline {
    private const val STEP_DELAY_MS = 20L
    private const val PERCENT_STEP = 10
    private const val TIMEOUT_MS = 15_000

    private val lock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private var mapsBaseUrl: String? = null
    private var pageOwner: WeakReference<LifecycleOwner>? = null
    private val catalog = HashMap<Long, OfflineCatalogItem>()
    private val boundingBoxes = HashMap<Long, DoubleArray>()
    private val installed = LinkedHashMap<Int, OfflineInstalledRegion>()
    private val jobs = HashMap<Int, Job>()

    private val progress = MutableStateFlow<Map<Int, OfflineDownloadProgress>>(emptyMap())

    /** The live download of each region; a region without a download has no key. */
    val downloadProgress: StateFlow<Map<Int, OfflineDownloadProgress>> = progress.asStateFlow()

    /**
     * Sets the client up for the maps server. True when it is set up for this server, also
     * again; false when another server is already active or the URL is blank.
     */
    fun initialize(application: Application, mapsBaseUrl: String): Boolean {
        val url = mapsBaseUrl.trim().trimEnd('/')
        if (url.isEmpty()) return false
        synchronized(lock) {
            val active = this.mapsBaseUrl
            if (active != null) return active == url
            this.mapsBaseUrl = url
            return true
        }
    }

    fun listInstalledRegions(): List<OfflineInstalledRegion> = synchronized(lock) {
        installed.values.toList()
    }

    /** Remembers the page that shows the downloads until endDownloadPage. */
    fun beginDownloadPage(owner: LifecycleOwner, savedInstanceState: Bundle?) {
        synchronized(lock) { pageOwner = WeakReference(owner) }
    }

    fun endDownloadPage(owner: LifecycleOwner) {
        synchronized(lock) {
            if (pageOwner?.get() === owner) pageOwner = null
        }
    }

    /** The offline map can be shown once a region is fully installed. */
    fun offlinePreviewResourceStatus(): OfflinePreviewResourceStatus = synchronized(lock) {
        OfflinePreviewResourceStatus(canBindOfflineMap = installed.values.any { it.allTarsOk })
    }

    /** The stand-in map draws nothing, so there is no render engine to refresh. */
    fun refreshEngineOnMapResume(context: Context) {
    }

    /**
     * Moves the map's camera onto an installed region whose catalog row has a bbox; false when
     * the region is not installed or its extent is unknown.
     */
    fun focusPreviewRegion(map: GarvevelMap, regionId: Int): Boolean {
        val box = synchronized(lock) {
            if (installed[regionId]?.allTarsOk != true) return false
            boundingBoxes[regionId.toLong()]
        } ?: return false
        val bounds = LatLngBounds.Builder()
            .includes(listOf(LatLng(box[1], box[0]), LatLng(box[3], box[2])))
            .build()
        map.moveCamera(CameraUpdateFactory.newCameraPosition(map.getCameraForLatLngBounds(bounds, map.padding)))
        return true
    }

    /**
     * Starts downloading the region from the beginning; with clearBeforeEnqueue the region is
     * first removed from the device. Fails when the client is not initialized.
     */
    suspend fun download(regionId: Int, clearBeforeEnqueue: Boolean = false): Result<Unit> {
        synchronized(lock) {
            if (mapsBaseUrl == null) {
                return Result.failure(IllegalStateException("RegionalOffline is not initialized"))
            }
            if (clearBeforeEnqueue) {
                installed.remove(regionId)
            }
            startDownload(regionId, fromPercent = 0, prepare = true)
        }
        return Result.success(Unit)
    }

    /** Pauses, resumes, cancels or deletes the region's download. */
    fun controlDownload(regionId: Int, action: DownloadAction) {
        synchronized(lock) {
            val current = progress.value[regionId]
            when (action) {
                DownloadAction.PAUSE -> if (current != null && current.state.isActive()) {
                    stopJob(regionId)
                    setProgress(current.copy(state = OfflineDownloadState.PAUSED_USER))
                }

                DownloadAction.RESUME -> if (current != null && current.state.isResumable()) {
                    startDownload(regionId, fromPercent = current.percent, prepare = false)
                }

                DownloadAction.CANCEL -> if (current != null && current.state != OfflineDownloadState.COMPLETED) {
                    stopJob(regionId)
                    setProgress(current.copy(state = OfflineDownloadState.CANCELLED, currentPackageName = null))
                }

                DownloadAction.DELETE -> {
                    stopJob(regionId)
                    progress.value = progress.value - regionId
                    installed.remove(regionId)
                }
            }
        }
    }

    /** Fetches the catalog from {mapsBaseUrl}/regions; a failure when the server can't be read. */
    suspend fun fetchRegionList(): Result<List<OfflineCatalogItem>> {
        val base = synchronized(lock) { mapsBaseUrl }
            ?: return Result.failure(IllegalStateException("RegionalOffline is not initialized"))
        val result = withContext(Dispatchers.IO) {
            runCatching { parseCatalog(httpGet("$base/regions")) }
        }
        result.onSuccess { rows ->
            synchronized(lock) {
                catalog.clear()
                rows.forEach { (item, box) ->
                    catalog[item.regionId] = item
                    if (box != null) boundingBoxes[item.regionId] = box
                }
            }
        }
        return result.map { rows -> rows.map { it.first } }
    }

    // --- downloads (called with lock held)

    private fun startDownload(regionId: Int, fromPercent: Int, prepare: Boolean) {
        stopJob(regionId)
        val totalBytes = catalog[regionId.toLong()]?.totalSize ?: 0L
        val job = scope.launch(start = CoroutineStart.LAZY) {
            runDownload(regionId, fromPercent, prepare, totalBytes)
        }
        jobs[regionId] = job
        setProgress(progressOf(regionId, OfflineDownloadState.QUEUED, fromPercent, totalBytes))
        job.start()
    }

    private suspend fun runDownload(regionId: Int, fromPercent: Int, prepare: Boolean, totalBytes: Long) {
        val self = kotlin.coroutines.coroutineContext[Job]
        if (prepare) {
            delay(STEP_DELAY_MS)
            if (!publish(self, progressOf(regionId, OfflineDownloadState.PREPARING_GLYPHS, 0, totalBytes))) return
            delay(STEP_DELAY_MS)
            if (!publish(self, progressOf(regionId, OfflineDownloadState.PREPARING_OFFLINE_DISPLAY, 0, totalBytes))) return
        }
        var percent = fromPercent
        while (true) {
            delay(STEP_DELAY_MS)
            if (!publish(self, progressOf(regionId, OfflineDownloadState.DOWNLOADING_PACKAGE, percent, totalBytes))) return
            if (percent >= 100) break
            percent = minOf(100, percent + PERCENT_STEP)
        }
        delay(STEP_DELAY_MS)
        synchronized(lock) {
            if (jobs[regionId] !== self) return
            jobs.remove(regionId)
            setProgress(progressOf(regionId, OfflineDownloadState.COMPLETED, 100, totalBytes))
            installed[regionId] = OfflineInstalledRegion(regionId, allTarsOk = true, totalBytes = totalBytes)
        }
    }

    /** Publishes the progress unless the job has since been paused, cancelled or replaced. */
    private fun publish(job: Job?, value: OfflineDownloadProgress): Boolean = synchronized(lock) {
        if (jobs[value.regionId] !== job) return false
        setProgress(value)
        true
    }

    private fun stopJob(regionId: Int) {
        jobs.remove(regionId)?.cancel()
    }

    private fun setProgress(value: OfflineDownloadProgress) {
        progress.value = progress.value + (value.regionId to value)
    }

    private fun progressOf(regionId: Int, state: OfflineDownloadState, percent: Int, totalBytes: Long) =
        OfflineDownloadProgress(
            regionId = regionId,
            state = state,
            percent = percent,
            downloadedBytes = totalBytes * percent / 100,
            totalBytes = totalBytes,
            currentPackageName = if (state == OfflineDownloadState.DOWNLOADING_PACKAGE) "region-$regionId" else null,
            errorMessage = null
        )

    private fun OfflineDownloadState.isActive() = this == OfflineDownloadState.QUEUED ||
        this == OfflineDownloadState.PREPARING_GLYPHS ||
        this == OfflineDownloadState.PREPARING_OFFLINE_DISPLAY ||
        this == OfflineDownloadState.DOWNLOADING_PACKAGE

    private fun OfflineDownloadState.isResumable() = this == OfflineDownloadState.PAUSED_USER ||
        this == OfflineDownloadState.PAUSED_NETWORK ||
        this == OfflineDownloadState.FAILED_STORAGE ||
        this == OfflineDownloadState.FAILED

    // --- catalog over HTTP

    private fun httpGet(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("GET $url failed: HTTP $code")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun parseCatalog(body: String): List<Pair<OfflineCatalogItem, DoubleArray?>> =
        JsonParser.parseString(body).asJsonArray.map { element ->
            val row = element.asJsonObject
            val item = OfflineCatalogItem(
                regionId = row.get("regionId").asLong,
                name = row.string("name") ?: "",
                adminL0 = row.string("adminL0") ?: "",
                adminL1 = row.string("adminL1") ?: "",
                adminL3 = row.string("adminL3") ?: "",
                version = row.string("version"),
                totalSize = row.value("totalSize")?.asLong ?: 0L,
                tileCount = row.value("tileCount")?.asInt ?: 0,
                timestamp = row.value("timestamp")?.asLong
            )
            val box = row.value("bbox")?.asJsonArray?.map { it.asDouble }
                ?.takeIf { it.size == 4 }?.toDoubleArray()
            item to box
        }

    private fun JsonObject.value(name: String): JsonElement? = get(name)?.takeUnless { it.isJsonNull }

    private fun JsonObject.string(name: String): String? = value(name)?.asString
}
