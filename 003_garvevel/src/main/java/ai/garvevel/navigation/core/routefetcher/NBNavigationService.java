/*
 * Turns a set of routing parameters into a Retrofit call against the routing API. The AutoValue
 * builder collects the parameters, either one by one or copied from a RouteRequestParams, and
 * initializeCall always takes the POST path. There, post() gathers the parameters into an options
 * map, serializes it to JSON, and adds key, request-id, package and certificate headers. One user
 * agent string is built when the class loads and shared by every request, while the package name
 * and certificate SHA1 are looked up lazily and cached in static fields.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.kits.core.NBService;
import ai.garvevel.kits.directions.DirectionsAdapterFactory;
import ai.garvevel.kits.directions.models.DirectionsResponse;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.directions.models.RoutingBearing;
import ai.garvevel.kits.directions.utils.FormatUtils;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.maps.event.EventUtils;
import ai.garvevel.maps.http.HttpIdentifier;
import ai.garvevel.navigation.core.utils.StringConvertUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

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
 * Routing request service that builds and sends navigation requests.
 */
@AutoValue
public abstract class NBNavigationService
        extends NBService<DirectionsResponse, NBNavigationAPI>
{

    /**
     * Null means not looked up yet; once set, even to an empty string after a failure, the value
     * is reused by every instance for the life of the process.
     */
    private static volatile String sCachedPackageName;

    /**
     * Same lazy caching as the package name: an empty string records a failed or empty lookup, so
     * it is never retried.
     */
    private static volatile String sCachedSHA1;

    /**
     * Computed once in the static block, so the timestamp and user id it carries are those at
     * class load, not at request time.
     */
    private static final String userAgentString;
    static {
        String NBNavVersion = "Nbnav-" + "3.0.0-alpha.22";
        String gitRevision = "aa2236b74";
        // The String.format call below fills this format's eleven placeholders positionally with
        // its eleven arguments, so adding a field means changing both together.
        String userAgent = "NBMobileSDK/1.0 App/%s SDK/%s (Android/%s; CP/%s) Device/Android-%s (ABI/%s; MFR/%s-%s) NBID/%s (%s) %s";

        String app = HttpIdentifier.getIdentifier();
        String crossPlatformInfo = RoutingAPIUtils.getCrossPlatformInfo();
        // TextUtils.isEmpty treats null as empty, so missing cross-platform info is sent as 'none'
        // rather than as a blank or 'null' slot.
        if (TextUtils.isEmpty(crossPlatformInfo)) {
            crossPlatformInfo = "none";
        } else {
            crossPlatformInfo = RoutingAPIUtils.getCrossPlatformInfo();
        }
        String androidVersion = Build.VERSION.RELEASE;
        String abi = Build.CPU_ABI.replaceAll(" ", "-");
        String manufacturer = Build.MANUFACTURER.replaceAll(" ", "-");
        String device = Build.MODEL.replaceAll(" ", "_");
        String nbId = EventUtils.getNbMapId();
        Long timestamp = System.currentTimeMillis();
        // The UID segment is included only when a user id is set at class load; otherwise the last
        // placeholder becomes an empty string.
        String userId = TextUtils.isEmpty(EventUtils.getUserId()) ? "" : ("UID/" + EventUtils.getUserId());

        // Passing the string through toHumanReadableAscii turns any non-printable or non-ASCII
        // character, such as one in a device model name, into '?', so the value stays usable as an
        // HTTP header.
        userAgentString =
                toHumanReadableAscii(String.format(userAgent, app, NBNavVersion, gitRevision, crossPlatformInfo, androidVersion, abi, manufacturer, device, nbId, timestamp, userId));
    }

    public NBNavigationService()
    {
        super(NBNavigationAPI.class);
    }


    /**
     * Keeps only the latest request: both keys are overwritten each time, apply() writes in the
     * background, and any failure is printed rather than thrown, so it never stops the request
     * from being sent.
     */
    private void saveRequestMetadata(String requestId, String requestBody) {
        try {
            Context context = Garvevel.getApplicationContext();
            if (context != null) {
                SharedPreferences prefs = context.getSharedPreferences("NBNavigationRequest", Context.MODE_PRIVATE);
                prefs.edit()
                        .putString("last_request_id", requestId)
                        .putString("last_request_info", requestBody)
                        .apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Query-string form of the request. The arguments are positional and must stay in the order of
     * NBNavigationAPI.navigate's parameters; it uses the same converters as post().
     */
    private Call<DirectionsResponse> get()
    {
        return getService().navigate(
                userAgentString,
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
                routeType(),
                turnAngleRange(),
                convertRoadInfo(roadInfo()));
    }

    /**
     * Null and empty lists both give null, so post() can leave road_info out entirely.
     */
    private String convertRoadInfo(List<String> values) {
        if (values != null && !values.isEmpty()) {
            return StringConvertUtils.convertStringList(values);
        }
        return null;
    }

    /**
     * Works on a copy, so the builder's list is untouched. 'uturn' is dropped unless option is
     * 'flexible'; for example, ['toll','uturn'] with a null option leaves only 'toll' to be
     * joined. remove(Object) drops only the first occurrence.
     */
    private String convertAvoid(List<String> values) {
        if (values != null && !values.isEmpty()) {
            List<String> newAvoid = new ArrayList<>(values);
            // "uturn" is only sent with the flexible option
            if (newAvoid.contains("uturn") && !TextUtils.equals(option(), "flexible")) {
                newAvoid.remove("uturn");
            }
            return StringConvertUtils.convertStringList(newAvoid);
        }
        return null;
    }

    /**
     * Unlike the other list converters, an empty list is not turned into null; it is still joined,
     * with ';' between entries.
     */
    private String convertApproaches(List<String> values) {
        if (values != null) {
            return StringConvertUtils.convertStringList(values, ";");
        }
        return null;
    }


    /**
     * Null gives an empty string rather than null; otherwise foldBearings joins the entries, so
     * bearings (90,45) and (180,30) become '90,45;180,30'.
     */
    public String convertBearings(List<RoutingBearing> bearings) {
        return bearings != null ? this.foldBearings(bearings) : "";
    }

    /**
     * The first entry is written bare and every later one is prefixed with ';', so there is no
     * leading or trailing separator; an empty list gives ''.
     */
    private String foldBearings(List<RoutingBearing> bearings) {
        StringBuilder builder = new StringBuilder();
        if (bearings != null) {
            if (!bearings.isEmpty()) {
                builder.append(this.formatBearing(bearings.get(0)));
            }
            if (bearings.size() > 1) {
                for(int i = 1; i < bearings.size(); ++i) {
                    builder.append(";");
                    builder.append(this.formatBearing(bearings.get(i)));
                }
            }
        }
        return builder.toString();
    }

    /**
     * Serializes the locations as a JSON array tree, so they nest as objects inside the body; null
     * or empty gives null, which drops the key.
     */
    private JsonElement convertTravelledRawLocations(List<TravelledRawLocation> travelledRawLocations) {
        if (travelledRawLocations != null && !travelledRawLocations.isEmpty()) {
          return new Gson().toJsonTree(travelledRawLocations);
        }
        return null;
    }

    /**
     * Writes latitude before longitude: a point at longitude 103.8, latitude 1.3 becomes
     * '1.3,103.8'. A null point gives an empty string, so the key is still sent, but empty.
     */
    public String pointToString(Point point) {
        String locString = "";
        if (point != null) {
            Double longitude = point.longitude();
            Double latitude = point.latitude();
            locString = String.format("%s,%s", latitude, longitude);
        }

        return locString;
    }


    /**
     * Locale.ROOT keeps the digits ASCII whatever the device locale; %d requires bearing and range
     * to be integral values.
     */
    public String formatBearing(RoutingBearing bearing) {
        return String.format(Locale.ROOT, "%d,%d", bearing.bearing, bearing.range);
    }

    /**
     * Copies the list before iterating, formats each point as 'lat,lon' and joins the results with
     * '|', so two points give 'lat1,lon1|lat2,lon2'; null or empty gives null.
     */
    public String convertWayPoints(List<Point> waypoints) {
        if (waypoints != null && !waypoints.isEmpty()) {
            waypoints = new ArrayList<>(waypoints);
            List<String> locations = new ArrayList<>(waypoints.size());
            Iterator iterator = waypoints.iterator();

            while(iterator.hasNext()) {
                Point location = (Point)iterator.next();
                locations.add(convertLocation(location));
            }

            return concatStringsWSep(locations, "|");
        } else {
            return null;
        }
    }

    private String convertLocation(Point location) {
        Locale us = Locale.US;
        String lat = FormatUtils.formatCoordinate(location.latitude());
        String lon = FormatUtils.formatCoordinate(location.longitude());
        return String.format(us, "%s,%s", lat, lon);
    }

    public static String concatStringsWSep(Iterable<String> strings, String separator) {
        StringBuilder builder = new StringBuilder();
        String sep = "";

        String s;
        // sep starts empty, and the loop's update step sets it to the separator after the first
        // element. So ['a','b','c'] with '|' gives 'a|b|c', and an empty iterable gives ''.
        for(Iterator iterator = strings.iterator(); iterator.hasNext(); sep = separator) {
            s = (String)iterator.next();
            builder.append(sep).append(s);
        }

        return builder.toString();
    }

    private String convertHazmatType(List<String> hazmatType) {
        if (hazmatType != null && !hazmatType.isEmpty()) {
            return StringConvertUtils.convertStringList(hazmatType);
        }
        return null;
    }

    private String convertTruckType(List<String> truckType) {
        if (truckType != null && !truckType.isEmpty()) {
            return StringConvertUtils.convertStringList(truckType, "|");
        }
        return null;
    }

    /**
     * Replaces every code point outside printable ASCII with '?'.
     */
    static String toHumanReadableAscii(String s) {
        int codePoint;
        // Fast path: scans the code points and returns s itself if all lie in 32..126. At the
        // first one outside that range, the prefix is copied into an okio Buffer and every
        // remaining code point is written as itself or as 63 ('?'); 'Café\tX' becomes 'Caf??X'.
        // Stepping by charCount turns a surrogate pair into one '?'.
        for(int i = 0; i < s.length(); i += Character.charCount(codePoint)) {
            codePoint = s.codePointAt(i);
            if (codePoint <= 31 || codePoint >= 127) {
                Buffer buffer = new Buffer();
                buffer.writeUtf8(s, 0, i);

                for(int j = i; j < s.length(); j += Character.charCount(codePoint)) {
                    codePoint = s.codePointAt(j);
                    buffer.writeUtf8CodePoint(codePoint > 31 && codePoint < 127 ? codePoint : 63);
                }

                return buffer.readUtf8();
            }
        }

        return s;
    }

    /**
     * 获取缓存的包名
     */
    private static String getCachedPackageName() {
        // Any exception, for example from a null application context, caches an empty string, so
        // the lookup is not repeated and post() simply skips the header.
        if (sCachedPackageName == null) {
            try {
                sCachedPackageName = Garvevel.getApplicationContext().getPackageName();
            } catch (Exception e) {
                sCachedPackageName = "";
            }
        }
        return sCachedPackageName;
    }

    /**
     * 获取缓存的 SHA1
     */
    private static String getCachedSHA1() {
        if (sCachedSHA1 == null) {
            try {
                List<String> sha1List = AppCertFingerFinder.getSigningCertSha1KeytoolStyle(Garvevel.getApplicationContext());
                // Only the first fingerprint is used; a null or empty list is cached as an empty
                // string, which post() treats as no header.
                sCachedSHA1 = (sha1List != null && !sha1List.isEmpty()) ? sha1List.get(0) : "";
            } catch (Exception e) {
                sCachedSHA1 = "";
            }
        }
        return sCachedSHA1;
    }


    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder baseUrl(String baseUrl);

        public abstract Builder alternativeCount(int alternatives);

        public abstract Builder alternatives(boolean alternatives);

        public abstract Builder debug(boolean debug);

        public abstract Builder departureTime(int departureTime);

        public abstract Builder destination(Point destination);

        public abstract Builder geometry(String geometry);

        public abstract Builder originalShape(String originalShape);

        public abstract Builder originalShapeType(String originalShapeType);

        public abstract Builder key(String key);

        public abstract Builder mode(String profile);

        public abstract Builder lang(String language);

        public abstract Builder origin(Point origin);

        public abstract Builder session(String session);

        public abstract Builder requestId(String requestId);

        public abstract Builder steps(boolean steps);

        public abstract Builder wayPoints(List<Point> waypoints);

        public abstract Builder travelledRawLocations(List<TravelledRawLocation> travelledRawLocations);

        public abstract Builder avoid(List<String> avoid);

        public abstract Builder overview(String overview);

        public abstract Builder approaches(List<String> approaches);

        public abstract Builder truckSize(String truckSize);

        public abstract Builder truckWeight(int truckWeight);

        public abstract Builder bearings(String bearings);

        public abstract Builder option(String option);

        public abstract Builder unit(String unit);

        public abstract Builder crossBorder(boolean crossBorder);

        public abstract Builder truckAxleLoad(float truckAxleLoad);

        public abstract Builder hazmatType(List<String> hazmatType);

        public abstract Builder routeType(String routeType);

        public abstract Builder allow(String allow);

        public abstract Builder roadInfo(List<String> roadInfo);

        public abstract Builder turnAngleRange(Integer turnAngleRange);

        public abstract Builder prefer(String prefer);

        public abstract Builder truckType(List<String> truckType);

        public abstract NBNavigationService build();
    }

    @Override
    abstract protected String baseUrl();

    protected abstract int alternativeCount();

    protected abstract boolean alternatives();

    protected abstract boolean debug();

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

    @Nullable
    abstract String requestId();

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

    /**
     * Zero means unset: post() sends truck_weight only when it is non-zero, and builder() defaults
     * it to 0.
     */
    abstract int truckWeight();

    /**
     * Already a formatted 'bearing,range;...' string; builder(RouteRequestParams) builds it and
     * post() sends it as given.
     */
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

    @Nullable
    abstract String allow();

    @Nullable
    abstract List<String> roadInfo();

    @Nullable
    abstract Integer turnAngleRange();

    @Nullable
    abstract String prefer();

    @Nullable
    abstract List<String> truckType();

    @Override
    protected GsonBuilder getGsonBuilder() {
        return super.getGsonBuilder().registerTypeAdapterFactory(DirectionsAdapterFactory.create());
    }

    @Override
    protected Call<DirectionsResponse> initializeCall() {
        return post();
    }

    /**
     * Presets only the default base URL and a zero truck weight; every other required property
     * must still be set before build().
     */
    public static Builder builder() {
        return (new AutoValue_NBNavigationService.Builder()).baseUrl("https://api.garvevel.io").truckWeight(0);
    }

    public static Builder builder(RouteRequestParams requestParams) {
        StringBuilder bearings = null;
        // Each bearing is written as 'bearing,range;' and the final ';' is cut off below, so
        // (90,45),(180,30) gives '90,45;180,30;' and then '90,45;180,30'. A null or empty list
        // leaves bearings null.
        if (requestParams.bearings() != null && requestParams.bearings().size() > 0) {
            bearings = new StringBuilder();
            for (RoutingBearing bearing : requestParams.bearings()) {
                bearings.append(bearing.bearing);
                bearings.append(",");
                bearings.append(bearing.range);
                bearings.append(";");
            }
        }

        String convertedTruckType = null;
        // truckSize values are joined with commas, so ['200','210','600'] becomes '200,210,600';
        // null or empty leaves truck_size unset.
        if (requestParams.truckSize() != null && !requestParams.truckSize().isEmpty()) {
            convertedTruckType = String.join(",", requestParams.truckSize());
        }

        // Boolean.TRUE.equals maps a null alternatives flag to false. Here steps is always true
        // and debug always false, and session and requestId are left unset.
        return new AutoValue_NBNavigationService.Builder().baseUrl(requestParams.baseUrl())
                .key(requestParams.key())
                .mode(requestParams.mode())
                .origin(requestParams.origin())
                .destination(requestParams.destination())
                .wayPoints(requestParams.waypoints())
                .travelledRawLocations(requestParams.travelledRawLocations())
                .alternatives(Boolean.TRUE.equals(requestParams.alternatives()))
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
                .truckSize(convertedTruckType)
                .bearings(bearings != null ? bearings.substring(0, bearings.length() - 1) : null)
                .steps(true)
                .debug(false)
                .option(requestParams.option())
                .unit(requestParams.unit())
                .crossBorder(requestParams.crossBorder())
                .truckAxleLoad(requestParams.truckAxleLoad())
                .hazmatType(requestParams.hazmatType())
                .routeType(requestParams.routeType())
                .allow(requestParams.allow())
                .roadInfo(requestParams.roadInfo())
                .turnAngleRange(requestParams.turnAngleRange())
                .prefer(requestParams.prefer())
                .truckType(requestParams.truckType());

    }


    /**
     * Every parameter goes into a JSON body except the key, which is passed to navigatePost
     * separately. Null values are put into the map, but Gson's default settings leave them out of
     * the JSON, so a null converter result drops the key.
     */
    public Call<DirectionsResponse> post() {
        Map<String, Object> options = new ArrayMap<>();
        options.put("altcount", alternativeCount());
        options.put("alternatives", alternatives());
        options.put("debug", debug());
        options.put("departure_time", departureTime());
        options.put("destination", pointToString(destination()));
        options.put("geometry", geometry());
        options.put("mode", mode());
        options.put("lang", lang());
        options.put("origin", pointToString(origin()));
        options.put("session", session());
        options.put("steps", steps());
        options.put("waypoints", convertWayPoints(wayPoints()));
        options.put("travelled_raw_locations", convertTravelledRawLocations(travelledRawLocations()));
        options.put("avoid", convertAvoid(avoid()));
        options.put("overview", overview());
        options.put("approaches", convertApproaches(approaches()));
        options.put("truck_size", truckSize());
        // A zero truck weight or axle load is left out, while booleans such as cross_border are
        // always sent.
        if (truckWeight() != 0) {
            options.put("truck_weight", truckWeight());
        }
        options.put("unit", unit());
        options.put("bearings", bearings());

        options.put("original_shape", originalShape());
        options.put("original_shape_type", originalShapeType());
        if (hazmatType() != null && !hazmatType().isEmpty()) {
            options.put("hazmat_type", convertHazmatType(hazmatType()));
        }
         if (truckAxleLoad() != 0) {
             options.put("truck_axle_load", truckAxleLoad());
         }
        options.put("cross_border", crossBorder());


        // route_type, prefer and truck_type are sent only with option 'flexible'; a null option
        // never matches.
        if (TextUtils.equals(option(), "flexible")) {
            options.put("route_type", routeType());
        }
        options.put("allow", allow());
        if (roadInfo() != null && !roadInfo().isEmpty()) {
            options.put("road_info", convertRoadInfo(roadInfo()));
        }

        // turn_angle_range is sent only when the avoid list contains 'sharp_turn' and the range is
        // non-null.
        if (avoid() != null && avoid().contains("sharp_turn") && turnAngleRange() != null) {
            options.put("turn_angle_range", turnAngleRange());
        }

        if (TextUtils.equals(option(), "flexible")) {
            if (!TextUtils.isEmpty(prefer())) {
                options.put("prefer", prefer());
            }

            if (truckType() != null && !truckType().isEmpty()) {
                options.put("truck_type", convertTruckType(truckType()));
            }
        }


        String apiKeyName = Garvevel.getApiKeyHeaderName();
        String key = key();
        Map<String, String> headers = new ArrayMap<>();
        // The key header is added only when a header name is configured and this request's key
        // equals the globally configured access key.
        if (!TextUtils.isEmpty(apiKeyName) && TextUtils.equals(key, Garvevel.getAccessKey())) {
            headers.put(apiKeyName, key);
        }

        String requestId = requestId();
        if (!TextUtils.isEmpty(requestId)) {
            headers.put("X-Request-ID", requestId);
        }

        // The package and signing certificate headers come from the process-wide caches and are
        // skipped when the lookup gave an empty string.
        String packageName = getCachedPackageName();
        if (!TextUtils.isEmpty(packageName)) {
            headers.put("X-App-Android-Package-ID", packageName);
        }

        String sha1 = getCachedSHA1();
        if (!TextUtils.isEmpty(sha1)) {
            headers.put("X-App-Android-Cert-SHA1", sha1);
        }

        // Serialized once and used both for the stored metadata and for the request body, so the
        // saved copy matches what is sent.
        String jsonString = new Gson().toJson(options);
        if (!TextUtils.isEmpty(requestId)) {
            saveRequestMetadata(requestId, jsonString);
        }


        // The body is sent as UTF-8 JSON; option is passed to navigatePost alongside the headers
        // and the key.
        RequestBody requestBody = RequestBody.create(jsonString, MediaType.parse("application/json; charset=utf-8"));
        return getService().navigatePost(userAgentString, headers, key, option(), requestBody);
    }

}
