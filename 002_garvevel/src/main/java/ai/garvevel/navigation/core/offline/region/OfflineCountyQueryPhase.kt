/*
 * Phases an offline county query reports to its progress listener.
 */
package ai.garvevel.navigation.core.offline.region

enum class OfflineCountyQueryPhase {
    /** The query was handed to the native catalog. */
    QUERYING,

    /** The native result was parsed; the result callback follows. */
    COMPLETED,
}
