package ai.garvevel.navigation.core.offline

/**
 * The action taken when a map-tile region download is requested.
 */
enum class MapTileDownloadEnqueueAction {
    /** A new download was enqueued. */
    ENQUEUED,

    /** A paused download was resumed. */
    RESUMED,

    /** The region is already fully downloaded. */
    ALREADY_COMPLETED,

    /** The download is already in progress. */
    ALREADY_IN_PROGRESS,
}
