/*
 * Defines the error types for navigation and offline-region work, each nested subclass fixing a
 * string code and a numeric code while the caller supplies only the message and, for some, a
 * details string. The message goes both to the overriding property and to Exception's constructor,
 * so message and getMessage() give the same text. The base class is abstract, so only its
 * subclasses can be thrown.
 */
package ai.garvevel.navigation.core.offline

/**
 * Typed navigation errors with semantic names and stable numeric codes.
 */
abstract class NavigationException(
    /** Stable error identifier independent of localized message text. */
    val code: String,
    override val message: String,
    /** Optional debugging context. */
    private val details: String? = null,
    /** Stable numeric error code. */
    private val numericCode: Int,
) : Exception(message) {

    /**
     * Subclasses that accept details pass it by position, and the numeric code follows it. Numeric
     * codes run from 1 to 23 with no gaps or repeats.
     */
    class InvalidConfig(message: String, details: String? = null) : NavigationException("invalidConfig", message, details, 1)
    /**
     * With no details parameter, numericCode has to be passed by name because the defaulted
     * details sits before it, which leaves details null.
     */
    class EngineNotInitialized(message: String) : NavigationException("engineNotInitialized", message, numericCode = 2)
    class DataNotReady(message: String, details: String? = null) : NavigationException("dataNotReady", message, details, 3)
    class DataVersionMismatch(message: String, details: String? = null) : NavigationException("dataVersionMismatch", message, details, 4)
    /**
     * InvalidRequest takes 6 and UnsupportedAction takes 5, so the numeric codes do not follow
     * declaration order here.
     */
    class InvalidRequest(message: String) : NavigationException("invalidRequest", message, numericCode = 6)
    class UnsupportedAction(message: String) : NavigationException("unsupportedAction", message, numericCode = 5)
    class ExecutionFailed(message: String, details: String? = null) : NavigationException("executionFailed", message, details, 7)
    class Timeout(message: String) : NavigationException("timeout", message, numericCode = 8)
    class Interrupted(message: String) : NavigationException("interrupted", message, numericCode = 9)
    class InternalError(message: String) : NavigationException("internalError", message, numericCode = 10)
    class InsufficientMemory(message: String, details: String? = null) : NavigationException("insufficientMemory", message, details, 11)
    class RegionNotFound(message: String, details: String? = null) : NavigationException("regionNotFound", message, details, 12)
    class RegionAlreadyActive(message: String, details: String? = null) : NavigationException("regionAlreadyActive", message, details, 13)
    class RegionNotDownloading(message: String, details: String? = null) : NavigationException("regionNotDownloading", message, details, 14)
    class RegionNotPaused(message: String, details: String? = null) : NavigationException("regionNotPaused", message, details, 15)
    class RegionDeleteFailed(message: String, details: String? = null) : NavigationException("regionDeleteFailed", message, details, 16)
    class RegionCancelFailed(message: String, details: String? = null) : NavigationException("regionCancelFailed", message, details, 17)
    class RegionInvalidState(message: String, details: String? = null) : NavigationException("regionInvalidState", message, details, 18)
    class RegionDetailDownloadFailed(message: String, details: String? = null) : NavigationException("regionDetailDownloadFailed", message, details, 19)
    class RegionTileDownloadFailed(message: String, details: String? = null) : NavigationException("regionTileDownloadFailed", message, details, 20)
    class RegionDownloadRetryExhausted(message: String, details: String? = null) : NavigationException("regionDownloadRetryExhausted", message, details, 21)
    class RegionBoundaryInvalid(message: String, details: String? = null) : NavigationException("regionBoundaryInvalid", message, details, 22)
    class EngineSuperseded(message: String, details: String? = null) : NavigationException("engineSuperseded", message, details, 23)

    companion object {
        // @JvmField exposes this as a plain static field to Java callers, with no getter or
        // setter. A single mutable value is shared across every NavigationException subclass and
        // instance.
        @JvmField
        var counter: Int = 0

        /** Maps a native error code and its error JSON to the matching subclass. */
        @JvmStatic
        fun fromErrorCode(errorCode: Int, errorJson: String?): NavigationException =
            NavigationErrorMapper.fromErrorResponse(errorCode, errorJson)
    }
}
