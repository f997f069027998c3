/*
 * Names the point in a reroute where debug validation ran, each with its string form for output.
 */
package ai.garvevel.navigation.core.offline

enum class RerouteDebugValidationStage(
    val wireValue: String
) {
    NATIVE_REROUTE("NATIVE_REROUTE"),
    SDK_MERGE("SDK_MERGE"),
    POST_SDK_MERGE("POST_SDK_MERGE")
}
