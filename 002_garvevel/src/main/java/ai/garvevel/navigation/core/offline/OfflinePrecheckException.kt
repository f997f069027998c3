package ai.garvevel.navigation.core.offline

/**
 * Thrown when an offline operation fails a precheck; [reasonCode] identifies the cause.
 */
class OfflinePrecheckException(
    val reasonCode: String,
    override val message: String
) : RuntimeException(message)
