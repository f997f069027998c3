/*
 * One recorded trace sample: position, accuracy and a timestamp in seconds.
 */
package ai.garvevel.navigation.core.offroute

internal data class SnapToRoadTracePoint(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val timestampSeconds: Double
)
