/*
 * Parses a JSON object into an immutable record of two flags, a skip reason and three byte counts,
 * read through snake_case keys.
 */
package ai.garvevel.navigation.core.offline.region

import org.json.JSONObject

data class OfflineTileDiskReclaimResult(
    val reclaimed: Boolean,
    val skipped: Boolean,
    val skipReason: String,
    val fileBytesBefore: Long,
    val fileBytesAfter: Long,
    val blobBytes: Long
) {
    companion object {
        /**
         * Missing keys fall back to false, an empty string or 0, so a partial object still parses.
         * Text that is not a JSON object makes the JSONObject constructor throw JSONException.
         */
        fun fromJson(json: String): OfflineTileDiskReclaimResult {
            val obj = JSONObject(json)
            return OfflineTileDiskReclaimResult(
                reclaimed = obj.optBoolean("reclaimed", false),
                skipped = obj.optBoolean("skipped", false),
                skipReason = obj.optString("skip_reason", ""),
                fileBytesBefore = obj.optLong("file_bytes_before", 0),
                fileBytesAfter = obj.optLong("file_bytes_after", 0),
                blobBytes = obj.optLong("blob_bytes", 0)
            )
        }
    }
}
