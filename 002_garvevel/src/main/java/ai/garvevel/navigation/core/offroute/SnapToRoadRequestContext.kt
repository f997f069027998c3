/*
 * Bundles the inputs for one snap-to-road request: endpoint, access key and optional header name,
 * mode, optional destination and settings, and the trace points.
 */
package ai.garvevel.navigation.core.offroute

internal data class SnapToRoadRequestContext(
    val baseUrl: String,
    val accessKey: String,
    val apiKeyHeaderName: String?,
    val mode: String,
    val destinationLatitude: Double?,
    val destinationLongitude: Double?,
    val unit: String?,
    val points: List<SnapToRoadTracePoint>,
    val includeDestinationParameter: Boolean,
    val option: String?,
    val avoid: String?,
    val roadInfo: String?
)
