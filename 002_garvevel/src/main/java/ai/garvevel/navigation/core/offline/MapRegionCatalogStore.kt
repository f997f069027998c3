/*
 * Caches the map tile region catalog on the device, one copy per source key (data source and maps
 * server), in the SQLite database of MapRegionCatalogHelper. A successful sync replaces the rows of
 * its source in one transaction and stamps the meta row "ok" with the sync time; a failed sync
 * only marks the meta row "failed", so the last good list stays readable. isFresh compares the
 * last successful sync time with a TTL. Every statement takes its values as parameters.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.internal.core.MapRegionCatalogHelper

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

internal class MapRegionCatalogStore(context: Context) {
    private val helper = MapRegionCatalogHelper(context.applicationContext)

    private data class Meta(
        val syncStatus: String,
        val syncedAtMs: Long,
        val listTotal: Long,
        val cachedCount: Long,
    )

    /** The cached list of [sourceKey] in catalog order; empty with status "empty" before any sync. */
    fun readRegionList(sourceKey: String): MapTileRegionListResult {
        val db = helper.readableDatabase
        val meta = readMeta(db, sourceKey)
        val items = ArrayList<MapTileRegionListItem>()
        db.query(
            TABLE_REGIONS,
            null,
            "source_key = ?",
            arrayOf(sourceKey),
            null,
            null,
            "sort_order ASC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                items.add(cursor.toItem())
            }
        }
        return MapTileRegionListResult(
            total = items.size,
            regions = items,
            listSyncStatus = meta?.syncStatus ?: "empty",
            listSyncedAtMs = meta?.syncedAtMs ?: 0L,
        )
    }

    /** True when the last sync of [sourceKey] succeeded less than [ttlSec] seconds ago. */
    fun isFresh(sourceKey: String, ttlSec: Int): Boolean {
        val meta = readMeta(helper.readableDatabase, sourceKey) ?: return false
        if (meta.syncStatus != STATUS_OK || meta.syncedAtMs <= 0L) return false
        val ageMs = System.currentTimeMillis() - meta.syncedAtMs
        return ageMs in 0 until ttlSec * 1000L
    }

    /** The stored state of [sourceKey], reported as a sync that skipped the network. */
    fun cachedSyncResult(sourceKey: String): MapTileRegionListSyncResult {
        val meta = readMeta(helper.readableDatabase, sourceKey)
        return MapTileRegionListSyncResult(
            listSyncStatus = meta?.syncStatus ?: "empty",
            listSyncedAtMs = meta?.syncedAtMs ?: 0L,
            listTotal = meta?.listTotal ?: 0L,
            regionsUpserted = 0L,
            regionsRemoved = 0L,
            networkSkipped = true,
        )
    }

    /** Replaces the rows of [sourceKey] with [items] (in their order) and marks the sync "ok". */
    fun replaceRegions(sourceKey: String, items: List<MapTileRegionListItem>): MapTileRegionListSyncResult {
        val now = System.currentTimeMillis()
        val db = helper.writableDatabase
        val newIds = items.mapTo(HashSet()) { it.regionId }
        var removed = 0L
        db.beginTransaction()
        try {
            db.query(TABLE_REGIONS, arrayOf("region_id"), "source_key = ?", arrayOf(sourceKey), null, null, null)
                .use { cursor ->
                    while (cursor.moveToNext()) {
                        if (cursor.getLong(0) !in newIds) removed++
                    }
                }
            db.delete(TABLE_REGIONS, "source_key = ?", arrayOf(sourceKey))
            items.forEachIndexed { index, item ->
                db.insertWithOnConflict(
                    TABLE_REGIONS,
                    null,
                    ContentValues().apply {
                        put("source_key", sourceKey)
                        put("region_id", item.regionId)
                        put("sort_order", index)
                        put("name", item.name)
                        put("admin_l0", item.adminL0)
                        put("admin_l1", item.adminL1)
                        put("admin_l3", item.adminL3)
                        put("version", item.version)
                        put("total_size_bytes", item.totalSizeBytes)
                        put("tile_count", item.tileCount)
                        put("region_timestamp", item.timestamp)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
            }
            writeMeta(db, sourceKey, Meta(STATUS_OK, now, items.size.toLong(), newIds.size.toLong()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return MapTileRegionListSyncResult(
            listSyncStatus = STATUS_OK,
            listSyncedAtMs = now,
            listTotal = items.size.toLong(),
            regionsUpserted = items.size.toLong(),
            regionsRemoved = removed,
            networkSkipped = false,
        )
    }

    /** Marks the last sync of [sourceKey] as failed; the cached rows and the last sync time stay. */
    fun recordSyncFailure(sourceKey: String) {
        val db = helper.writableDatabase
        val meta = readMeta(db, sourceKey) ?: Meta(STATUS_FAILED, 0L, 0L, 0L)
        writeMeta(db, sourceKey, meta.copy(syncStatus = STATUS_FAILED))
    }

    private fun readMeta(db: SQLiteDatabase, sourceKey: String): Meta? =
        db.query(
            TABLE_META,
            arrayOf("sync_status", "synced_at_ms", "list_total", "cached_count"),
            "source_key = ?",
            arrayOf(sourceKey),
            null,
            null,
            null,
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            Meta(cursor.getString(0), cursor.getLong(1), cursor.getLong(2), cursor.getLong(3))
        }

    private fun writeMeta(db: SQLiteDatabase, sourceKey: String, meta: Meta) {
        db.insertWithOnConflict(
            TABLE_META,
            null,
            ContentValues().apply {
                put("source_key", sourceKey)
                put("sync_status", meta.syncStatus)
                put("synced_at_ms", meta.syncedAtMs)
                put("list_total", meta.listTotal)
                put("cached_count", meta.cachedCount)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    private fun Cursor.toItem(): MapTileRegionListItem {
        val versionIndex = getColumnIndexOrThrow("version")
        val timestampIndex = getColumnIndexOrThrow("region_timestamp")
        return MapTileRegionListItem(
            regionId = getLong(getColumnIndexOrThrow("region_id")),
            name = getString(getColumnIndexOrThrow("name")),
            adminL0 = getString(getColumnIndexOrThrow("admin_l0")),
            adminL1 = getString(getColumnIndexOrThrow("admin_l1")),
            adminL3 = getString(getColumnIndexOrThrow("admin_l3")),
            version = if (isNull(versionIndex)) null else getString(versionIndex),
            totalSizeBytes = getLong(getColumnIndexOrThrow("total_size_bytes")),
            tileCount = getInt(getColumnIndexOrThrow("tile_count")),
            timestamp = if (isNull(timestampIndex)) null else getLong(timestampIndex),
        )
    }

    private companion object {
        const val TABLE_META = "map_region_catalog_meta"
        const val TABLE_REGIONS = "map_region_catalog_regions"
        const val STATUS_OK = "ok"
        const val STATUS_FAILED = "failed"
    }
}
