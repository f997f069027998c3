/*
 * Builds RouteRequestParams. The public fields hold the state between calls; the JSON adapter and
 * callers assign them directly. A new builder starts with the routing base URL
 * (RouteFetcher.setApiBaseUri), the access key set on the map SDK and mode "car", which build
 * requires to be non-null; numbers and flags never set build as 0 and false.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.core.routefetcher.RouteFetcher;
import ai.garvevel.navigation.core.routefetcher.TravelledRawLocation;

import java.util.List;

/**
 * Not final, unlike LegStepBuilder and RouteLegBuilder. The fields behind the five primitive
 * options are wrappers (Integer, Boolean, Float), so null can mark a value that was never set.
 */
public class RouteRequestParamsBuilder extends RouteRequestParams.Builder {
    public String baseUrl;
    public String mode;
    public List<Point> waypoints;
    public List<TravelledRawLocation> travelledRawLocations;
    public Point origin;
    public Point destination;
    public Boolean alternatives;
    /**
     * Boxed so that null can mark "never set"; an unset count and an explicit 0 end up the same in
     * the built params.
     */
    public Integer altCount;
    public Boolean simulation;
    public String language;
    public String unit;
    public List<RoutingBearing> bearings;
    public String geometry;
    public String originalShape;
    public String originalShapeType;
    public String overview;
    public String annotations;
    public List<String> avoid;
    public String key;
    public List<String> approaches;
    public List<String> truckSize;
    /**
     * truckWeight and departureTime follow the same null rule as altCount.
     */
    public Integer truckWeight;
    public Integer departureTime;
    public String option;
    public String routeType;
    /**
     * Boxed for the same reason; truckAxleLoad below as well.
     */
    public Boolean crossBorder;
    public Float truckAxleLoad;
    public List<String> hazmatType;
    public String allow;
    public List<String> roadInfo;
    public Integer turnAngleRange;
    public String prefer;
    public List<String> truckType;

    /**
     * Reads the base URI and access key once, when the builder is created; setting either later
     * through RouteFetcher or Garvevel does not change a builder that already exists, so they must
     * be set first.
     */
    public RouteRequestParamsBuilder() {
        this.baseUrl = RouteFetcher.getApiBaseUri();
        this.key = Garvevel.getAccessKey();
        this.mode = "car";
    }

    /**
     * Does not consult RouteFetcher or Garvevel: baseUrl, key and mode come from source as they
     * are, so a copy keeps the old URL and key even after the global ones change. source must not
     * be null.
     */
    public RouteRequestParamsBuilder(RouteRequestParams source) {
        this.baseUrl = source.baseUrl();
        this.mode = source.mode();
        this.waypoints = source.waypoints();
        this.travelledRawLocations = source.travelledRawLocations();
        this.origin = source.origin();
        this.destination = source.destination();
        this.alternatives = source.alternatives();
        // The primitive int is boxed, so after copying, altCount, truckWeight, departureTime,
        // crossBorder and truckAxleLoad are never null and build's defaults no longer apply.
        this.altCount = source.altCount();
        this.simulation = source.simulation();
        this.language = source.language();
        this.unit = source.unit();
        this.bearings = source.bearings();
        this.geometry = source.geometry();
        this.originalShape = source.originalShape();
        this.originalShapeType = source.originalShapeType();
        this.overview = source.overview();
        this.annotations = source.annotations();
        this.avoid = source.avoid();
        this.key = source.key();
        this.approaches = source.approaches();
        this.truckSize = source.truckSize();
        this.truckWeight = source.truckWeight();
        this.departureTime = source.departureTime();
        this.option = source.option();
        this.routeType = source.routeType();
        this.crossBorder = source.crossBorder();
        this.truckAxleLoad = source.truckAxleLoad();
        this.hazmatType = source.hazmatType();
        this.allow = source.allow();
        this.roadInfo = source.roadInfo();
        this.turnAngleRange = source.turnAngleRange();
        this.prefer = source.prefer();
        this.truckType = source.truckType();
    }

    /**
     * Passing null replaces the base URL set by the constructor; build does not restore it.
     */
    @Override
    public RouteRequestParams.Builder baseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    /**
     * Null replaces the "car" default in the same way.
     */
    @Override
    public RouteRequestParams.Builder mode(String mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public RouteRequestParams.Builder waypoints(List<Point> waypoints) {
        this.waypoints = waypoints;
        return this;
    }

    @Override
    public RouteRequestParams.Builder travelledRawLocations(List<TravelledRawLocation> travelledRawLocations) {
        this.travelledRawLocations = travelledRawLocations;
        return this;
    }

    @Override
    public RouteRequestParams.Builder origin(Point origin) {
        this.origin = origin;
        return this;
    }

    @Override
    public RouteRequestParams.Builder destination(Point destination) {
        this.destination = destination;
        return this;
    }

    @Override
    public RouteRequestParams.Builder alternatives(Boolean alternatives) {
        this.alternatives = alternatives;
        return this;
    }

    /**
     * The int is boxed into the field; after this call altCount is non-null unless a caller
     * assigns the public field directly.
     */
    @Override
    public RouteRequestParams.Builder altCount(int altCount) {
        this.altCount = altCount;
        return this;
    }

    @Override
    public RouteRequestParams.Builder simulation(Boolean simulation) {
        this.simulation = simulation;
        return this;
    }

    @Override
    public RouteRequestParams.Builder language(String language) {
        this.language = language;
        return this;
    }

    @Override
    public RouteRequestParams.Builder unit(String unit) {
        this.unit = unit;
        return this;
    }

    @Override
    public RouteRequestParams.Builder bearings(List<RoutingBearing> bearings) {
        this.bearings = bearings;
        return this;
    }

    @Override
    public RouteRequestParams.Builder geometry(String geometry) {
        this.geometry = geometry;
        return this;
    }

    @Override
    public RouteRequestParams.Builder originalShape(String originalShape) {
        this.originalShape = originalShape;
        return this;
    }

    @Override
    public RouteRequestParams.Builder originalShapeType(String originalShapeType) {
        this.originalShapeType = originalShapeType;
        return this;
    }

    @Override
    public RouteRequestParams.Builder overview(String overview) {
        this.overview = overview;
        return this;
    }

    @Override
    public RouteRequestParams.Builder annotations(String annotations) {
        this.annotations = annotations;
        return this;
    }

    @Override
    public RouteRequestParams.Builder avoid(List<String> avoid) {
        this.avoid = avoid;
        return this;
    }

    /**
     * Replaces the access key taken from Garvevel in the constructor; null is stored as given.
     */
    @Override
    public RouteRequestParams.Builder key(String key) {
        this.key = key;
        return this;
    }

    @Override
    public RouteRequestParams.Builder approaches(List<String> approaches) {
        this.approaches = approaches;
        return this;
    }

    @Override
    public RouteRequestParams.Builder truckSize(List<String> truckSize) {
        this.truckSize = truckSize;
        return this;
    }

    @Override
    public RouteRequestParams.Builder truckWeight(int truckWeight) {
        this.truckWeight = truckWeight;
        return this;
    }

    @Override
    public RouteRequestParams.Builder departureTime(int departureTime) {
        this.departureTime = departureTime;
        return this;
    }

    @Override
    public RouteRequestParams.Builder option(String option) {
        this.option = option;
        return this;
    }

    @Override
    public RouteRequestParams.Builder routeType(String routeType) {
        this.routeType = routeType;
        return this;
    }

    /**
     * The boolean is boxed, so a call with false stores Boolean.FALSE and build passes it through,
     * the same result as never calling it.
     */
    @Override
    public RouteRequestParams.Builder crossBorder(boolean crossBorder) {
        this.crossBorder = crossBorder;
        return this;
    }

    /**
     * Boxed into a Float; the 0f that build supplies and an explicit 0f cannot be told apart.
     */
    @Override
    public RouteRequestParams.Builder truckAxleLoad(float truckAxleLoad) {
        this.truckAxleLoad = truckAxleLoad;
        return this;
    }

    @Override
    public RouteRequestParams.Builder hazmatType(List<String> hazmatType) {
        this.hazmatType = hazmatType;
        return this;
    }

    @Override
    public RouteRequestParams.Builder allow(String allow) {
        this.allow = allow;
        return this;
    }

    @Override
    public RouteRequestParams.Builder roadInfo(List<String> roadInfo) {
        this.roadInfo = roadInfo;
        return this;
    }

    /**
     * Accepts null; build passes turnAngleRange through without a default.
     */
    @Override
    public RouteRequestParams.Builder turnAngleRange(Integer turnAngleRange) {
        this.turnAngleRange = turnAngleRange;
        return this;
    }

    @Override
    public RouteRequestParams.Builder prefer(String prefer) {
        this.prefer = prefer;
        return this;
    }

    /**
     * Stores the list reference given; the builder makes no copy, so later edits by the caller to
     * that list show in this builder.
     */
    @Override
    public RouteRequestParams.Builder truckType(List<String> truckType) {
        this.truckType = truckType;
        return this;
    }

    /**
     * Builds a new value from the current fields; the builder stays usable and can build again
     * after more setters.
     */
    @Override
    public RouteRequestParams build() {
        // The five wrapper fields behind primitive accessors are unboxed with defaults, because
        // unboxing a null would throw NullPointerException. Example: a new builder with only
        // origin and destination set yields altCount 0, truckWeight 0, departureTime 0,
        // crossBorder false and truckAxleLoad 0.0, while alternatives, simulation and
        // turnAngleRange stay null because their accessors are wrapper types. Arguments follow the
        // accessor order of RouteRequestParams.
        return new AutoValue_RouteRequestParams(
                this.baseUrl,
                this.mode,
                this.waypoints,
                this.travelledRawLocations,
                this.origin,
                this.destination,
                this.alternatives,
                this.altCount == null ? 0 : this.altCount,
                this.simulation,
                this.language,
                this.unit,
                this.bearings,
                this.geometry,
                this.originalShape,
                this.originalShapeType,
                this.overview,
                this.annotations,
                this.avoid,
                this.key,
                this.approaches,
                this.truckSize,
                this.truckWeight == null ? 0 : this.truckWeight,
                this.departureTime == null ? 0 : this.departureTime,
                this.option,
                this.routeType,
                this.crossBorder == null ? false : this.crossBorder,
                this.truckAxleLoad == null ? 0f : this.truckAxleLoad,
                this.hazmatType,
                this.allow,
                this.roadInfo,
                this.turnAngleRange,
                this.prefer,
                this.truckType);
    }
}
