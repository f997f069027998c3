/*
 * Declares a Retrofit service with two ways to request a route from the same relative path,
 * "navigation/json". Both return a DirectionsResponse wrapped in a Call, which the caller must
 * execute or enqueue. The GET form sends every routing option as a query parameter. The POST form
 * sends only key and option in the query and carries the rest in a JSON body.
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

/**
 * Interface for the NB Navigation API
 */
public interface NBNavigationAPI {

  /**
   * Primitive int and boolean parameters are always put in the query, so callers cannot leave them
   * out. Retrofit skips a String query parameter whose value is null.
   */
  @GET("navigation/json")
  Call<DirectionsResponse> getNavigationRoute(@Header("User-Agent") String userAgent,
      @Query("altcount") int altCount,
      @Query("alternatives") boolean alternatives,
      @Query("debug") boolean debug,
      @Query("departure_time") int departureTime,
      @Query("destination") String destination, @Query("geometry") String geometry,
      @Query("original_shape") String originalShape,
      @Query("original_shape_type") String originalShapeType,
      @Query("key") String key, @Query("mode") String mode, @Query("lang") String lang,
      @Query("origin") String origin,
      @Query("session") String session,
      @Query("steps") boolean steps, @Query("waypoints") String waypoints,
      @Query("travelled_raw_locations") String travelledRawLocations,
      @Query("avoid") String avoid,
      @Query("overview") String overview,
      @Query("approaches") String approaches,
      @Query("truck_size") String truckSize,
      @Query("truck_weight") int truckWeight,
      @Query("bearings") String bearings, @Query("option") String option,
      @Query("unit") String unit, @Query("route_type") String routeType,
      @Query("turn_angle_range") int turnAngleRange,
      @Query("road_info") String roadInfo);

  /**
   * The fixed Content-Type marks the body as JSON. The RequestBody is sent as given, so the caller
   * does the serializing, and any entries in the header map are added alongside User-Agent.
   */
  @Headers({"Content-Type: application/json"})
  @POST("navigation/json")
  Call<DirectionsResponse> postNavigationRoute(@Header("User-Agent") String userAgent,
      @HeaderMap Map<String, String> headers,
      @Query("key") String key,
      @Query("option") String option, @Body RequestBody body);
}
