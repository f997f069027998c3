/*
 * Describes one route request as an immutable AutoValue object and turns it into a Retrofit call
 * against NBNavigationAPI. builder() starts from defaults, while builder(RouteRequestParams)
 * copies a request object and pre-joins bearings and truck size into strings. When NBService asks
 * for the call through initializeCall, post() gathers the options into a map and converts points
 * and lists with the private helpers. It then serialises the map to a JSON body and sends it with
 * a shared User-Agent string and an optional key header. The User-Agent is computed once per class
 * load and reused by every request.
 */
package ai.garvevel.navigation.core.routefetcher;

import a.b_2;

import ai.garvevel.kits.core.NBService;
import ai.garvevel.kits.directions.models.DirectionsResponse;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.directions.models.RoutingBearing;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.maps.event.EventUtils;
import ai.garvevel.maps.http.HttpIdentifier;
import ai.garvevel.navigation.core.BuildConfig;
import ai.garvevel.navigation.core.utils.StringConvertUtils;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import b.a_2;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Call;

/**
 * The class used to make navigation route requests.
 */
@AutoValue
public abstract class NBNavigationService extends NBService<DirectionsResponse, NBNavigationAPI> {

  /**
   * Built once when the class loads, so the timestamp in it records that moment and not the time
   * of each request. Spaces in the ABI, manufacturer and model become underscores so each stays
   * one token, and the userid part is left out when the user id is empty. toHumanReadableAscii
   * then turns any non-printable-ASCII character into '?', since HTTP header values must be ASCII.
   */
  private static final String userAgentString = toHumanReadableAscii(
          String.format("MobileSDK/%s %s (%s) Android/%s (%s) nbid/%s (%s) %s %s %s",
          HttpIdentifier.getIdentifier(),
          BuildConfig.NB_NAV_EVENT_UER_AGENT, BuildConfig.GIT_REVISION_SHORT,
          Build.VERSION.SDK_INT, Build.CPU_ABI.replaceAll(" ", "_"),
          EventUtils.getNbMapId(),
          System.currentTimeMillis(),
          Build.MANUFACTURER.replaceAll(" ", "_"),
          Build.MODEL.replaceAll(" ", "_"),
          TextUtils.isEmpty(EventUtils.getUserId()) ? "" : "userid/"+EventUtils.getUserId()));


  /**
   * Constructor for the navigation service.
   */
  public NBNavigationService() {
    super(NBNavigationAPI.class);
  }

  @Override
  protected abstract String baseUrl();

  abstract int alternativeCount();
  abstract boolean alternatives();
  abstract boolean debug();
  abstract int departureTime();
  @Nullable
  abstract Point destination();
  @Nullable
  abstract String geometry();

  @Nullable
  abstract String originalShape();

  @Nullable
  abstract String originalShapeType();

  abstract String key();
  abstract String mode();
  @Nullable
  abstract String lang();
  @Nullable
  abstract Point origin();
  @Nullable
  abstract String session();

  abstract boolean steps();

  @Nullable
  abstract List<Point> wayPoints();

  @Nullable
  abstract List<TravelledRawLocation> travelledRawLocations();
  @Nullable
  abstract List<String> avoid();
  @Nullable
  abstract String overview();


  @Nullable
  abstract List<String> approaches();

  @Nullable
  abstract String truckSize();
  abstract int truckWeight();

  @Nullable
  abstract String bearings();

  @Nullable
  abstract String option();
  @Nullable
  abstract String unit();
  @Nullable
  abstract String routeType();

  abstract boolean crossBorder();

  abstract float truckAxleLoad();

  @Nullable
  abstract List<String> hazmatType();
  /**
   * @return this builder for chaining options together
   */
  public static Builder builder() {
    // Only baseUrl and truckWeight get defaults here. Key, mode, the boolean flags,
    // alternativeCount, departureTime and truckAxleLoad must still be set before build().
    return new AutoValue_NBNavigationService.Builder()
        .baseUrl("https://api.navigation.example")
            .truckWeight(0);
  }

  public static Builder builder(RouteRequestParams requestParams) {

    // Each bearing is appended as "bearing,range;" and the last ';' is cut off below, e.g.
    // (100,45) and (80,10) give "100,45;80,10". A null or empty list leaves the value null, so no
    // bearings are sent.
    StringBuilder bearingLists = null;
    if (requestParams.bearings() != null && requestParams.bearings().size() > 0){
      bearingLists = new StringBuilder();
      for (RoutingBearing bearing : requestParams.bearings()){
        bearingLists.append(bearing.bearing);
        bearingLists.append(",");
        bearingLists.append(bearing.range);
        bearingLists.append(";");
      }
    }

    String trunkSize = null;
    // Truck size entries are joined with commas, e.g. ["400","250","300"] gives "400,250,300". A
    // null or empty list stays null.
    if (requestParams.truckSize() != null && !requestParams.truckSize().isEmpty()){
      trunkSize = String.join(",",requestParams.truckSize());
    }


    // Requests built this way always have steps true and debug false. Session is not set and stays
    // null.
    return new AutoValue_NBNavigationService.Builder()
            .baseUrl(requestParams.baseUrl())
            .key(requestParams.key())
            .mode(requestParams.mode())
            .origin(requestParams.origin())
            .destination(requestParams.destination())
            .wayPoints(requestParams.waypoints())
            .travelledRawLocations(requestParams.travelledRawLocations())
            .alternatives(requestParams.alternatives())
            .alternativeCount(requestParams.altCount())
            .approaches(requestParams.approaches())
            .avoid(requestParams.avoid())
            .geometry(requestParams.geometry())
            .originalShape(requestParams.originalShape())
            .originalShapeType(requestParams.originalShapeType())
            .lang(requestParams.language())
            .overview(requestParams.overview())
            .departureTime(requestParams.departureTime())
            .truckWeight(requestParams.truckWeight())
            .truckSize(trunkSize)
            .bearings(bearingLists == null ? null : bearingLists.substring(0,bearingLists.length() - 1))
            .steps(true)
            .debug(false)
            .option(requestParams.option())
            .unit(requestParams.unit())
            .crossBorder(requestParams.crossBorder())
            .truckAxleLoad(requestParams.truckAxleLoad())
            .hazmatType(requestParams.hazmatType())
            .routeType(requestParams.routeType());
  }

  @Override
  protected Call<DirectionsResponse> initializeCall() {
    // Every request from this service is sent as a POST built by post().
    return post();
  }

  private Call<DirectionsResponse> get() {
    return getService().navigate(userAgentString,
            alternativeCount(),
            alternatives(),
            debug(),
            departureTime(),
            pointToString(destination()),
            geometry(),
            originalShape(),
            originalShapeType(),
            key(),
            mode(),
            lang(),
            pointToString(origin()),
            session(),
            steps(),
            convertWayPoints(wayPoints()),
            null,
            convertAvoid(avoid()),
            overview(),
            convertApproaches(approaches()),
            truckSize(),
            truckWeight(),
            bearings(),
            option(),
            unit(),
            routeType()
    );
  }

  /**
   * Construct a post request. The body of the request contains information which is in GET request
   * goes behind the url.
   *
   * @return the retrofit call
   */
  public Call<DirectionsResponse> post() {

    // Gson drops null map values unless serializeNulls is on, so entries whose value is null are
    // left out of the JSON and unset optional fields never reach the server. Origin and
    // destination differ: a missing point becomes an empty string and is still sent.
    Map<String, Object> params = new ArrayMap<>();
    params.put("altcount",alternativeCount());
    params.put("alternatives",alternatives());
    params.put("debug",debug());
    params.put("departure_time",departureTime());
    params.put("destination",pointToString(destination()));
    params.put("geometry",geometry());
    params.put("mode",mode());
    params.put("lang",lang());
    params.put("origin",pointToString(origin()));
    params.put("session",session());
    params.put("steps",steps());
    params.put("waypoints",convertWayPoints(wayPoints()));
    params.put("travelled_raw_locations",convertTravelledRawLocations(travelledRawLocations()));
    params.put("avoid",convertAvoid(avoid()));
    params.put("overview",overview());
    params.put("approaches",convertApproaches(approaches()));
    params.put("truck_size",truckSize());
    // Zero truck weight and zero axle load count as unset and are omitted, as is a null or empty
    // hazmat list.
    if (truckWeight() != 0) {
      params.put("truck_weight", truckWeight());
    }
    params.put("unit",unit());
    params.put("bearings",bearings());
    params.put("original_shape",originalShape());
    params.put("original_shape_type",originalShapeType());
    if (hazmatType() != null && !hazmatType().isEmpty()){
      params.put("hazmat_type",convertHazmatType(hazmatType()));
    }
    if (truckAxleLoad() != 0){
      params.put("truck_axle_load",truckAxleLoad());
    }
    params.put("cross_border",crossBorder());

    // When Garvevel names an API-key header, the access key from Garvevel is sent in that header
    // and null is passed in place of key(). Otherwise headerMap stays empty and key() is passed as
    // the key argument.
    String headerKey = Garvevel.getApiKeyHeaderName();
    String urlKey = key();
    Map<String,Object>  headerMap = new ArrayMap<>();
    if (!TextUtils.isEmpty(headerKey)){
      headerMap.put(headerKey,Garvevel.getAccessKey());
      urlKey = null;
    }

    // route_type is only added for the "flexible" option and is dropped for any other option.
    if (TextUtils.equals(option(),"flexible")){
      params.put("route_type",routeType());
    }

    Gson gson = new Gson();
    String json = gson.toJson(params);
    RequestBody body = RequestBody.create(json,
            MediaType.parse("application/json; charset=utf-8"));
    return getService().navigatePost(userAgentString, headerMap, urlKey, option(), body);
  }

  /**
   * Returns null for a null or empty list. The list is copied first, so removing "uturn" leaves
   * the caller's list untouched. remove drops only the first "uturn" if it appears more than once.
   */
  private String convertAvoid(List<String> avoidList){
    if (avoidList == null || avoidList.isEmpty()){
      return null;
    }

    List<String> cloned = new ArrayList<>(avoidList);
    if (cloned.contains("uturn") && !TextUtils.equals(option(), "flexible")){
      //Only flexible route can support uturn feature
      cloned.remove("uturn");
    }

    return StringConvertUtils.convertStringList(cloned);
  }

  /**
   * Unlike the avoid and hazmat helpers, an empty list is still converted; only null gives null.
   */
  private String convertApproaches(List<String> approachList){
    if (approachList != null ){
      return StringConvertUtils.convertStringList(approachList, ";");
    }
    return null;
  }

  private String convertHazmatType(List<String> hazmatTypes){
    if (hazmatTypes == null || hazmatTypes.isEmpty()){
      return null;
    }

    return StringConvertUtils.convertStringList(hazmatTypes);
  }






  /**
   * Writes latitude first, e.g. latitude 1.3 and longitude 103.8 give "1.3,103.8". A null point
   * gives an empty string, not null.
   */
  private String pointToString(Point latlon) {
    if ( latlon != null) {
      return String.format("%s,%s", latlon.latitude(), latlon.longitude());
    }
    return "";
  }

  /**
   * Convert the bearings to string format, e.g. "100,45;80,10".
   * @return the bearings joined by semicolons, or an empty string
   */
  public String convertBearings(List<RoutingBearing> routingBearings){
    // A null list gives "", and an empty list also gives "" by way of foldBearings.
    return routingBearings == null ? "" : foldBearings(routingBearings);
  }

  /**
   * The first bearing is written without a prefix and each later one with a leading ';', so no
   * trailing separator is left.
   */
  private String foldBearings(List<RoutingBearing> routingBearings){
    StringBuilder bearings = new StringBuilder();
    if (routingBearings != null) {
      if(!routingBearings.isEmpty()){
        bearings.append(formatBearing(routingBearings.get(0)));
      }

      if(routingBearings.size()>1){
        for(int index=1; index<routingBearings.size(); index++){
          bearings.append(";");
          bearings.append(formatBearing(routingBearings.get(index)));
        }
      }
    }
    return bearings.toString();
  }

  private String formatBearing(RoutingBearing routingBearing){
    // %d accepts only integral values, so bearing and range must be integer-typed or format throws
    // IllegalFormatConversionException.
    return String.format("%d,%d",routingBearing.bearing,routingBearing.range);
  }

  @Nullable
  private String convertWayPoints(List<Point> points) {
    if (points == null || points.isEmpty()) {
      return null;
    }
    final List<String> locations = new ArrayList<>();
    for (Point point : points) {
      locations.add(convertLocation(point));
    }

    return concatStringsWSep(locations, "|");
  }

  @Nullable
  private JsonElement convertTravelledRawLocations(List<TravelledRawLocation> travelledRawLocation) {
    if (travelledRawLocation == null || travelledRawLocation.isEmpty()) {
      return null;
    }
    Gson gson = new Gson();
    return gson.toJsonTree(travelledRawLocation);
  }

  private String convertLocation(Point point) {
    return String.format(Locale.US, "%s,%s",
            a_2.a(point.latitude()),
            a_2.a(point.longitude()));
  }

  /**
   * The separator is written before every element but the first, e.g. ["a","b","c"] with "|" gives
   * "a|b|c". An empty iterable gives "".
   */
  public static String concatStringsWSep(Iterable<String> strings, String separator) {
    StringBuilder stringBuilder = new StringBuilder();
    String sep = "";
    for(String s: strings) {
      stringBuilder.append(sep).append(s);
      sep = separator;
    }
    return stringBuilder.toString();
  }



  /**
   * Keeps the parent's Gson settings and registers one more type adapter factory on top of them.
   */
  @Override
  protected GsonBuilder getGsonBuilder() {
    return super.getGsonBuilder()
        .registerTypeAdapterFactory(b_2.a());
  }

  /**
   * Returns s unchanged when every code point is printable ASCII, from space to '~'. At the first
   * other code point it copies the checked prefix, then turns each remaining non-printable code
   * point into one '?'. A surrogate pair therefore yields a single '?', e.g. "Café X" gives "Caf?
   * X".
   */
  static String toHumanReadableAscii(String s) {
    // Last index of a character that does not need to be encoded.
    int i = 0;
    int length = s.length();

    while (i < length) {
      int c = s.codePointAt(i);
      if ((' ' <= c && c <= '~')) {
        i += Character.charCount(c);
        continue;
      }

      // This character isn't printable ASCII. We'll build a string.
      Buffer out = new Buffer();
      out.writeUtf8(s, 0, i);

      while (i < length) {
        c = s.codePointAt(i);
        out.writeUtf8CodePoint((' ' <= c && c <= '~') ? c : '?');
        i += Character.charCount(c);
      }

      return out.readUtf8();
    }

    return s;
  }

  /**
   * This builder is used to construct custom {@link NBNavigationService} objects.
   */
  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder baseUrl(String baseUrl);
    public abstract Builder alternativeCount(int param);
    public abstract Builder alternatives(boolean param);
    public abstract Builder debug(boolean param);
    public abstract Builder departureTime(int param);
    public abstract Builder destination(Point param);
    public abstract Builder geometry(String param);

    public abstract Builder originalShape(String param);

    public abstract Builder originalShapeType(String param);
    public abstract Builder key(String param);
    public abstract Builder mode(String param);
    public abstract Builder lang(String param);
    public abstract Builder origin(Point param);
    public abstract Builder session(String param);
    public abstract Builder steps(boolean param);
    public abstract Builder wayPoints(List<Point> param);

    public abstract Builder travelledRawLocations(List<TravelledRawLocation> param);
    public abstract Builder avoid(List<String> param);
    public abstract Builder overview(String param);
    public abstract Builder approaches(List<String> param);
    public abstract Builder truckSize(String param);
    public abstract Builder truckWeight(int param);

    public abstract Builder bearings(String param);
    public abstract Builder option(String param);
    public abstract Builder unit(String param);
    public abstract Builder crossBorder(boolean param);
    public abstract Builder truckAxleLoad(float param);
    public abstract Builder hazmatType(List<String> param);
    public abstract Builder routeType(String param);

    /**
     * Build a new {@link NBNavigationService} object
     */
    public abstract NBNavigationService build();
  }
}
