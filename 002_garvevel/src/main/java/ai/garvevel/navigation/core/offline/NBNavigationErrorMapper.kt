/*
 * Turns any Throwable raised by the offline navigation layer into one NBNavigationError, so
 * callers can branch on a fixed code and a retryable flag instead of on exception types. The
 * single map function runs a chain of type checks in order, and the first matching type wins. A
 * NavigationException is then split by its string code. An IllegalStateException is split by
 * keywords in its message. Everything unmatched falls through to UNKNOWN. Only NavigationException
 * and OfflinePrecheckException carry their own code into exceptionCode; the plain JDK exceptions
 * leave it unset and get a fallback message when theirs is null.
 */
package ai.garvevel.navigation.core.offline

import java.util.concurrent.TimeoutException
import kotlin.jvm.JvmStatic

/**
 * Maps arbitrary throwables into stable [NBNavigationError] values.
 */
internal object NBNavigationErrorMapper {

    /**
     * The order of the branches is the contract. An exception that matches more than one type
     * takes the earliest branch. For example, a subclass of IllegalStateException that is also a
     * NavigationException gets code-based mapping, not keyword matching. NBNavigationApiException
     * already holds a finished error, so it is returned as is with no rewrapping. Inside the
     * NavigationException branch, several codes share a result: "invalidRequest" and
     * "invalidConfig" both give INVALID_ARGUMENT, and "interrupted" and "engineSuperseded" both
     * give INTERRUPTED. An unrecognised code gives UNKNOWN, marked retryable, and still keeps the
     * raw code in exceptionCode.
     */
    @JvmStatic
    fun map(throwable: Throwable): NBNavigationError = when (throwable) {
        is NBNavigationApiException -> throwable.error
        is NavigationException -> when (throwable.code) {
            "invalidRequest" -> NBNavigationError(
                code = NBNavigationErrorCode.INVALID_ARGUMENT,
                message = throwable.message,
                recoverable = false,
                causeCode = throwable.code,
            )
            "invalidConfig" -> NBNavigationError(
                code = NBNavigationErrorCode.INVALID_ARGUMENT,
                message = throwable.message,
                recoverable = false,
                causeCode = throwable.code,
            )
            "executionFailed" -> NBNavigationError(
                code = NBNavigationErrorCode.EXECUTION_FAILED,
                message = throwable.message,
                recoverable = true,
                causeCode = throwable.code,
            )
            "internalError" -> NBNavigationError(
                code = NBNavigationErrorCode.INTERNAL_ERROR,
                message = throwable.message,
                recoverable = true,
                causeCode = throwable.code,
            )
            "dataNotReady" -> NBNavigationError(
                code = NBNavigationErrorCode.OFFLINE_DATA_NOT_READY,
                message = throwable.message,
                recoverable = true,
                causeCode = throwable.code,
            )
            "dataVersionMismatch" -> NBNavigationError(
                code = NBNavigationErrorCode.OFFLINE_DATA_VERSION_MISMATCH,
                message = throwable.message,
                recoverable = false,
                causeCode = throwable.code,
            )
            "engineNotInitialized" -> NBNavigationError(
                code = NBNavigationErrorCode.ENGINE_NOT_INITIALIZED,
                message = throwable.message,
                recoverable = true,
                causeCode = throwable.code,
            )
            "interrupted" -> NBNavigationError(
                code = NBNavigationErrorCode.INTERRUPTED,
                message = throwable.message,
                recoverable = true,
                causeCode = throwable.code,
            )
            "engineSuperseded" -> NBNavigationError(
                code = NBNavigationErrorCode.INTERRUPTED,
                message = throwable.message,
                recoverable = true,
                causeCode = throwable.code,
            )
            "timeout" -> NBNavigationError(
                code = NBNavigationErrorCode.TIMEOUT,
                message = throwable.message,
                recoverable = true,
                causeCode = throwable.code,
            )
            "regionNotFound" -> NBNavigationError(
                code = NBNavigationErrorCode.OFFLINE_REGION_NOT_FOUND,
                message = throwable.message,
                recoverable = false,
                causeCode = throwable.code,
            )
            "regionInvalidState" -> NBNavigationError(
                code = NBNavigationErrorCode.OFFLINE_REGION_INVALID_STATE,
                message = throwable.message,
                recoverable = true,
                causeCode = throwable.code,
            )
            "regionAlreadyActive" -> NBNavigationError(
                code = NBNavigationErrorCode.OFFLINE_REGION_ALREADY_ACTIVE,
                message = throwable.message,
                recoverable = true,
                causeCode = throwable.code,
            )
            "regionNotDownloading" -> NBNavigationError(
                code = NBNavigationErrorCode.OFFLINE_REGION_NOT_DOWNLOADING,
                message = throwable.message,
                recoverable = true,
                causeCode = throwable.code,
            )
            "regionNotPaused" -> NBNavigationError(
                code = NBNavigationErrorCode.OFFLINE_REGION_NOT_PAUSED,
                message = throwable.message,
                recoverable = true,
                causeCode = throwable.code,
            )
            "regionCancelFailed" -> NBNavigationError(
                code = NBNavigationErrorCode.OFFLINE_REGION_CANCEL_FAILED,
                message = throwable.message,
                recoverable = true,
                causeCode = throwable.code,
            )
            "regionDeleteFailed" -> NBNavigationError(
                code = NBNavigationErrorCode.OFFLINE_REGION_DELETE_FAILED,
                message = throwable.message,
                recoverable = true,
                causeCode = throwable.code,
            )
            else -> NBNavigationError(
                code = NBNavigationErrorCode.UNKNOWN,
                message = throwable.message,
                recoverable = true,
                causeCode = throwable.code,
            )
        }
        is OfflinePrecheckException -> NBNavigationError(
            code = NBNavigationErrorCode.NETWORK_UNAVAILABLE,
            message = throwable.message,
            recoverable = true,
            causeCode = throwable.reasonCode,
        )
        is TimeoutException -> NBNavigationError(
            code = NBNavigationErrorCode.TIMEOUT,
            message = throwable.message ?: "Request timed out.",
            recoverable = true,
        )
        is InterruptedException -> NBNavigationError(
            code = NBNavigationErrorCode.INTERRUPTED,
            message = throwable.message ?: "Request interrupted.",
            recoverable = true,
        )
        is IllegalArgumentException -> NBNavigationError(
            code = NBNavigationErrorCode.INVALID_ARGUMENT,
            message = throwable.message ?: "Invalid arguments.",
            recoverable = false,
        )
        is IllegalStateException -> {
            // A null message is replaced before matching. The replacement text contains none of
            // the keywords below, so a message-less IllegalStateException always ends as
            // INTERNAL_ERROR.
            val raw = throwable.message ?: "Navigation state error."
            // The conditions are tested top to bottom on the lowercased message, so matching
            // ignores case. The message stored in the error keeps its original casing.
            when {
                // Any message containing "network" matches here, and this test comes first. So
                // "Network SDK not registered" maps to NETWORK_UNAVAILABLE, not
                // OFFLINE_SDK_NOT_REGISTERED.
                raw.lowercase().contains("requires active network") ||
                    raw.lowercase().contains("network") -> NBNavigationError(
                    code = NBNavigationErrorCode.NETWORK_UNAVAILABLE,
                    message = raw,
                    recoverable = true,
                )
                // This is reached only when "network" is absent. For example, "Offline SDK not
                // registered" maps to OFFLINE_SDK_NOT_REGISTERED, marked retryable.
                raw.lowercase().contains("not registered") -> NBNavigationError(
                    code = NBNavigationErrorCode.OFFLINE_SDK_NOT_REGISTERED,
                    message = raw,
                    recoverable = true,
                )
                // Both phrasings map to the same code as the NavigationException code
                // "dataNotReady". For example, "Routing data not loaded yet" maps to
                // OFFLINE_DATA_NOT_READY.
                raw.lowercase().contains("data not loaded") ||
                    raw.lowercase().contains("data not ready") -> NBNavigationError(
                    code = NBNavigationErrorCode.OFFLINE_DATA_NOT_READY,
                    message = raw,
                    recoverable = true,
                )
                else -> NBNavigationError(
                    code = NBNavigationErrorCode.INTERNAL_ERROR,
                    message = raw,
                    recoverable = true,
                )
            }
        }
        else -> NBNavigationError(
            code = NBNavigationErrorCode.UNKNOWN,
            message = throwable.message ?: "Unknown navigation error.",
            recoverable = true,
        )
    }
}
