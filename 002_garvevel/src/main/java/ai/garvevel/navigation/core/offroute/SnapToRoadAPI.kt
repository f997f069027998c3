/*
 * Declares a Retrofit POST to snapToRoads/json that sends a JSON body, an API key and an option as
 * query parameters, plus caller-supplied headers, and returns the response as a JSON object.
 */
package ai.garvevel.navigation.core.offroute

import com.google.gson.JsonObject

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

// Retrofit service interface for snap to road API
interface SnapToRoadAPI {
    @Headers("Content-Type: application/json")
    @POST("snapToRoads/json")
    fun snapToRoad(
        @HeaderMap extraHeaders: Map<String, String>,
        @Query("key") apiKey: String?,
        @Query("option") option: String?,
        @Body requestBody: RequestBody
    ): Call<JsonObject>
}
