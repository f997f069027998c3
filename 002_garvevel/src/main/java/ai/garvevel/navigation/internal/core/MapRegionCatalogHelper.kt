/*
 * Creates and versions the SQLite database that caches offline map region catalogs per source key.
 * One table holds each source's sync metadata, and the other holds that source's region rows with
 * a sort_order column for ordering. Any version change drops and recreates both tables, so cached
 * catalogs do not survive an upgrade.
 */
package ai.garvevel.navigation.internal.core

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Offline map region catalog store (Room-free). */
internal class MapRegionCatalogHelper(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    init {
        // Write-ahead logging is enabled in the constructor, so it is already set when the first
        // connection is opened.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE map_region_catalog_meta (
                source_key TEXT PRIMARY KEY NOT NULL,
                sync_status TEXT NOT NULL,
                synced_at_ms INTEGER NOT NULL,
                list_total INTEGER NOT NULL,
                cached_count INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // The composite key lets the same region_id appear once under each source_key, and a
        // second row for the same pair conflicts.
        db.execSQL(
            """
            CREATE TABLE map_region_catalog_regions (
                source_key TEXT NOT NULL,
                region_id INTEGER NOT NULL,
                sort_order INTEGER NOT NULL,
                name TEXT NOT NULL,
                admin_l0 TEXT NOT NULL,
                admin_l1 TEXT NOT NULL,
                admin_l3 TEXT NOT NULL,
                version TEXT,
                total_size_bytes INTEGER NOT NULL,
                tile_count INTEGER NOT NULL,
                region_timestamp INTEGER,
                PRIMARY KEY (source_key, region_id)
            )
            """.trimIndent(),
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS map_region_catalog_regions")
        db.execSQL("DROP TABLE IF EXISTS map_region_catalog_meta")
        onCreate(db)
    }

    private companion object {
        private const val DB_NAME = "nb_navigation_map_region_catalog.db"
        private const val DB_VERSION = 1
    }
}
