/*
 * Turns a JSON health report into a HealthStatus value. The companion fromJson reads one JSON
 * object with snake_case keys and copies each key into the matching property, falling back to an
 * empty string, zero or false whenever a key is absent or unusable. The class itself is a plain
 * Kotlin data class, so equality, hashing and copy cover every field, including the sample tile
 * list. There is no shared state and no call order to respect; fromJson is the single entry point
 * and builds a fresh value each time.
 */
package ai.garvevel.navigation.core.offline

import org.json.JSONObject

/**
 * Only the first ten parameters, up to uptimeSeconds, lack defaults and must be passed when built
 * by hand; every later field defaults to the same empty, zero or false value that fromJson uses
 * for a missing key, so both construction paths agree on what "not reported" looks like.
 */
data class HealthStatus(
    val sdkVersion: String,
    val nativeBuildId: String = "",
    val engineVersion: String,
    val state: String,
    val dataRoot: String,
    val datasetVersion: String,
    val schemaVersion: String,
    val supportedSchemaVersion: String,
    val supportedDatasetVersionRange: DatasetVersionRange,
    val requestCount: Long,
    val uptimeSeconds: Long,
    val tileSourceMode: String = "",
    val activeReaderSource: String = "",
    val dataMode: String = "",
    val loadedTileCount: Long = 0,
    val duplicateTileCount: Long = 0,
    val sqliteRowsLoaded: Long = 0,
    val sqliteDbPath: String = "",
    val sqliteTotalBlobBytes: Long = 0,
    val sqliteMinUpdatedAtUnix: Long = 0,
    val sqliteMaxUpdatedAtUnix: Long = 0,
    val sqliteImportedTileEntries: Long = 0,
    val sqliteImportedTilesUpserted: Long = 0,
    val sqliteImportedDuplicateTiles: Long = 0,
    val sqliteImportedSkippedNonTiles: Long = 0,
    val sqliteImportedConsistencyFailures: Long = 0,
    val lastPrefetchCountyKey: String = "",
    val lastPrefetchPlanTileCountBbox: Long = 0,
    val lastPrefetchPlanTileCountFinal: Long = 0,
    val lastPrefetchGeometryFilterApplied: Boolean = false,
    val lastPrefetchGeometryFilteredOutCount: Long = 0,
    val lastPrefetchDownloadSuccessCount: Long = 0,
    val lastPrefetchDownloadFailedCount: Long = 0,
    val lastPrefetchSampledHeaders: Long = 0,
    val lastPrefetchSampledNodes: Long = 0,
    val lastPrefetchSampledEdges: Long = 0,
    val lastPrefetchProbeRoutable: Boolean = false,
    val lastPrefetchProbePointsTested: Long = 0,
    val lastPrefetchProbePointsWithEdges: Long = 0,
    val lastPrefetchProbeRouteSuccessCount: Long = 0,
    val lastPrefetchNote: String = "",
    val tileCachePolicy: String = "",
    val tileCacheCapacityBytes: Long = 0,
    val tileCacheCurrentBytes: Long = 0,
    val tilePayloadCurrentBytes: Long = 0,
    val lastTileCacheOperation: String = "",
    val lastTileCachePeakBytes: Long = 0,
    val lastTilePayloadPeakBytes: Long = 0,
    val lastTileCacheHitCount: Long = 0,
    val lastTileCacheMissCount: Long = 0,
    val lastTileCacheEvictionCount: Long = 0,
    val lastSqliteTileLoadCount: Long = 0,
    val lastSqliteTileLoadBytes: Long = 0,
    val lastOversizedTileRejectionCount: Long = 0,
    val sampleTileIds: List<Long> = emptyList()
) {
    companion object {
        /**
         * Never returns partial data: it either throws or yields a fully populated HealthStatus in
         * which every absent key holds its fallback, so a zero or empty field cannot be told apart
         * from a reported zero or empty value.
         */
        fun fromJson(json: String): HealthStatus {
            // The JSONObject constructor throws JSONException when the text is malformed or its
            // top level is not an object, and fromJson lets that exception reach the caller.
            val root = JSONObject(json)
            // optJSONObject gives null both when the key is missing and when it holds something
            // other than an object; the safe calls below then turn either case into a range whose
            // min and max are both empty strings.
            val range = root.optJSONObject("supported_dataset_version_range")
            // Entries that cannot be read as numbers become -1 and are dropped below.
            val tierA = root.optJSONArray("sample_tile_ids")?.let { array ->
                val values = mutableListOf<Long>()
                // Walks the array by index because org.json arrays expose length and positional
                // getters rather than a Kotlin iterator.
                for (i in 0 until array.length()) {
                    // For example, the array [5, "x", -3, 7] becomes [5, -1, -3, 7] here. The
                    // filter at the end then keeps [5, 7], so a tile id that was genuinely
                    // negative is discarded along with the unreadable entries.
                    values.add(array.optLong(i, -1L))
                }
                // Returns the unfiltered list, fallbacks included. If the key is missing or is not
                // an array, the let block is skipped and orEmpty yields an empty list instead of
                // null.
                values
            }.orEmpty()

            // Each property is read with an opt accessor and an explicit fallback, so no single
            // missing or mistyped key aborts the parse. A long field whose value is not a number
            // becomes 0, and a boolean field that cannot be read as one becomes false. Adding a
            // new field takes three matching edits: a constructor parameter, a default, and a line
            // here that uses the same fallback.
            return HealthStatus(
                sdkVersion = root.optString("sdk_version", ""),
                nativeBuildId = root.optString("native_build_id", ""),
                engineVersion = root.optString("engine_version", ""),
                state = root.optString("state", ""),
                dataRoot = root.optString("data_root", ""),
                datasetVersion = root.optString("dataset_version", ""),
                schemaVersion = root.optString("schema_version", ""),
                supportedSchemaVersion = root.optString("supported_schema_version", ""),
                supportedDatasetVersionRange = DatasetVersionRange(
                    range?.optString("min", "") ?: "",
                    range?.optString("max", "") ?: ""
                ),
                requestCount = root.optLong("request_count", 0),
                uptimeSeconds = root.optLong("uptime_seconds", 0),
                tileSourceMode = root.optString("tile_source_mode", ""),
                activeReaderSource = root.optString("active_reader_source", ""),
                dataMode = root.optString("data_mode", ""),
                loadedTileCount = root.optLong("loaded_tile_count", 0),
                duplicateTileCount = root.optLong("duplicate_tile_count", 0),
                sqliteRowsLoaded = root.optLong("sqlite_rows_loaded", 0),
                sqliteDbPath = root.optString("sqlite_db_path", ""),
                sqliteTotalBlobBytes = root.optLong("sqlite_total_blob_bytes", 0),
                sqliteMinUpdatedAtUnix = root.optLong("sqlite_min_updated_at_unix", 0),
                sqliteMaxUpdatedAtUnix = root.optLong("sqlite_max_updated_at_unix", 0),
                sqliteImportedTileEntries = root.optLong("sqlite_imported_tile_entries", 0),
                sqliteImportedTilesUpserted = root.optLong("sqlite_imported_tiles_upserted", 0),
                sqliteImportedDuplicateTiles = root.optLong("sqlite_imported_duplicate_tiles", 0),
                sqliteImportedSkippedNonTiles = root.optLong("sqlite_imported_skipped_non_tiles", 0),
                sqliteImportedConsistencyFailures = root.optLong("sqlite_imported_consistency_failures", 0),
                lastPrefetchCountyKey = root.optString("last_prefetch_county_key", ""),
                lastPrefetchPlanTileCountBbox = root.optLong("last_prefetch_plan_tile_count_bbox", 0),
                lastPrefetchPlanTileCountFinal = root.optLong("last_prefetch_plan_tile_count_final", 0),
                lastPrefetchGeometryFilterApplied = root.optBoolean("last_prefetch_geometry_filter_applied", false),
                lastPrefetchGeometryFilteredOutCount = root.optLong("last_prefetch_geometry_filtered_out_count", 0),
                lastPrefetchDownloadSuccessCount = root.optLong("last_prefetch_download_success_count", 0),
                lastPrefetchDownloadFailedCount = root.optLong("last_prefetch_download_failed_count", 0),
                lastPrefetchSampledHeaders = root.optLong("last_prefetch_sampled_headers", 0),
                lastPrefetchSampledNodes = root.optLong("last_prefetch_sampled_nodes", 0),
                lastPrefetchSampledEdges = root.optLong("last_prefetch_sampled_edges", 0),
                lastPrefetchProbeRoutable = root.optBoolean("last_prefetch_probe_routable", false),
                lastPrefetchProbePointsTested = root.optLong("last_prefetch_probe_points_tested", 0),
                lastPrefetchProbePointsWithEdges = root.optLong("last_prefetch_probe_points_with_edges", 0),
                lastPrefetchProbeRouteSuccessCount = root.optLong("last_prefetch_probe_route_success_count", 0),
                lastPrefetchNote = root.optString("last_prefetch_note", ""),
                tileCachePolicy = root.optString("tile_cache_policy", ""),
                tileCacheCapacityBytes = root.optLong("tile_cache_capacity_bytes", 0),
                tileCacheCurrentBytes = root.optLong("tile_cache_current_bytes", 0),
                tilePayloadCurrentBytes = root.optLong("tile_payload_current_bytes", 0),
                lastTileCacheOperation = root.optString("last_tile_cache_operation", ""),
                lastTileCachePeakBytes = root.optLong("last_tile_cache_peak_bytes", 0),
                lastTilePayloadPeakBytes = root.optLong("last_tile_payload_peak_bytes", 0),
                lastTileCacheHitCount = root.optLong("last_tile_cache_hit_count", 0),
                lastTileCacheMissCount = root.optLong("last_tile_cache_miss_count", 0),
                lastTileCacheEvictionCount = root.optLong("last_tile_cache_eviction_count", 0),
                lastSqliteTileLoadCount = root.optLong("last_sqlite_tile_load_count", 0),
                lastSqliteTileLoadBytes = root.optLong("last_sqlite_tile_load_bytes", 0),
                lastOversizedTileRejectionCount = root.optLong("last_oversized_tile_rejection_count", 0),
                sampleTileIds = tierA.filter { tileId -> tileId >= 0 }
            )
        }
    }
}
