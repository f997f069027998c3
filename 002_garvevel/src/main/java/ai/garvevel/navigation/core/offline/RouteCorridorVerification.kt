/*
 * Carries the results of checking offline tile coverage for a route: tile counts for the corridor,
 * path and bounding box against rows found in SQLite, the outcome of a probe route, and a raw JSON
 * string.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.internal.core.RouteCorridorVerificationParser

/**
 * The count and flag fields have no defaults, so every value must be supplied.
 */
data class RouteCorridorVerification(
    val corridorTileCount: Long,
    val sqlitePresentCount: Long,
    val sqliteMissingCount: Long,
    val corridorTilesComplete: Boolean,
    val sqliteTotalRows: Long,
    val missingGraphIdValues: List<Long>,
    val bufferDeg: Double,
    val pathTileCount: Long,
    val pathSqlitePresentCount: Long,
    val pathTilesComplete: Boolean,
    val bboxTileCount: Long,
    val probeRouteOk: Boolean,
    val probeRouteError: String,
    val odDistanceM: Double,
    val originL2TileId: Long,
    val destL2TileId: Long,
    val sameL2TileId: Boolean,
    val rawJson: String,
) {
    companion object {
        /** Parses the native corridor report (see RouteCorridorVerificationParser). */
        fun fromJson(json: String): RouteCorridorVerification = RouteCorridorVerificationParser.parse(json)
    }
}
