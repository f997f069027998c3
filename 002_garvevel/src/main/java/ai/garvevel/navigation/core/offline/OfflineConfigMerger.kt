/*
 * Fills an offline routing config JSON with local storage defaults and creates the folders it
 * names. Input that cannot be parsed is replaced by an empty object. The result always has
 * offline.data_root, mjolnir.tile_sqlite_path and loki.use_connectivity set, and the folders exist
 * before the string is returned.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.internal.core.OfflineDataLoader

import android.content.Context

import java.io.File

import org.json.JSONObject

object OfflineConfigMerger {

    private fun ensureOfflineDirectories(dataRoot: String) {
        File(dataRoot).mkdirs()
        File(dataRoot, "tile_cache").mkdirs()
    }

    /** The configured data root, trimmed; a missing or blank one is filesDir/offline. */
    fun resolveDataRoot(context: Context, dataRoot: String?): String =
        dataRoot?.trim()?.takeIf { it.isNotEmpty() } ?: File(context.filesDir, "offline").absolutePath

    /**
     * Deploys the bundled guidance assets under the data root and returns their directory, the
     * resources directory native envelope processing reads.
     */
    fun ensureBambooResources(context: Context, dataRoot: String): String {
        OfflineDataLoader.ensureDataFiles(context, dataRoot)
        return File(dataRoot, "bamboo_resources").absolutePath
    }

    fun mergeDefaultOfflineConfig(context: Context, config: String): String {
        val root = try { JSONObject(config) } catch (e: Exception) { JSONObject() }
        val offlineObj = root.optJSONObject("offline") ?: JSONObject().also { root.put("offline", it) }
        // A missing or blank data_root becomes an "offline" folder under the app's private files
        // directory.
        val dataRoot = offlineObj.optString("data_root", "").trim().ifEmpty {
            File(context.filesDir, "offline").absolutePath
        }
        offlineObj.put("data_root", dataRoot)

        val mjolnir = root.optJSONObject("mjolnir") ?: JSONObject().also { root.put("mjolnir", it) }
        // This path is always overwritten so the tile database sits in the tile_cache folder
        // created below.
        mjolnir.put("tile_sqlite_path", File(dataRoot, "tile_cache/tiles.db").absolutePath)

        val loki = root.optJSONObject("loki") ?: JSONObject().also { root.put("loki", it) }
        if (!loki.has("use_connectivity")) {
            loki.put("use_connectivity", false)
        }

        ensureOfflineDirectories(dataRoot)
        return root.toString()
    }
}
