/*
 * Builds DirectionsRoute values, empty or from an existing route. The public fields hold the
 * state between calls; the adapter and callers assign some of them directly. Every field may stay
 * null. requestUuid is kept here only, routes do not carry it.
 */
package ai.garvevel.kits.directions.models;

import java.util.List;

/**
 * Mutable builder whose public fields hold the state between calls. Each setter returns this so
 * calls can chain, and build can be called repeatedly, each time creating a new route from the
 * current fields.
 */
public final class DirectionsRouteBuilder extends DirectionsRoute.Builder {
    /**
     * Has no setter on DirectionsRoute.Builder; it is set only by direct assignment or by copying
     * from a source route.
     */
    public String routeIndex;
    public Double distance;
    public Double duration;
    public String geometry;
    public Double weight;
    public String weightName;
    public List<RouteLeg> legs;
    public RoadInfo roadInfo;
    public RouteRequestParams routeOptions;
    public String voiceLanguage;
    /**
     * Like routeIndex, reachable only by direct assignment or by copying from a source route.
     */
    public List<Integer> congestion;
    /**
     * Never passed to build, so it is lost once the route is created.
     */
    public String requestUuid;

    public DirectionsRouteBuilder() {
    }

    /**
     * Copies the source's references, not its lists, so the new builder and the source share legs
     * and congestion. A null source throws a NullPointerException on the first accessor call.
     */
    public DirectionsRouteBuilder(DirectionsRoute source) {
        this.routeIndex = source.routeIndex();
        this.distance = source.distance();
        this.duration = source.duration();
        this.geometry = source.geometry();
        this.weight = source.weight();
        this.weightName = source.weightName();
        this.legs = source.legs();
        this.roadInfo = source.roadInfo();
        this.routeOptions = source.routeOptions();
        this.voiceLanguage = source.voiceLanguage();
        this.congestion = source.congestion();
    }

    @Override
    public DirectionsRoute.Builder distance(Double distance) {
        this.distance = distance;
        return this;
    }

    @Override
    public DirectionsRoute.Builder duration(Double duration) {
        this.duration = duration;
        return this;
    }

    @Override
    public DirectionsRoute.Builder geometry(String geometry) {
        this.geometry = geometry;
        return this;
    }

    @Override
    public DirectionsRoute.Builder weight(Double weight) {
        this.weight = weight;
        return this;
    }

    @Override
    public DirectionsRoute.Builder weightName(String weightName) {
        this.weightName = weightName;
        return this;
    }

    @Override
    public DirectionsRoute.Builder legs(List<RouteLeg> legs) {
        this.legs = legs;
        return this;
    }

    @Override
    public DirectionsRoute.Builder roadInfo(RoadInfo roadInfo) {
        this.roadInfo = roadInfo;
        return this;
    }

    @Override
    public DirectionsRoute.Builder routeOptions(RouteRequestParams routeOptions) {
        this.routeOptions = routeOptions;
        return this;
    }

    @Override
    public DirectionsRoute.Builder voiceLanguage(String voiceLanguage) {
        this.voiceLanguage = voiceLanguage;
        return this;
    }

    /**
     * Arguments follow the AutoValue_DirectionsRoute constructor order. Several share a type
     * (distance, duration and weight are all Double), so a misordered argument compiles and
     * silently swaps values.
     */
    @Override
    public DirectionsRoute build() {
        return new AutoValue_DirectionsRoute(this.routeIndex, this.distance, this.duration, this.geometry, this.weight, this.weightName, this.legs, this.roadInfo, this.routeOptions, this.voiceLanguage, this.congestion);
    }

    /**
     * Stores the id only in this builder; build ignores it.
     */
    @Override
    public DirectionsRoute.Builder requestUuid(String requestUuid) {
        this.requestUuid = requestUuid;
        return this;
    }
}
