/*
 * Catalogues string cause codes for offline failures and maps each code to a readable English
 * sentence. The constants are plain compile-time strings, so callers compare and store them as
 * text. The private DESCRIPTIONS table is the single place where a code becomes prose.
 * description() and isKnown() both read that table and treat null or blank input as absent, and
 * NBNavigationApiException and NBNavigationError call description() to fill in cause text. A
 * constant added without a table entry stays unknown to both lookups.
 */
package ai.garvevel.navigation.core.offline

/**
 * Defines stable cause-code strings for offline APIs.
 *
 * These are low-level runtime codes used to classify *why* a request failed.
 *
 * When present, causeCode provides additional diagnostic context but never
 * replaces the logical error code.
 */
object NBNavigationCauseCodes {
    /**
     * The precheck codes use dotted lower-case names, unlike the camelCase codes below. They must
     * match exactly, because lookups use case-sensitive string keys.
     */
    const val OFFLINE_PRECHECK_CONNECTIVITY_SERVICE_UNAVAILABLE = "offline.precheck.connectivity_service_unavailable"
    const val OFFLINE_PRECHECK_NETWORK_DISCONNECTED = "offline.precheck.network_disconnected"
    const val OFFLINE_PRECHECK_DOWNLOAD_POLICY_MISMATCH = "offline.precheck.download_policy_mismatch"

    /**
     * These codes cover the case where no offline engine is registered and the case where the SDK
     * could not create its default engine. Both have entries in DESCRIPTIONS.
     */
    const val OFFLINE_SDK_NOT_REGISTERED = "offlineSdkNotRegistered"
    const val OFFLINE_ENGINE_AUTO_CREATE_FAILED = "offlineEngineAutoCreateFailed"

    /**
     * Configuration is invalid or incomplete.
     */
    const val INVALID_CONFIG = "invalidConfig"

    /**
     * Engine is not initialized yet.
     */
    const val ENGINE_NOT_INITIALIZED = "engineNotInitialized"

    /**
     * Required offline data is missing or not ready.
     */
    const val DATA_NOT_READY = "dataNotReady"

    /**
     * Offline data version does not match the current engine.
     */
    const val DATA_VERSION_MISMATCH = "dataVersionMismatch"

    /**
     * The requested action is not supported in the current engine or
     * runtime state.
     */
    const val UNSUPPORTED_ACTION = "unsupportedAction"

    /**
     * The request payload or arguments are invalid.
     */
    const val INVALID_REQUEST = "invalidRequest"

    /**
     * Native execution failed.
     */
    const val EXECUTION_FAILED = "executionFailed"

    /**
     * The operation did not complete before timing out.
     */
    const val TIMEOUT = "timeout"

    /**
     * The operation was interrupted before completion.
     */
    const val INTERRUPTED = "interrupted"

    /**
     * Unexpected internal error occurred in the runtime or engine.
     */
    const val INTERNAL_ERROR = "internalError"

    /**
     * The operation failed due to insufficient memory.
     */
    const val INSUFFICIENT_MEMORY = "insufficientMemory"

    /**
     * Operation requires a region, but the region does not exist.
     */
    const val REGION_NOT_FOUND = "regionNotFound"

    /**
     * A region task is already active.
     */
    const val REGION_ALREADY_ACTIVE = "regionAlreadyActive"

    /**
     * Operation requires downloading state, but current state is not downloading.
     */
    const val REGION_NOT_DOWNLOADING = "regionNotDownloading"

    /**
     * Operation requires paused state, but current state is not paused.
     */
    const val REGION_NOT_PAUSED = "regionNotPaused"

    /**
     * Region deletion failed.
     */
    const val REGION_DELETE_FAILED = "regionDeleteFailed"

    /**
     * Region cancellation failed.
     */
    const val REGION_CANCEL_FAILED = "regionCancelFailed"

    /**
     * Current region state does not allow this operation.
     */
    const val REGION_INVALID_STATE = "regionInvalidState"

    /**
     * Detail step failed during region download.
     */
    const val REGION_DETAIL_DOWNLOAD_FAILED = "regionDetailDownloadFailed"

    /**
     * Tile step failed during region download.
     */
    const val REGION_TILE_DOWNLOAD_FAILED = "regionTileDownloadFailed"

    /**
     * Retries have been exhausted for the region download task.
     */
    const val REGION_DOWNLOAD_RETRY_EXHAUSTED = "regionDownloadRetryExhausted"

    /**
     * Region boundary is missing or invalid.
     */
    const val REGION_BOUNDARY_INVALID = "regionBoundaryInvalid"

    /**
     * Engine initialization was replaced by a newer instance.
     */
    const val ENGINE_SUPERSEDED = "engineSuperseded"

    /**
     * The table is keyed by the constant values, so a lookup matches only the exact string, and
     * every constant declared above has one entry here. mapOf keeps insertion order, and if a key
     * were duplicated only the last description would remain.
     */
    private val DESCRIPTIONS: Map<String, String> = mapOf(
        OFFLINE_PRECHECK_CONNECTIVITY_SERVICE_UNAVAILABLE to "Connectivity service is unavailable on device.",
        OFFLINE_PRECHECK_NETWORK_DISCONNECTED to "No active network connection is available.",
        OFFLINE_PRECHECK_DOWNLOAD_POLICY_MISMATCH to "Current network does not satisfy configured download policy.",

        OFFLINE_SDK_NOT_REGISTERED to "Offline SDK is not registered. Register engine or initialize first.",
        OFFLINE_ENGINE_AUTO_CREATE_FAILED to "SDK failed to auto-create the default offline engine instance.",

        INVALID_CONFIG to "Offline config JSON is invalid or incomplete.",
        ENGINE_NOT_INITIALIZED to "Offline engine is not initialized yet.",
        DATA_NOT_READY to "Offline data is missing or not ready.",
        DATA_VERSION_MISMATCH to "Offline data version is incompatible with current engine.",
        UNSUPPORTED_ACTION to "This action is not supported in current engine/runtime state.",
        INVALID_REQUEST to "Request payload or arguments are invalid.",
        EXECUTION_FAILED to "Native execution failed. Check engine details/logs.",
        TIMEOUT to "Request timed out before completion.",
        INTERRUPTED to "Request was interrupted before completion.",
        INTERNAL_ERROR to "Internal runtime or engine error occurred.",
        INSUFFICIENT_MEMORY to "Insufficient memory while processing request.",
        REGION_NOT_FOUND to "Region does not exist in local/offline metadata.",
        REGION_ALREADY_ACTIVE to "Region task is already active.",
        REGION_NOT_DOWNLOADING to "Region is not in downloading state.",
        REGION_NOT_PAUSED to "Region is not in paused state.",
        REGION_DELETE_FAILED to "Region deletion failed.",
        REGION_CANCEL_FAILED to "Region cancellation failed.",
        REGION_INVALID_STATE to "Region state does not allow this operation.",
        REGION_DETAIL_DOWNLOAD_FAILED to "Region detail download failed.",
        REGION_TILE_DOWNLOAD_FAILED to "Region tile download failed.",
        REGION_DOWNLOAD_RETRY_EXHAUSTED to "Region download retries were exhausted.",
        REGION_BOUNDARY_INVALID to "Region boundary is missing or invalid.",
        ENGINE_SUPERSEDED to "Engine initialization was replaced by a newer instance."
    )

    /**
     * Returns the sentence for a code. For example, "timeout" gives "Request timed out before
     * completion.", while "Timeout", an unregistered code, null or blank all give null.
     */
    @JvmStatic
    fun description(code: String?): String? {
        // Null and blank input return before the map is read; no key in the table is blank.
        if (code.isNullOrBlank()) return null
        return DESCRIPTIONS[code]
    }

    /**
     * Returns true only for codes that have a description, so isKnown(c) always equals
     * description(c) != null.
     */
    @JvmStatic
    fun isKnown(code: String?): Boolean {
        // Uses the same null and blank guard as description, so the two functions never disagree.
        if (code.isNullOrBlank()) return false
        return DESCRIPTIONS.containsKey(code)
    }
}
