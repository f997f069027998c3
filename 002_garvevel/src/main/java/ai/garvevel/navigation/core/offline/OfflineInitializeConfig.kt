/*
 * Holds offline routing settings as nested data classes and turns them into the JSON configuration
 * string for the offline engine. toJson starts from a base JSON template passed through
 * OfflineConfigDefaults.applyServiceDefaults, then writes this object's values into its offline,
 * mjolnir, loki and service_limits sections. Negative integers fall back to their defaults, and a
 * cache size below the minimum is rejected. The result is reparsed, data_root, tile_sqlite_path
 * and use_connectivity are filled in, and the data-root directories are created before the string
 * is returned; template keys not written here keep their values.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.internal.core.OfflineConfigDefaults
import ai.garvevel.navigation.internal.core.OfflineDataLoader
import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * 离线地图初始化配置
 */
data class OfflineInitializeConfig(
    val offline: Offline = Offline(),
    val mjolnir: Mjolnir = Mjolnir(),
    val loki: Loki = Loki(),
    val serviceLimits: ServiceLimits = ServiceLimits()
) {
    companion object {
        /**
         * Applied to every loki and service-limit integer in toJson; zero passes through and only
         * negatives fall back, so radius -1 becomes 200 while radius 0 stays 0.
         */
        fun nonNegativeOrDefault(value: Int, default: Int): Int {
            return if (value >= 0) value else default
        }
    }

    data class Offline(
        val dataRoot: String? = null,
        val regionsApiBase: String? = null,
        val tilesApiBase: String? = null,
        val navigationCountryCode: String? = null,
        val regions: Regions = Regions()
    ) {
        data class Regions(
            val listSyncTtlSec: Int = 86400,
            val detailRequiredBeforePrefetch: Boolean = true,
            val gcTilesWhenRegionRemoved: Boolean = true,
            val catalogGzip: Boolean = true,
            val maxConcurrentDownloads: Int = 3
        )
    }

    /**
     * tileSourceMode, tileSqliteEnable and tileConsistencyStrict are copied into the mjolnir
     * section as given, with no validation.
     */
    data class Mjolnir(
        val tileSourceMode: String = "sqlite",
        val tileSqliteEnable: Boolean = true,
        val tileConsistencyStrict: Boolean = false,
        val maxCacheSizeBytes: Long? = null
    ) {
        companion object {
            /**
             * 256 MiB, written as max_cache_size when maxCacheSizeBytes is null.
             */
            const val DEFAULT_MAX_CACHE_SIZE_BYTES = 256L * 1024L * 1024L
            /**
             * toJson throws InvalidConfig for a cache size below this 64 MiB floor, so 32 MiB
             * fails while exactly 64 MiB passes.
             */
            const val MIN_MAX_CACHE_SIZE_BYTES = 64L * 1024L * 1024L
        }
    }

    /**
     * These defaults are also the fallbacks toJson uses when a field is negative; the final values
     * go into loki.service_defaults.
     */
    data class Loki(
        val useConnectivity: Boolean = false,
        val radius: Int = DEFAULT_RADIUS,
        val minimumReachability: Int = DEFAULT_MINIMUM_REACHABILITY,
        val searchCutoff: Int = DEFAULT_SEARCH_CUTOFF,
        val nodeSnapTolerance: Int = DEFAULT_NODE_SNAP_TOLERANCE,
        val streetSideTolerance: Int = DEFAULT_STREET_SIDE_TOLERANCE,
        val streetSideMaxDistance: Int = DEFAULT_STREET_SIDE_MAX_DISTANCE,
        val headingTolerance: Int = DEFAULT_HEADING_TOLERANCE
    ) {
        companion object {
            const val DEFAULT_RADIUS = 200
            const val DEFAULT_MINIMUM_REACHABILITY = 1
            const val DEFAULT_SEARCH_CUTOFF = 800
            const val DEFAULT_NODE_SNAP_TOLERANCE = 5
            const val DEFAULT_STREET_SIDE_TOLERANCE = 5
            const val DEFAULT_STREET_SIDE_MAX_DISTANCE = 1000
            const val DEFAULT_HEADING_TOLERANCE = 60
        }
    }

    /**
     * toJson raises each limit to at least the matching loki value, so the written limits never
     * fall below the service defaults.
     */
    data class ServiceLimits(
        val maxRadius: Int = DEFAULT_MAX_RADIUS,
        val maxReachability: Int = DEFAULT_MAX_REACHABILITY
    ) {
        companion object {
            const val DEFAULT_MAX_RADIUS = 200
            const val DEFAULT_MAX_REACHABILITY = 100
        }
    }

    /**
     * Side effects: creates directories under the data root, and throws InvalidConfig when the
     * cache size is too small. Values set here override those in the defaulted template.
     */
    internal fun toJson(context: Context, baseConfigJson: String): String {
        // 以传入的基础配置为模板，覆盖其中的具体值（如 data_root、tiles_api_base 等）
        val resolvedDataRoot = offline.dataRoot?.trim()?.takeIf { it.isNotEmpty() }
            ?: File(context.filesDir, "offline").absolutePath

        val defaultedBaseConfigJson = OfflineConfigDefaults.applyServiceDefaults(baseConfigJson)
        // A template that is not valid JSON is silently replaced by an empty object, so the output
        // then holds only the values written by this method.
        val configObj = runCatching { JSONObject(defaultedBaseConfigJson) }.getOrDefault(JSONObject())

        // Each section is reused when present and otherwise created and attached, which keeps
        // template keys that this method never writes.
        val offlineObj = configObj.optJSONObject("offline") ?: JSONObject().also {
            configObj.put("offline", it)
        }

        offlineObj.put("data_root", resolvedDataRoot)
        // A null or blank base leaves the template's regions_api_base untouched rather than
        // clearing it.
        offline.regionsApiBase?.let { base ->
            if (base.isNotBlank()) {
                offlineObj.put("regions_api_base", base)
            }
        }
        offline.tilesApiBase?.let { base ->
            if (base.isNotBlank()) {
                offlineObj.put("tiles_api_base", base)
            }
        }

        val regionsObj = offlineObj.optJSONObject("regions") ?: JSONObject().also {
            offlineObj.put("regions", it)
        }
        // All four region flags are always written, overriding the template;
        // maxConcurrentDownloads is not among them.
        regionsObj.put("list_sync_ttl_sec", offline.regions.listSyncTtlSec)
        regionsObj.put("detail_required_before_prefetch", offline.regions.detailRequiredBeforePrefetch)
        regionsObj.put("gc_tiles_when_region_removed", offline.regions.gcTilesWhenRegionRemoved)
        regionsObj.put("catalog_gzip", offline.regions.catalogGzip)

        val mjolnirObj = configObj.optJSONObject("mjolnir") ?: JSONObject().also {
            configObj.put("mjolnir", it)
        }
        mjolnirObj.put("tile_source_mode", mjolnir.tileSourceMode)
        mjolnirObj.put("tile_sqlite_enable", mjolnir.tileSqliteEnable)
        mjolnirObj.put("tile_consistency_strict", mjolnir.tileConsistencyStrict)
        val maxCacheSizeBytes = mjolnir.maxCacheSizeBytes ?: Mjolnir.DEFAULT_MAX_CACHE_SIZE_BYTES
        // This check runs after the offline section has already been changed, but throwing here
        // stops the method before any directory is created.
        if (maxCacheSizeBytes < Mjolnir.MIN_MAX_CACHE_SIZE_BYTES) {
            throw NavigationException.InvalidConfig(
                "mjolnir.max_cache_size must be at least ${Mjolnir.MIN_MAX_CACHE_SIZE_BYTES} bytes; " +
                    "actual=$maxCacheSizeBytes",
                null
            )
        }
        mjolnirObj.put("max_cache_size", maxCacheSizeBytes)

        // The fields are resolved before lokiObj is fetched, because service_limits below needs
        // radius and minimumReachability too.
        val radius = nonNegativeOrDefault(loki.radius, Loki.DEFAULT_RADIUS)
        val minimumReachability = nonNegativeOrDefault(
            loki.minimumReachability,
            Loki.DEFAULT_MINIMUM_REACHABILITY
        )
        val searchCutoff = nonNegativeOrDefault(loki.searchCutoff, Loki.DEFAULT_SEARCH_CUTOFF)
        val nodeSnapTolerance = nonNegativeOrDefault(
            loki.nodeSnapTolerance,
            Loki.DEFAULT_NODE_SNAP_TOLERANCE
        )
        val streetSideTolerance = nonNegativeOrDefault(
            loki.streetSideTolerance,
            Loki.DEFAULT_STREET_SIDE_TOLERANCE
        )
        val streetSideMaxDistance = nonNegativeOrDefault(
            loki.streetSideMaxDistance,
            Loki.DEFAULT_STREET_SIDE_MAX_DISTANCE
        )
        val headingTolerance = nonNegativeOrDefault(
            loki.headingTolerance,
            Loki.DEFAULT_HEADING_TOLERANCE
        )

        val serviceMaxRadius = nonNegativeOrDefault(
            serviceLimits.maxRadius,
            ServiceLimits.DEFAULT_MAX_RADIUS
        )
        val serviceMaxReachability = nonNegativeOrDefault(
            serviceLimits.maxReachability,
            ServiceLimits.DEFAULT_MAX_REACHABILITY
        )

        val lokiObj = configObj.optJSONObject("loki") ?: JSONObject().also {
            configObj.put("loki", it)
        }
        lokiObj.put("use_connectivity", loki.useConnectivity)
        val serviceDefaultsObj = lokiObj.optJSONObject("service_defaults") ?: JSONObject().also {
            lokiObj.put("service_defaults", it)
        }
        serviceDefaultsObj.put("radius", radius)
        serviceDefaultsObj.put("minimum_reachability", minimumReachability)
        serviceDefaultsObj.put("search_cutoff", searchCutoff)
        serviceDefaultsObj.put("node_snap_tolerance", nodeSnapTolerance)
        serviceDefaultsObj.put("street_side_tolerance", streetSideTolerance)
        serviceDefaultsObj.put("street_side_max_distance", streetSideMaxDistance)
        serviceDefaultsObj.put("heading_tolerance", headingTolerance)

        val serviceLimitsObj = configObj.optJSONObject("service_limits") ?: JSONObject().also {
            configObj.put("service_limits", it)
        }
        // With a maxRadius of 100 and a loki radius of 300, this writes 300, keeping the default
        // radius inside the limit.
        serviceLimitsObj.put("max_radius", maxOf(serviceMaxRadius, radius))
        serviceLimitsObj.put("max_reachability", maxOf(serviceMaxReachability, minimumReachability))

        // 在保留其余参数的前提下，补充 data_root、tile_sqlite_path 及 use_connectivity 字段
        val requiredAssets = OfflineDataLoader.requiredAssets

        val config = try {
            // Reparsing the serialized text gives an independent copy. If the copy fails, the
            // method continues from an empty object and loses every value written above.
            JSONObject(configObj.toString())
        } catch (e: Exception) {
            JSONObject()
        }
        val offlineObj2 = config.optJSONObject("offline") ?: JSONObject().also {
            config.put("offline", it)
        }

        // 如果 data_root 未设置或为空，则使用默认的离线内部目录
        val dataRoot = offlineObj2.optString("data_root", "").trim().ifEmpty {
            // data_root was already set from resolvedDataRoot, so this fallback only takes effect
            // when the copy above came back empty.
            File(context.filesDir, "offline").absolutePath
        }
        offlineObj2.put("data_root", dataRoot)

        val mjolnirObj2 = config.optJSONObject("mjolnir") ?: JSONObject().also {
            config.put("mjolnir", it)
        }

        // tile_sqlite_path 始终指向 data_root 下的 tile_cache/tiles.db
        val tileCachePath = File(dataRoot, "tile_cache/tiles.db").absolutePath
        // Overwrites any tile_sqlite_path from the template, so a different data_root always moves
        // the database with it; for a root of /x the path is /x/tile_cache/tiles.db.
        mjolnirObj2.put("tile_sqlite_path", tileCachePath)

        val lokiObj2 = config.optJSONObject("loki") ?: JSONObject().also {
            config.put("loki", it)
        }

        // 如果 use_connectivity 未设置，则默认为 false
        if (!lokiObj2.has("use_connectivity")) {
            // loki.useConnectivity was already written earlier, so this branch only fills the key
            // in when the copy came back empty.
            lokiObj2.put("use_connectivity", false)
        }

        // 确保目录存在
        val dataRootDir = File(dataRoot)
        // mkdirs also creates missing parents and returns false without failing when the directory
        // already exists, so repeated calls with the same root succeed. Its result is not checked.
        dataRootDir.mkdirs()
        val tileCacheDir = File(dataRoot, "tile_cache")
        tileCacheDir.mkdirs()
        val assetsDir = File(dataRoot, "bamboo_resources")
        assetsDir.mkdirs()

        // The string includes every template key, not only the ones set by this method.
        return config.toString()
    }
}
