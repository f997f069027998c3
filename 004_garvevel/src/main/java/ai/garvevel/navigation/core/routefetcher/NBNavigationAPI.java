/*
 * Declares two Retrofit calls to the "navigation/json" path, resolved against the base URL of
 * whatever Retrofit instance creates this interface. The GET call sends every route parameter as a
 * query string parameter. The POST call puts only key and option in the query string and sends the
 * rest in a JSON body. Both return a Call<DirectionsResponse>, which sends nothing until the
 * caller executes or enqueues it.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.kits.directions.models.DirectionsResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface NBNavigationAPI {

  /**
   * The parameters match the NBNavigationService properties, but some query names differ, such as
   * altcount, departure_time, waypoints, truck_size and truck_weight. Points and lists are passed
   * as strings that the caller has already formatted. Retrofit leaves out a query parameter whose
   * value is null, while the int and boolean parameters are always sent.
   */
  @GET("navigation/json")
  Call<DirectionsResponse> navigate(@Header("User-Agent") String userAgent,
                                    @Query("altcount") int altcount,
                                    @Query("alternatives") boolean alternatives,
                                    @Query("debug") boolean debug,
                                    @Query("departure_time") int departureTime,
                                    @Query("destination") String destination,
                                    @Query("geometry") String geometry,
                                    @Query("geometry_type") String geometry_type,
                                    @Query("key") String key,
                                    @Query("mode")String mode,
                                    @Query("lang") String language,
                                    @Query("origin") String origin,
                                    @Query("session") String session,
                                    @Query("steps") boolean steps,
                                    @Query("waypoints") String waypoints,
                                    @Query("avoid") String avoid,
                                    @Query("overview") String overview,
                                    @Query("approaches") String approaches,
                                    @Query("truck_size") String truckSize,
                                    @Query("truck_weight") int truckWeight,
                                    @Query("bearings") String bearings,
                                    @Query("option") String option,
                                    @Query("unit") String units);


  /**
   * The Content-Type header is fixed by the annotation, and the caller must supply a body that is
   * already encoded. Unlike the GET call, only the key and option travel in the query string here.
   */
  @Headers("Content-Type: application/json")
  @POST("navigation/json")
  Call<DirectionsResponse> navigatePost(@Header("User-Agent") String userAgent,
                                        @Query("key") String key,
                                        @Query("option") String option,
                                        @Body RequestBody body);
}
