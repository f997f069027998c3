/*
 * Bundles snap-to-road request inputs: base URL, access key with an optional header name, mode,
 * points, optional destination plus a flag for including it, and optional unit, option, avoid and
 * roadInfo.
 */
package ai.garvevel.navigation.internal.core

internal data class SnapToRoadRequestContext internal constructor(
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
    val roadInfo: String?,
)
