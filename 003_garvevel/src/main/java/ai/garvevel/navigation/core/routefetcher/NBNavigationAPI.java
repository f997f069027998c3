/*
 * Retrofit interface for the navigation/json endpoint, resolved against the base URL of the
 * Retrofit instance that creates it. Both methods return an unexecuted Call of DirectionsResponse,
 * which the caller runs synchronously or enqueues. navigate sends every option as a query
 * parameter. navigatePost puts only the key and option in the query and sends the route request as
 * a JSON body.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.kits.directions.models.DirectionsResponse;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface NBNavigationAPI {
    /**
     * Retrofit omits query parameters whose value is null, so unused String options can be passed
     * as null. The int and boolean parameters are primitives and are always sent, including 0 and
     * false.
     */
    @GET("navigation/json")
    Call<DirectionsResponse> navigate(@Header("User-Agent") String userAgent,
                                      @Query("altcount") int altcount,
                                      @Query("alternatives") boolean alternatives,
                                      @Query("debug") boolean debug,
                                      @Query("departure_time") int departure_time,
                                      @Query("destination") String destination,
                                      @Query("geometry") String geometry,
                                      @Query("original_shape") String original_shape,
                                      @Query("original_shape_type") String original_shape_type,
                                      @Query("key") String key,
                                      @Query("mode") String mode,
                                      @Query("lang") String lang,
                                      @Query("origin") String origin,
                                      @Query("session") String sessionId,
                                      @Query("steps") boolean steps,
                                      @Query("waypoints") String waypoints,
                                      @Query("travelled_raw_locations") String travelledRawLocations,
                                      @Query("avoid") String avoid,
                                      @Query("overview") String overview,
                                      @Query("approaches") String approaches,
                                      @Query("truck_size") String truck_size,
                                      @Query("truck_weight") int truck_weight,
                                      @Query("bearings") String bearings,
                                      @Query("option") String option,
                                      @Query("unit") String unit,
                                      @Query("route_type") String route_type,
                                      @Query("turn_angle_range") int turn_angle_range,
                                      @Query("road_info") String road_info
    );

    /**
     * Content-Type is fixed to JSON by the static header; entries in the headers map are added per
     * call alongside the User-Agent.
     */
    @POST("navigation/json")
    @Headers("Content-Type: application/json")
    Call<DirectionsResponse> navigatePost(
            @Header("User-Agent") String userAgent,
            @HeaderMap Map<String, String> headers,
            @Query("key") String key,
            @Query("option") String option,
            @Body RequestBody body
    );
}
