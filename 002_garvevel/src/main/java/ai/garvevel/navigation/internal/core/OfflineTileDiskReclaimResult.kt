package ai.garvevel.navigation.internal.core

/** Result of an offline tile store disk reclaim. */
internal data class OfflineTileDiskReclaimResult(
    val reclaimed: Boolean,
    val skipped: Boolean,
    val skipReason: String,
    val fileBytesBefore: Long,
    val fileBytesAfter: Long,
    val blobBytes: Long,
)
