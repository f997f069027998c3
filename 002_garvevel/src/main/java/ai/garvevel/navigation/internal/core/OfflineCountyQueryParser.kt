/*
 * Turns a county query JSON document into an OfflineCountyQueryResult by reading three independent
 * sections: matched counties, per-region failures and statistics counters. Every field is read
 * with org.json opt accessors, so absent keys become 0, empty strings or false instead of
 * throwing; only a malformed top-level document makes the JSONObject constructor throw. Array
 * entries that are not JSON objects are skipped, so the output lists can be shorter than the input
 * arrays. Completeness is taken from the document when present, otherwise from whether any failure
 * entry was parsed.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.region.OfflineCountyQueryFailureStage
import ai.garvevel.navigation.core.offline.region.OfflineCountyQueryResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionGeoBBox
import ai.garvevel.navigation.core.offline.region.OfflineRegionLeaf
import ai.garvevel.navigation.core.offline.region.RegionDownloadStatus
import org.json.JSONObject

/**
 * Pure JSON parser for [OfflineCountyQueryResult].
 */
internal object OfflineCountyQueryParser {
    fun parseCountyQueryResult(json: String): OfflineCountyQueryResult {
        val root = JSONObject(json)
        val countiesArray = root.optJSONArray("counties")
        val counties = ArrayList<OfflineRegionLeaf>()
        if (countiesArray != null) {
            for (j in 0 until countiesArray.length()) {
                // Non-object entries such as null, numbers or strings are skipped silently rather
                // than failing the whole parse.
                val obj = countiesArray.optJSONObject(j) ?: continue
                val regionId = obj.optLong("regionId")
                val country = obj.optString("country")
                val adminL1 = obj.optString("adminL1")
                val adminL2 = obj.optString("adminL2")
                val adminL3 = obj.optString("adminL3")
                val version = obj.optString("version")
                val timestampSec = obj.optLong("timestampSec")
                val totalSizeBytes = obj.optLong("totalSizeBytes")
                // A missing or non-object catalogBbox gives a null box, but inside a present box a
                // missing corner reads as NaN, because optDouble defaults to NaN rather than 0.
                val catalogBboxObj = obj.optJSONObject("catalogBbox")
                val catalogBbox = catalogBboxObj?.let {
                    OfflineRegionGeoBBox(
                        minLon = it.optDouble("minLon"),
                        minLat = it.optDouble("minLat"),
                        maxLon = it.optDouble("maxLon"),
                        maxLat = it.optDouble("maxLat"),
                    )
                }
                // Every parsed county starts in the not-downloaded state: IDLE status, zero tile
                // counters and detail sync status "ok", whatever the JSON says about downloads.
                counties.add(
                    OfflineRegionLeaf(
                        regionId = regionId,
                        country = country,
                        adminL1 = adminL1,
                        adminL2 = adminL2,
                        adminL3 = adminL3,
                        version = version,
                        timestampSec = timestampSec,
                        totalSizeBytes = totalSizeBytes,
                        downloadStatus = RegionDownloadStatus.IDLE,
                        tilesTotal = 0L,
                        tilesDone = 0L,
                        detailSyncStatus = "ok",
                        catalogBbox = catalogBbox,
                    ),
                )
            }
        }
        val failuresArray = root.optJSONArray("failures")
        val failures = ArrayList<OfflineCountyQueryFailure>()
        if (failuresArray != null) {
            for (j in 0 until failuresArray.length()) {
                val obj = failuresArray.optJSONObject(j) ?: continue
                val stageRaw = obj.optString("stage")
                // valueOf is exact and case-sensitive, so a missing, empty, lower-case or unknown
                // stage throws; runCatching maps all of these to DETAIL_PARSE, e.g. "bbox_scan" or
                // "" both become DETAIL_PARSE.
                val stage = runCatching {
                    OfflineCountyQueryFailureStage.valueOf(stageRaw)
                }.getOrDefault(OfflineCountyQueryFailureStage.DETAIL_PARSE)
                failures.add(
                    OfflineCountyQueryFailure(
                        regionId = obj.optLong("regionId"),
                        regionName = obj.optString("regionName"),
                        stage = stage,
                        errorCode = obj.optString("errorCode"),
                        errorMessage = obj.optString("errorMessage"),
                        attempts = obj.optInt("attempts"),
                        retryable = obj.optBoolean("retryable"),
                    ),
                )
            }
        }
        // A missing statistics object is replaced by an empty one, so every counter then reads as
        // 0 without null checks.
        val statsObj = root.optJSONObject("statistics") ?: JSONObject()
        val statistics = OfflineCountyQueryStatistics(
            statsObj.optLong("catalogCountyCount"),
            statsObj.optLong("countryEligibleCount"),
            statsObj.optLong("countryFilteredCount"),
            statsObj.optLong("bboxCandidateCount"),
            statsObj.optLong("detailCacheHitCount"),
            statsObj.optLong("detailDownloadedCount"),
            statsObj.optLong("preciseMatchCount"),
            statsObj.optLong("failedCandidateCount"),
            statsObj.optLong("bboxScanDurationMs"),
        )
        // An explicit isComplete key wins; without it the result is complete exactly when no
        // failure entries were parsed, e.g. two failures and no key gives false.
        val isComplete = root.optBoolean("isComplete", failures.isEmpty())
        return OfflineCountyQueryResult(
            counties = counties,
            failures = failures,
            statistics = statistics,
            isComplete = isComplete,
        )
    }
}
