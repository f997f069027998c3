/*
 * Outcome of a reroute debug validation, with lowercase string forms for output.
 */
package ai.garvevel.navigation.core.offline

enum class RerouteDebugValidationStatus(
    val wireValue: String
) {
    REJECTED("rejected"),
    VALIDATED("validated")
}
