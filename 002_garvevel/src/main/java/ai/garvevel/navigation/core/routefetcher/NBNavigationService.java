/*
 * Builds and sends a JSON POST route request, exposed as an AutoValue-style value type whose
 * abstract accessors hold every request option. A builder is filled either with two defaults or by
 * copying a RouteRequestParams, where bearings and truck sizes are flattened into delimited
 * strings and the base URL, key and mode are required. post() turns the accessors into a parameter
 * map, adding some keys only for the flexible profile or non-zero values, and builds headers from
 * the access key, request id and the app's lazily cached package name and signing-certificate
 * fingerprint. It then serializes the map and hands it to the API interface with a User-Agent that
 * is built once when the class loads.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.kits.core.NBService;
import ai.garvevel.kits.directions.models.DirectionsResponse;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.directions.models.RoutingBearing;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.maps.event.EventUtils;
import ai.garvevel.maps.http.HttpIdentifier;
import ai.garvevel.navigation.internal.core.ListJoiner;
import ai.garvevel.navigation.internal.core.ModelTypeAdapterFactory;
import ai.garvevel.navigation.internal.core.ServerConfig;
import ai.garvevel.navigation.internal.core.SigningCertificateFingerprints;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Call;

/**
 * Each option is an abstract accessor filled by the builder; post() reads them all again on every
 * call, so a built instance can be posted repeatedly with the same parameters.
 */
@AutoValue
public abstract class NBNavigationService extends NBService<DirectionsResponse, NBNavigationAPI> {
  /**
   * Computed once in the static initializer and passed with every request; it never changes for
   * the life of the class.
   */
  public static final String userAgent;
  /**
   * Null means not yet looked up; an empty string records a failed lookup, so the lookup is not
   * retried and the header is skipped.
   */
  public static volatile String appPackageName;
  /**
   * Same caching rule as appPackageName: null means not yet read, and an empty string means no
   * fingerprint, so no header is sent.
   */
  public static volatile String signingCertSha1;

  static {
    String uaIdentifer = HttpIdentifier.getIdentifier();

    // Makes sure the server configuration exists; no client id is set, so the CP part is "none".
    if (ServerConfig.instance == null) {
      ServerConfig.instance = new ServerConfig();
    }
    String clientId = null;
    String cpString = (TextUtils.isEmpty(clientId)) ? "none" : null;
    StringBuilder builder = new StringBuilder();
    String osVersion = Build.VERSION.RELEASE;
    // Spaces in device fields are replaced so that each token stays one unbroken word inside the
    // User-Agent.
    String abi = Build.CPU_ABI.replaceAll(" ", "-");
    String mfr = Build.MANUFACTURER.replaceAll(" ", "-");
    String model = Build.MODEL.replaceAll(" ", "_");

    String NBISN = EventUtils.getNbMapId();
    // Captured at class load, so every later request carries this same timestamp rather than its
    // own send time.
    long NBRequestTime = System.currentTimeMillis();
    // With no user id this is empty, which leaves a trailing space at the end of the built string.
    String NBAccessKey = TextUtils.isEmpty(EventUtils.getUserId()) ? "" : "UID/" + EventUtils.getUserId();

    String offlineNavSDK = builder.append("NBMobileSDK/1.0")
        .append(" App/").append(uaIdentifer)
        .append(" SDK/Nbnav-").append("3.0.0-alpha.23")
        .append(" (").append("Android/").append("5ddbb7e03")
        .append("; CP/").append(cpString)
        .append(")").append(" Device/").append("Android-").append(osVersion)
        .append(" (ABI/").append(abi).append("; MFR/").append(mfr).append("-").append(model).append(")")

        .append(" NBID/").append(NBISN)
        .append(" (").append(NBRequestTime).append(")")
        .append(" ").append(NBAccessKey)

        .toString();

    // Build fields can hold characters that are illegal in an HTTP header, so the whole string is
    // filtered before it is stored.
    userAgent = sanitizeHeader(offlineNavSDK);
  }

  public NBNavigationService() {
    super(NBNavigationAPI.class);
  }

  @Override
  public abstract String baseUrl();


  public abstract int alternativeCount();

  public abstract boolean alternatives();

  public abstract boolean debug();

  public abstract int departureTime();

  public abstract Point destination();

  public abstract String geometry();

  public abstract String originalShape();

  public abstract String originalShapeType();

  public abstract String accessKey();

  public abstract String mode();

  public abstract String language();

  public abstract Point origin();

  public abstract String session();

  public abstract String requestId();

  public abstract boolean steps();

  /**
   * Raw list of Point values; convertWayPoints turns it into a "lat,lng|lat,lng" string.
   */
  public abstract List waypoints();

  /**
   * Each entry is read as a double[] and sent as a nested JSON array, not as a string.
   */
  public abstract List travelledRawLocations();

  public abstract List avoid();

  public abstract String overview();
  public abstract List approaches();
  public abstract String truckSize();
  public abstract int truckWeight();
  public abstract String bearings();
  public abstract String profile();

  public abstract String unit();
  public abstract String routeType();

  public abstract boolean crossBorder();
  public abstract float truckAxleLoad();
  public abstract List hazmatType();

  public abstract String allow();

  public abstract List roadInfo();

  /**
   * Boxed so that null can mean "unset"; it is sent only when avoid() also contains the sharp-turn
   * value.
   */
  public abstract Integer turnAngleRange();

  public abstract String prefer();
  public abstract List truckType();


  /**
   * Only the base URL and a zero truck weight are preset; zero keeps truck_weight out of the
   * request body.
   */
  public static Builder builder() {
    NavigationServiceBuilder serviceBuilder = new NavigationServiceBuilder();
    serviceBuilder.baseUrl = "https://api.navigation.example";
    serviceBuilder.truckWeight = 0;
    return serviceBuilder;
  }


  /**
   * Fails fast with NullPointerException when the base URL, key or mode is null, and always forces
   * steps on and debug off. Bearings become "bearing,range;" pairs, e.g. (90,45) and (180,30) give
   * "90,45;180,30;", which is then trimmed.
   */
  public static Builder builder(RouteRequestParams params) {
    String bearingsStr = null;
    if (params.bearings() != null && params.bearings().size() > 0) {
      StringBuilder bearingsBuilder = new StringBuilder();
      for (RoutingBearing bearing : params.bearings()) {
        bearingsBuilder.append(bearing.bearing).append(",").append(bearing.range).append(";");
      }
      bearingsStr = bearingsBuilder.toString();
    }

    String truckSizeStr = null;
    if (params.truckSize() != null && !params.truckSize().isEmpty()) {
      String separator = ",";
      // Example: sizes ["400","250","1000"] become "400,250,1000".
      truckSizeStr = String.join(separator, params.truckSize());
    }

    NavigationServiceBuilder serviceBuilder = new NavigationServiceBuilder();
    String baseUrl = params.baseUrl();
    if (baseUrl == null) {
      throw new NullPointerException("Null baseUrl");
    }
    serviceBuilder.baseUrl = baseUrl;
    String key = params.key();
    if (key == null) {
      throw new NullPointerException("Null key");
    }
    serviceBuilder.key = key;
    String mode = params.mode();
    if (mode == null) {
      throw new NullPointerException("Null mode");
    }
    serviceBuilder.mode = mode;
    serviceBuilder.origin = params.origin();
    serviceBuilder.destination = params.destination();
    serviceBuilder.wayPoints = params.waypoints();
    serviceBuilder.travelledRawLocations = params.travelledRawLocations();
    // A null alternatives flag counts as false.
    serviceBuilder.alternatives = Boolean.TRUE.equals(params.alternatives());
    serviceBuilder.alternativeCount = params.altCount();
    serviceBuilder.approaches = params.approaches();
    serviceBuilder.avoid = params.avoid();
    serviceBuilder.geometry = params.geometry();
    serviceBuilder.originalShape = params.originalShape();
    serviceBuilder.originalShapeType = params.originalShapeType();
    serviceBuilder.lang = params.language();
    serviceBuilder.overview = params.overview();
    serviceBuilder.departureTime = params.departureTime();
    serviceBuilder.truckWeight = params.truckWeight();
    serviceBuilder.truckSize = truckSizeStr;
    // Drops the trailing semicolon added after every pair, so "90,45;180,30;" is sent as
    // "90,45;180,30".
    serviceBuilder.bearings = bearingsStr == null ? null : bearingsStr.substring(0, bearingsStr.length() - 1);
    serviceBuilder.steps = Boolean.TRUE;
    serviceBuilder.debug = Boolean.FALSE;
    // The params' option value becomes the profile, which decides which flexible-only keys post()
    // adds.
    serviceBuilder.option = params.option();
    serviceBuilder.unit = params.unit();
    serviceBuilder.crossBorder = params.crossBorder();
    serviceBuilder.truckAxleLoad = params.truckAxleLoad();
    serviceBuilder.hazmatType = params.hazmatType();

    serviceBuilder.routeType = params.routeType();
    serviceBuilder.allow = params.allow();
    serviceBuilder.roadInfo = params.roadInfo();
    serviceBuilder.turnAngleRange = params.turnAngleRange();
    serviceBuilder.prefer = params.prefer();
    serviceBuilder.truckType = params.truckType();
    return serviceBuilder;
  }

  @SuppressWarnings("deprecation")
  @Override
  public final Call<DirectionsResponse> initializeCall() {
    // Every call the base class makes goes through the same POST path.
    return post();
  }

  @SuppressWarnings("WeakerAccess")
  public final Call<DirectionsResponse> post() {

    // An entry whose value is null is still put here; what ends up in the body then depends on how
    // Gson writes that entry.
    Map<String, Object> params = new ArrayMap<>();
    params.put("altcount", alternativeCount());
    params.put("alternatives", alternatives());
    params.put("debug", debug());
    params.put("departure_time", departureTime());
    params.put("destination", pointToString(destination()));
    params.put("geometry", geometry());
    params.put("mode", mode());
    params.put("lang", language());
    params.put("origin", pointToString(origin()));
    params.put("session", session());
    params.put("steps", steps());
    params.put("waypoints", convertWayPoints(waypoints()));

    List<double[]> travelList = travelledRawLocations();
    // An empty or null list is sent as null; otherwise it is turned into a JSON tree so the arrays
    // are nested, not quoted.
    params.put("travelled_raw_locations", travelList == null || travelList.isEmpty() ?
        null:new Gson().toJsonTree(travelList));

    List<String> avoid = avoid();

    String avoids = null;
    if (avoid != null && !avoid.isEmpty()) {
      // A copy is edited so that removing the U-turn value does not change the list held by this
      // instance.
      List<String> mAvoid = new ArrayList<>(avoid);
      if (avoid.contains(RequestParamConsts.AVOID_UTURN)) {
        // The U-turn avoidance is kept only for the flexible profile and is silently dropped for
        // every other profile.
        if (!TextUtils.equals(profile(), RequestParamConsts.FLEXIBLE)) {
          mAvoid.remove(RequestParamConsts.AVOID_UTURN);
        }
      }

      avoids = ListJoiner.join(mAvoid, "|");
    }

    params.put("avoid", avoids);
    params.put("overview", overview());

    List<String> approaches = approaches();
    String strApproach = null;
    if (approaches != null) {
      strApproach = ListJoiner.join(approaches, ";");
    }
    params.put("approaches", strApproach);
    params.put("truck_size", truckSize());
    // Zero means "unset", so a weight of 0 is never sent.
    if (truckWeight() != 0) {
      params.put("truck_weight", truckWeight());
    }
    params.put("unit", unit());
    params.put("bearings", bearings());

    params.put("original_shape", originalShape());
    params.put("original_shape_type", originalShapeType());

    if (!(hazmatType() == null || hazmatType().isEmpty())) {
      List<String> hazmatTypeList = hazmatType();
      String hazmatTypeStr = null;
      if (hazmatTypeList != null && !hazmatTypeList.isEmpty()) {
        hazmatTypeStr = ListJoiner.join(hazmatTypeList, "|");
      }
      params.put("hazmat_type", hazmatTypeStr);
    }

    // As with truck weight, an axle load of exactly 0 is left out.
    if (truckAxleLoad() != 0) {
      params.put("truck_axle_load", truckAxleLoad());
    }
    params.put("cross_border", crossBorder());
    // route_type is sent only for the flexible profile; for other profiles it is ignored even when
    // set.
    if (TextUtils.equals(profile(), RequestParamConsts.FLEXIBLE)) {
      params.put("route_type", routeType());
    }

    params.put("allow", allow());

    if (!(roadInfo() == null || roadInfo().isEmpty())) {
      List<String> roadInfoList = roadInfo();
      String roadInfoStr = null;
      if (roadInfoList != null && !roadInfoList.isEmpty()) {
        roadInfoStr = ListJoiner.join(roadInfoList, "|");
      }
      params.put("road_info", roadInfoStr);
    }

    List<String> avoidTypeList = avoid();
    // Checks the unfiltered avoid list, and the range is added only when sharp turns are avoided
    // and a range was set.
    if (avoidTypeList != null && avoidTypeList.contains(RequestParamConsts.AVOID_SHARP_TURN)) {
      if (turnAngleRange() != null) {
        params.put("turn_angle_range", turnAngleRange());
      }
    }

    // prefer and truck_type, like route_type, apply only to the flexible profile.
    if (TextUtils.equals(profile(), RequestParamConsts.FLEXIBLE)) {
      if (!TextUtils.isEmpty(prefer())) {
        params.put("prefer", prefer());
      }
      if (!(truckType() == null || truckType().isEmpty())) {
        List<String> truckTypeList = truckType();
        String truckTypeStr = null;
        if (truckTypeList != null && !truckTypeList.isEmpty()) {
          truckTypeStr = ListJoiner.join(truckTypeList, "|");
        }
        params.put("truck_type", truckTypeStr);
      }
    }

    String apiKeyHeaderName = Garvevel.getApiKeyHeaderName();
    Map<String, String> headers = new ArrayMap<>();
    String accessKey = accessKey();
    // The key header is added only when a header name is configured and this request's key equals
    // the globally configured access key; otherwise only the key argument is passed below.
    if (!(TextUtils.isEmpty(apiKeyHeaderName) || !TextUtils.equals(accessKey, Garvevel.getAccessKey()))) {
      headers.put(apiKeyHeaderName, accessKey);
    }
    String requestId = requestId();
    if (!TextUtils.isEmpty(requestId)) {
      headers.put("X-Request-ID", requestId);
    }
    // Filled on first use; a failure to read the context stores "" so later calls do not try
    // again.
    if (appPackageName == null) {
      try {
        appPackageName = Garvevel.getApplicationContext().getPackageName();
      } catch (Exception e) {
        appPackageName = "";
      }
    }

    if (!TextUtils.isEmpty(appPackageName)) {
      headers.put("X-App-Android-Package-ID", appPackageName);
    }
    if (signingCertSha1 == null) {
      try {

        ArrayList<String> signingCertSha1s = SigningCertificateFingerprints.getSigningCertificateFingerprints(Garvevel.getApplicationContext());
        // Only the first fingerprint is used; an empty result is stored as "" so the header is
        // skipped.
        signingCertSha1 = signingCertSha1s.isEmpty() ? "" : signingCertSha1s.get(0);
      } catch (Exception e) {
        signingCertSha1 = "";
      }
    }
    if (!TextUtils.isEmpty(signingCertSha1)) {
      headers.put("X-App-Android-Cert-SHA1", signingCertSha1);
    }
    String paramsStr = new Gson().toJson(params);
    // When a request id is given, the id and the full JSON body are saved as the latest request;
    // apply() writes in the background, and any failure is logged without stopping the request.
    if (!TextUtils.isEmpty(requestId)) {
      try {
        Context applicationContext = Garvevel.getApplicationContext();
        if (applicationContext != null) {
          SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("NBNavigationRequest", Context.MODE_PRIVATE);
          sharedPreferences.edit().putString("last_request_id", requestId).putString("last_request_info", paramsStr).apply();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    RequestBody body = RequestBody.create(paramsStr, MediaType.parse("application/json; charset=utf-8"));

    return getService().postNavigationRoute(userAgent, headers, accessKey, profile(), body);

  }

  /**
   * Scans code points and returns the input unchanged when all are printable ASCII (0x20 to 0x7E).
   * At the first bad one it copies the prefix and replaces every later bad code point with '?', so
   * "MFR/Ü-X" becomes "MFR/?-X".
   */
  private static String sanitizeHeader(String in) {
    for (int i = 0, length = in.length(); i < length; i = in.offsetByCodePoints(i, 1)) {
      int c = in.codePointAt(i);
      if (c <= '\u001f' || c >= '\u007f') {
        // Header is formatted incorrectly. Replace the invalid characters with '?' so the
        // program does not crash.
        Buffer out = new Buffer();
        out.writeUtf8(in, 0, i);
        for (int j = i; j < length; j = in.offsetByCodePoints(j, 1)) {
          int cj = in.codePointAt(j);
          out.writeUtf8CodePoint((cj > '\u001f' && cj < '\u007f') ? cj : '?');
        }
        return out.readUtf8();
      }
    }
    return in;
  }

  public abstract static class Builder {

    public abstract ImmutableNavigationService build();

  }

  @Override
  public final GsonBuilder getGsonBuilder() {
    return new GsonBuilder().registerTypeAdapterFactory(new ModelTypeAdapterFactory());

  }

  @SuppressWarnings("WeakerAccess")
  public static String concatStringsWSep(Iterable<String> strings, String separator) {
    StringBuilder sb = new StringBuilder();
    String sep = "";
    for (String s : strings) {
      sb.append(sep).append(s);
      sep = separator;
    }
    return sb.toString();
  }

  /**
   * Null or empty input gives ""; otherwise bearings are joined with ";" and each one is formatted
   * as "bearing,range".
   */
  public final String convertBearings(List<RoutingBearing> bearings) {
    String bearingsStr = "";
    if (bearings != null) {
      StringBuilder builder = new StringBuilder();
      if (!bearings.isEmpty()) {
        builder.append(formatBearing(bearings.get(0)));
      }

      if (bearings.size() > 1) {
        for (int i = 1; i < bearings.size(); i++) {
          builder.append(";");
          builder.append(formatBearing(bearings.get(i)));
        }
      }
      bearingsStr = builder.toString();
    }
    return bearingsStr;
  }

  public final String pointToString(Point point) {
    // Latitude comes first, using Java's default double formatting; a null point gives "".
    return point != null ? point.latitude() + "," + point.longitude() : "";
  }

  public final String formatBearing(RoutingBearing bearing) {
    // Locale.ROOT keeps the digits ASCII whatever the device locale is.
    return String.format(Locale.ROOT, "%d,%d", bearing.bearing, bearing.range);
  }

  /**
   * Returns null, not "", for a null or empty list, so the waypoints value is null in that case.
   */
  public final String convertWayPoints(List<Point> waypoints) {
    if (waypoints != null && !waypoints.isEmpty()) {
      List<Point> waypointList = new ArrayList(waypoints);
      java.util.List<String> points = new ArrayList(waypointList.size());

      String strLatitude;
      String strLongitude;
      for (Iterator iterator = waypointList.iterator(); iterator.hasNext(); points.add(strLatitude + "," + strLongitude)) {
        Point point = (Point) iterator.next();
        // US symbols make the decimal separator a dot, and "0.######" rounds to at most six
        // decimals and drops trailing zeros: 1.23456789 becomes "1.234568" and 2.50 becomes "2.5".
        DecimalFormat format = new DecimalFormat("0.######", new DecimalFormatSymbols(Locale.US));

        strLatitude = format.format(point.latitude()) + "";

        strLongitude = format.format(point.longitude()) + "";
      }

      return concatStringsWSep(points, "|");
    } else {
      return null;
    }
  }
}
