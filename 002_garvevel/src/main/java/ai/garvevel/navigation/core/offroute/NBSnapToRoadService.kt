/*
 * Builds a Retrofit call that posts a snap-to-road request as a JSON body. The context's points
 * become matching path and timestamp strings, and optional fields are added only when present. The
 * access key goes either into a header argument or into a map keyed by the configured name.
 * baseUrl and initializeCall both read from the same context.
 */
package ai.garvevel.navigation.core.offroute

import ai.garvevel.kits.core.NBService

import com.google.gson.Gson
import com.google.gson.JsonObject

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call

internal class NBSnapToRoadService(
    private val context: SnapToRoadRequestContext
) : NBService<JsonObject, SnapToRoadAPI>(SnapToRoadAPI::class.java) {

    override fun initializeCall(): Call<JsonObject> = post()

    override fun baseUrl(): String = context.baseUrl

    private fun post(): Call<JsonObject> {
        val points = context.points
        // Each point becomes "lat,lng", and points are joined with '|', so two points give
        // "1.0,2.0|3.0,4.0".
        val path = points.joinToString("|") { "${it.latitude},${it.longitude}" }
        // The timestamps keep the same order as the path, and toLong drops any fractional seconds.
        val timestamps = points.joinToString("|") { point -> point.timestampSeconds.toLong().toString() }

        val payloadOptions = mutableMapOf<String, Any?>(
            "path" to path,
            "timestamps" to timestamps,
            "mode" to context.mode,
            "unit" to (context.unit ?: "metric"),
            "geometry" to "geojson"
        )

        // The destination is sent only when the flag is on and both coordinates exist, so a lone
        // latitude is ignored.
        if (context.includeDestinationParameter && context.destinationLatitude != null && context.destinationLongitude != null) {
            payloadOptions["destination"] = "${context.destinationLatitude},${context.destinationLongitude}"
        }

        // Null or empty avoid and road_info values are left out of the body.
        if (!context.avoid.isNullOrEmpty()) {
            payloadOptions["avoid"] = context.avoid
        }

        if (!context.roadInfo.isNullOrEmpty()) {
            payloadOptions["road_info"] = context.roadInfo
        }

        // With a header name set, the access key goes in that header instead of the key argument
        var query: Map<String, String> = mutableMapOf()
        var header: String? = context.accessKey
        // An empty header name counts as unset, so the key stays in the header argument.
        context.apiKeyHeaderName?.let { if (!it.isEmpty()) { query = mapOf(it to context.accessKey); header = null } }

        val body = Gson().toJson(payloadOptions)
            .toRequestBody("application/json; charset=utf-8".toMediaType())

        val service = (getService() as SnapToRoadAPI)
        return service.snapToRoad(query, header, context.option, body)
    }
}
