/*
 * Converts a native numeric error code and an optional message into a typed NavigationException.
 * The message is first tried as JSON to pull out a readable text and an optional details object.
 * Codes 1 to 23 each map to one exception type, and any other code becomes InternalError.
 */
package ai.garvevel.navigation.core.offline

import org.json.JSONObject

internal object NavigationErrorMapper {

    fun fromErrorResponse(errorCode: Int, errorMessage: String?): NavigationException {
        // A null message becomes "Unknown error" and skips JSON parsing entirely.
        var message = errorMessage ?: "Unknown error"
        var details: String? = null
        if (errorMessage != null) {
            try {
                val json = JSONObject(errorMessage)
                // Once the text parses as JSON, the raw string is no longer used, so an object
                // with neither field yields "Unknown error".
                var parsedMessage = "Unknown error"
                when (val error = json.opt("error")) {
                    is JSONObject -> {
                        parsedMessage = error.optString("message", parsedMessage)
                        // Details are only taken from a nested error object; a plain string error
                        // leaves them null.
                        details = error.optJSONObject("details")?.toString()
                    }
                    is String -> parsedMessage = error
                }
                // A top-level message wins over the nested one:
                // {"error":{"message":"a"},"message":"b"} gives "b" but still keeps error.details.
                if (json.has("message")) {
                    parsedMessage = json.optString("message", parsedMessage)
                }
                message = parsedMessage
            } catch (_: Exception) {
                // Keep the raw message if it's not JSON.
            }
        }

        // Only some exception types accept details, and for the others the parsed details are
        // dropped.
        return when (errorCode) {
            1 -> NavigationException.InvalidConfig(message, details)
            2 -> NavigationException.EngineNotInitialized(message)
            3 -> NavigationException.DataNotReady(message, details)
            4 -> NavigationException.DataVersionMismatch(message, details)
            5 -> NavigationException.UnsupportedAction(message)
            6 -> NavigationException.InvalidRequest(message)
            7 -> NavigationException.ExecutionFailed(message, details)
            8 -> NavigationException.Timeout(message)
            9 -> NavigationException.Interrupted(message)
            10 -> NavigationException.InternalError(message)
            11 -> NavigationException.InsufficientMemory(message, details)
            12 -> NavigationException.RegionNotFound(message, details)
            13 -> NavigationException.RegionAlreadyActive(message, details)
            14 -> NavigationException.RegionNotDownloading(message, details)
            15 -> NavigationException.RegionNotPaused(message, details)
            16 -> NavigationException.RegionDeleteFailed(message, details)
            17 -> NavigationException.RegionCancelFailed(message, details)
            18 -> NavigationException.RegionInvalidState(message, details)
            19 -> NavigationException.RegionDetailDownloadFailed(message, details)
            20 -> NavigationException.RegionTileDownloadFailed(message, details)
            21 -> NavigationException.RegionDownloadRetryExhausted(message, details)
            22 -> NavigationException.RegionBoundaryInvalid(message, details)
            23 -> NavigationException.EngineSuperseded(message, details)
            else -> NavigationException.InternalError(message)
        }
    }
}
