package ai.garvevel.navigation.core.offline

/**
 * The action taken by a map-tile region control request.
 */
enum class MapTileRegionControlAction {
    /** The download was paused. */
    PAUSED,

    /** The download was resumed. */
    RESUMED,

    /** A new download was enqueued. */
    ENQUEUED,

    /** The download was cancelled. */
    CANCELLED,

    /** The region was deleted. */
    DELETED,

    /** The download was already in progress. */
    ALREADY_IN_PROGRESS,

    /** The download had already completed. */
    ALREADY_COMPLETED,

    /** The download was already paused. */
    ALREADY_PAUSED,

    /** No matching download was found. */
    NOT_FOUND,
}
