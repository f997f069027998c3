/*
 * Stage at which one candidate region of an offline county query failed, as the native result
 * names it ("stage"); an unknown name is read as DETAIL_PARSE.
 */
package ai.garvevel.navigation.core.offline.region

enum class OfflineCountyQueryFailureStage {
    /** The region's detail could not be downloaded. */
    DETAIL_FETCH,

    /** The region's detail could not be read. */
    DETAIL_PARSE,
}
