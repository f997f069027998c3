/*
 * Builds the single snap-to-road request for one SnapToRoadRequestContext by turning its path
 * points, route options and key into a call on SnapToRoadAPI. The parameters are sent as a JSON
 * body rather than as URL query parameters. The access key travels either as a header or as a
 * separate call argument, never as both.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.core.NBService
import ai.garvevel.navigation.core.offroute.SnapToRoadAPI
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import java.util.LinkedHashMap

internal class SnapToRoadService(private val context: SnapToRoadRequestContext) :
    NBService<JsonObject, SnapToRoadAPI>(SnapToRoadAPI::class.java) {

    override fun baseUrl(): String = context.baseUrl

    override fun initializeCall(): Call<JsonObject> = buildCall()

    fun buildCall(): Call<JsonObject> {
        // Points are pipe-joined as "lat,lon", for example "12.9,77.6|12.91,77.61".
        val path = context.points.joinToString("|") { "${it.latitude},${it.longitude}" }
        // toLong truncates each timestamp to whole seconds, so 1700.9 becomes "1700"; the list
        // stays index-aligned with path.
        val timestamps = context.points.joinToString("|") { it.timestampSeconds.toLong().toString() }
        // LinkedHashMap keeps insertion order, so Gson writes the JSON fields in the order they
        // are added here.
        val queryParameters: MutableMap<String, Any?> = LinkedHashMap()
        queryParameters["path"] = path
        queryParameters["timestamps"] = timestamps
        queryParameters["mode"] = context.mode
        queryParameters["unit"] = context.unit ?: "metric"
        queryParameters["geometry"] = "geojson"
        val destinationLatitude = context.destinationLatitude
        val destinationLongitude = context.destinationLongitude
        // The destination is sent only when the config flag is on and both coordinates exist; a
        // single missing coordinate drops it.
        if (context.includeDestinationParameter && destinationLatitude != null && destinationLongitude != null) {
            queryParameters["destination"] = "$destinationLatitude,$destinationLongitude"
        }
        if (!context.avoid.isNullOrEmpty()) {
            queryParameters["avoid"] = context.avoid
        }
        if (!context.roadInfo.isNullOrEmpty()) {
            queryParameters["road_info"] = context.roadInfo
        }
        val headers: MutableMap<String, String> = LinkedHashMap()
        var apiKey: String? = context.accessKey
        val apiKeyHeaderName = context.apiKeyHeaderName
        // With a header name the key goes into the headers instead of the query
        if (!apiKeyHeaderName.isNullOrEmpty()) {
            headers[apiKeyHeaderName] = context.accessKey
            apiKey = null
        }
        // The key argument is null whenever a header name took the key, and the JSON of
        // queryParameters is the request body.
        return (service as SnapToRoadAPI).snapToRoad(
            headers,
            apiKey,
            context.option,
            Gson().toJson(queryParameters).toRequestBody("application/json; charset=utf-8".toMediaType())
        )
    }
}
