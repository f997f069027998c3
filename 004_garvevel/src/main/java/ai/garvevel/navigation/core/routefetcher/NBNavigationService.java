package ai.garvevel.navigation.core.routefetcher;

import a.a.a.a.b;
import a.a.a.a.c.a_2;

import ai.garvevel.kits.core.NBService;
import ai.garvevel.kits.directions.models.DirectionsResponse;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.directions.models.RoutingBearing;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.event.EventUtils;
import ai.garvevel.maps.http.HttpIdentifier;
import ai.garvevel.navigation.core.utils.StringConvertUtils;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Call;

/**
 * Builds navigation route requests; most methods correspond with a parameter of the final API
 * request. See {@link NBNavigationAPI} for the request definitions.
 *
 * <p>Each parameter is set through its own method on the {@link Builder}. The static method
 * {@link NBNavigationService#builder()} creates a builder with the default base URL and truck
 * weight, and {@link Builder#build()} finishes the building phase and returns the service object.
 *
 * <p>The request itself is sent as a JSON POST body, with the key and option passed separately.
 */

@AutoValue
public abstract class NBNavigationService extends NBService<DirectionsResponse, NBNavigationAPI> {

    /**
     * Built once, when the class loads. Passing it through toHumanReadableAscii keeps the header
     * value within printable ASCII, since OkHttp rejects other characters in header values.
     */
    private static final String userAgentString = toHumanReadableAscii(String.format("MobileSDK/%s %s (%s) Android/%s (%s) nbid/%s",
            HttpIdentifier.getIdentifier(),
            "nbnav/1.0.4",
            "7063bcf7",
            Build.VERSION.SDK_INT,
            Build.CPU_ABI,
            EventUtils.getUserId()
    ));

    public NBNavigationService() {
        super(NBNavigationAPI.class);
    }

    private Call<DirectionsResponse> get() {
        return getService().navigate(
                userAgentString,
                alternativeCount(),
                alternatives(),
                debug(),
                departureTime(),
                pointToString(destination()),
                geometry(),
                geometry_type(),
                key(),
                mode(),
                lang(),
                pointToString(origin()),
                session(),
                steps(),
                convertWayPoints(wayPoints()),
                convertAvoid(avoid()),
                overview(),
                convertApproaches(approaches()),
                truckSize(),
                truckWeight(),
                bearings(),
                option(),
                unit()
        );
    }

    /**
     * A null list becomes an empty string rather than null, so "avoid" is always present in the
     * POST body.
     */
    @Nullable
    private String convertAvoid(@Nullable List<String> avoid) {
        return avoid != null ? StringConvertUtils.convertStringList(avoid) : "";
    }

    /**
     * Entries are joined with ";". A null list becomes an empty string, so "approaches" is always
     * sent.
     */
    @Nullable
    private String convertApproaches(@Nullable List<String> approaches) {
        return approaches != null ? StringConvertUtils.convertStringList(approaches, ";") : "";
    }

    /**
     * Latitude comes first, so latitude 1.3 and longitude 103.8 give "1.3,103.8". %s formats the
     * doubles with Double.toString, so the default locale does not change the result. A null point
     * gives "".
     */
    @NonNull
    private String pointToString(@Nullable Point point) {
        return point != null ? String.format("%s,%s", point.latitude(), point.longitude()) : "";
    }


    /**
     * Joins bearings with ";" and no trailing separator, so (90, 45) and (180, 20) give
     * "90,45;180,20". Null or empty input gives "".
     */
    @NonNull
    private String foldBearings(@Nullable List<RoutingBearing> bearings) {
        StringBuilder bearingsBuilder = new StringBuilder();
        if (bearings != null ) {
            if (!bearings.isEmpty()) {
                bearingsBuilder.append(formatBearing(bearings.get(0)));
            }
            if (bearings.size() > 1) {
                for (int i = 1; i < bearings.size(); i++) {
                    bearingsBuilder.append(";");
                    bearingsBuilder.append(formatBearing(bearings.get(i)));
                }
            }
        }
        return bearingsBuilder.toString();
    }

    @NonNull
    private String formatBearing(@NonNull RoutingBearing bearing) {
        return String.format("%d,%d", bearing.bearing, bearing.range);
    }

    /**
     * Unlike the other converters, null or empty input gives null, which the POST body then leaves
     * out instead of sending an empty string.
     */
    @Nullable
    private String convertWayPoints(@Nullable List<Point> waypoints) {
        if (waypoints != null && !waypoints.isEmpty()) {
            List<String> locations = new ArrayList<>();
            for (Point loc : waypoints) {
                locations.add(convertLocation(loc));
            }
            // Locations are separated by "|", not ";" as approaches and bearings are.
            return concatStringsWSep(locations, "|");
        } else {
            return null;
        }
    }

    private String convertLocation(Point loc) {
        return String.format(Locale.US, "%s,%s", a_2.a(loc.latitude()), a_2.a(loc.longitude()));
    }

    /**
     * The separator goes only between items, so ["a", "b"] with "|" gives "a|b". One item is
     * returned unchanged and no items give "".
     */
    public static String concatStringsWSep(Iterable<String> strings, String separator) {
        StringBuilder sb = new StringBuilder();
        String sep = "";
        for(String s: strings) {
            sb.append(sep).append(s);
            sep = separator;
        }
        return sb.toString();
    }

    /**
     * Replaces every code point outside printable ASCII with '?'.
     */
    static String toHumanReadableAscii(String s) {
        // Printable means 0x20 through 0x7e. When nothing needs replacing, the original string is
        // returned as is.
        int i = 0, length = s.length();
        while (i < length) {
            int c = s.codePointAt(i);
            if (c > 0x1f && c < 0x7f) {
                i += Character.charCount(c);
                continue;
            }

            // From the first non-printable code point on, the already checked prefix is copied
            // unchanged and only the rest is rewritten.
            Buffer buffer = new Buffer();
            buffer.writeUtf8(s, 0, i);
            while (i < length) {
                c = s.codePointAt(i);
                // This works per code point, so a surrogate pair becomes a single '?', not two.
                buffer.writeUtf8CodePoint(c > 0x1f && c < 0x7f ? c : '?');
                i += Character.charCount(c);
            }
            return buffer.readUtf8();
        }
        return s;
    }

    /**
     * Creates a builder with the default base URL and a truck weight of 0.
     *
     * @return this classes {@link Builder} with default values set
     */
    public static NBNavigationService.Builder builder() {
        // Only baseUrl and truckWeight get defaults. The other properties without @Nullable (key,
        // mode, alternativeCount, alternatives, debug, departureTime, steps) must still be set, or
        // build() throws.
        return new AutoValue_NBNavigationService.Builder()
                .baseUrl("https://api.garvevel.io")
                .truckWeight(0);
    }

    public static NBNavigationService.Builder builder(RouteRequestParams request){
        // This stays null when there are no bearings, so "bearings" is left out of the body
        // instead of being sent as "".
        StringBuilder bearingsBuilder = null;
        if (request.bearings() != null && request.bearings().size() > 0) {
            bearingsBuilder = new StringBuilder();
            for (RoutingBearing bearing : request.bearings()) {
                bearingsBuilder.append(bearing.bearing);
                bearingsBuilder.append(",");
                bearingsBuilder.append(bearing.range);
                // Each entry ends with ";" and the substring below drops the last one, so (90, 45)
                // and (180, 20) give "90,45;180,20".
                bearingsBuilder.append(";");
            }
        }

        String truckSize = null;

        // Null or empty truck sizes leave truckSize null. Otherwise the values are joined with
        // ",".
        if (request.truckSize() != null && !request.truckSize().isEmpty()) {
            truckSize = String.join(",", request.truckSize());
        }

        return new AutoValue_NBNavigationService.Builder()
                .baseUrl(request.baseUrl())
                .key(request.key())
                .mode(request.mode())
                .origin(request.origin())
                .destination(request.destination())
                .wayPoints(request.waypoints())
                .alternatives(request.alternatives())
                .alternativeCount(request.altCount())
                .approaches(request.approaches())
                .avoid(request.avoid())
                .geometry(request.geometry())
                .geometry_type(request.geometryType())
                .lang(request.language())
                .overview(request.overview())
                .departureTime(request.departureTime())
                .truckWeight(request.truckWeight())
                .truckSize(truckSize)
                .bearings(bearingsBuilder == null ? null : bearingsBuilder.substring(0, bearingsBuilder.length() - 1))
                .steps(true)
                .debug(false)
                .option(request.option())
                .unit(request.unit());
    }
    /**
     * Generates a call based on the provided parameters.
     *
     * @return the call which can be later enqueued or executed
     */
    @Override
    protected Call<DirectionsResponse> initializeCall() {
        // Requests always go out as POST.
        return post();
    }

    public Call<DirectionsResponse> post(){
        // new Gson() does not serialize nulls, so null-valued entries such as geometry, session or
        // waypoints are dropped from the JSON. Ints and booleans are always sent, for example
        // truck_weight 0.
        Map mapData = new ArrayMap();
        mapData.put("altcount", alternativeCount());
        mapData.put("alternatives", alternatives());
        mapData.put("debug", debug());
        mapData.put("departure_time", departureTime());
        mapData.put("destination", pointToString(destination()));
        mapData.put("geometry", geometry());
        mapData.put("geometry_type", geometry_type());
        mapData.put("mode", mode());
        mapData.put("lang", lang());
        mapData.put("origin", pointToString(origin()));
        mapData.put("session", session());
        mapData.put("steps", steps());
        mapData.put("waypoints", convertWayPoints(wayPoints()));
        mapData.put("avoid", convertAvoid(avoid()));
        mapData.put("overview", overview());
        mapData.put("approaches", convertApproaches(approaches()));
        mapData.put("truck_size", truckSize());
        mapData.put("truck_weight", truckWeight());
        mapData.put("unit", unit());
        mapData.put("bearings", bearings());

        Gson gson = new Gson();
        String bodyJsonStr = gson.toJson(mapData);

        RequestBody body = RequestBody.create(bodyJsonStr, MediaType.parse("application/json; charset=utf-8"));

        // key and option travel outside the JSON body, as separate arguments to navigatePost.
        return getService().navigatePost(userAgentString,  key(),option(),body);
    }

    /**
     * Null gives "", the same as an empty list.
     */
    public String convertBearings(@Nullable List<RoutingBearing> bearings) {
        return bearings != null ? foldBearings(bearings) : "";
    }

    /**
     * The base URL for the request.
     */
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
    abstract String geometry_type();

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
    abstract List<String>  avoid();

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

    /**
     * post() serializes the request body with its own new Gson(), so this factory does not affect
     * the request JSON.
     */
    @Override
    protected GsonBuilder getGsonBuilder() {
        return super.getGsonBuilder()
                .registerTypeAdapterFactory(b.a());
    }

    @AutoValue.Builder
    public abstract static class Builder {

        /**
         * Adding a built base url to the directions request.
         *
         * @param baseUrl the base url in String form representing your Directions request server
         * @return this builder for technique chaining
         */
        public abstract Builder baseUrl(String baseUrl);

        /**
         * Adding user's alternative counts
         *
         * @param altCount user's alternative counts
         * @return this builder for technique chaining
         */
        public abstract Builder alternativeCount(int altCount);

        /**
         * Adding user's alternatives
         *
         * @param alternatives user's alternatives
         * @return this builder for technique chaining
         */
        public abstract Builder alternatives(boolean alternatives);

        /**
         * Adding user's debug
         *
         * @param debug user's debug
         * @return this builder for technique chaining
         */
        public abstract Builder debug(boolean debug);

        /**
         * Adding user's departureTime
         *
         * @param departureTime user's departureTime
         * @return this builder for technique chaining
         */
        public abstract Builder departureTime(int departureTime);

        /**
         * Adding user's destination
         *
         * @param destination user's destination
         * @return this builder for technique chaining
         */
        public abstract Builder destination(Point destination);

        /**
         * Adding geometry
         *
         * @param geometry geometry
         * @return this builder for technique chaining
         */
        public abstract Builder geometry(String geometry);

        /**
         * Adding geometry_type
         *
         * @param geometry_type geometry_type
         * @return this builder for technique chaining
         */
        public abstract Builder geometry_type(String geometry_type);

        /**
         * Adding key
         *
         * @param key key
         * @return this builder for technique chaining
         */
        public abstract Builder key(String key);

        /**
         * Adding mode.
         *
         * @param mode mode
         * @return this builder for technique chaining
         */
        public abstract Builder mode(String mode);

        /**
         * Adding supported lang.
         *
         * @param lang lang
         * @return this builder for technique chaining
         */
        public abstract Builder lang(String lang);

        /**
         * Adding origin
         *
         * @param origin origin
         * @return this builder for technique chaining
         */
        public abstract Builder origin(Point origin);

        /**
         * Adding user's session
         *
         * @param session user's session
         * @return this builder for technique chaining
         */
        public abstract Builder session(String session);

        /**
         * Adding steps
         *
         * @param steps steps
         * @return this builder for technique chaining
         */
        public abstract Builder steps(boolean steps);

        /**
         * Adding waypoints
         *
         * @param waypoints waypoints
         * @return this builder for technique chaining
         */
        public abstract Builder wayPoints(List<Point> waypoints);

        /**
         * Adding user's avoid
         *
         * @param avoid user's avoid
         * @return this builder for technique chaining
         */
        public abstract Builder avoid(List<String> avoid);

        /**
         * Adding overview.
         *
         * @param overview overview
         * @return this builder for technique chaining
         */
        public abstract Builder overview(String overview);

        /**
         * Adding approaches
         *
         * @param approaches approaches
         * @return this builder for technique chaining
         */
        public abstract Builder approaches(List<String> approaches);
        
        /**
         * Adding truck size
         *
         * @param truckSize truck size
         * @return this builder for technique chaining
         */
        public abstract Builder truckSize(String truckSize);

        /**
         * Adding truck weight
         *
         * @param truckWeight truck weight
         * @return this builder for technique chaining
         */
        public abstract Builder truckWeight(int truckWeight);

        /**
         * Adding bearings
         *
         * @param bearings bearings
         * @return this builder for technique chaining
         */
        public abstract Builder bearings(String bearings);

        /**
         * Adding option
         *
         * @param option option
         * @return this builder for technique chaining
         */
        public abstract Builder option(String option);

        /**
         * Adding unit
         *
         * @param unit unit
         * @return this builder for technique chaining
         */
        public abstract Builder unit(String unit);

        /**
         * Build a new NBNavigationService object using values supplied previously.
         *
         * @return a new instance of NBNavigationService with all the instance variables already
         * defined
         */
        public abstract NBNavigationService build();
    }

}
