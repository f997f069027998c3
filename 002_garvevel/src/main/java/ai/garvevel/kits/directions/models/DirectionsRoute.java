/*
 * One route of a directions response: totals, the encoded geometry, the legs, road information,
 * the request options it was made for and per-segment congestion. precision() tells which
 * polyline precision the geometry uses, read from the request options. fromJson parses a route
 * with the directions type adapters; toBuilder gives a DirectionsRouteBuilder.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.directions.DirectionsAdapterFactory;

import com.google.gson.GsonBuilder;

import java.util.List;

public abstract class DirectionsRoute extends DirectionsJsonObject {

    /**
     * JSON key "routeIndex"; a number in the JSON is kept as its text.
     */
    public abstract String routeIndex();

    /**
     * Meters.
     */
    public abstract Double distance();

    /**
     * Seconds.
     */
    public abstract Double duration();

    /**
     * The route line as an encoded polyline, see precision().
     */
    public abstract String geometry();

    public abstract Double weight();

    /**
     * JSON key "weight_name".
     */
    public abstract String weightName();

    public abstract List<RouteLeg> legs();

    /**
     * JSON key "road_info".
     */
    public abstract RoadInfo roadInfo();

    public abstract RouteRequestParams routeOptions();

    /**
     * JSON key "voiceLocale".
     */
    public abstract String voiceLanguage();

    public abstract List<Integer> congestion();

    /**
     * 5 when the route was requested with geometry "polyline", otherwise 6 (polyline6, also the
     * default when the options or their geometry are absent).
     */
    public int precision() {
        RouteRequestParams options = routeOptions();
        if (options != null && "polyline".equals(options.geometry())) {
            return 5;
        }
        return 6;
    }

    public abstract Builder toBuilder();

    public static Builder builder() {
        return new DirectionsRouteBuilder();
    }

    public static DirectionsRoute fromJson(String json) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(DirectionsAdapterFactory.create());
        return gsonBuilder.create().fromJson(json, DirectionsRoute.class);
    }

    public abstract static class Builder {
        public abstract Builder distance(Double distance);

        public abstract Builder duration(Double duration);

        public abstract Builder geometry(String geometry);

        public abstract Builder weight(Double weight);

        public abstract Builder weightName(String weightName);

        public abstract Builder legs(List<RouteLeg> legs);

        public abstract Builder roadInfo(RoadInfo roadInfo);

        public abstract Builder routeOptions(RouteRequestParams routeOptions);

        public abstract Builder voiceLanguage(String voiceLanguage);

        /**
         * The id of the request the route came from. Routes do not carry it, so the value only
         * lives in the builder.
         */
        public abstract Builder requestUuid(String requestUuid);

        public abstract DirectionsRoute build();
    }
}
