/*
 * The options of one route request: service URL, key and mode, the points (origin, destination,
 * waypoints, travelled locations, bearings, approaches), what to return (geometry, overview,
 * annotations, road info, alternatives) and routing preferences (avoid, truck and hazmat details,
 * departure time). In JSON each option is keyed by its accessor name. builder and toBuilder give a
 * RouteRequestParamsBuilderImpl.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.routefetcher.TravelledRawLocation;

import java.util.List;

/**
 * Five options are primitives (altCount, truckWeight, departureTime, crossBorder, truckAxleLoad),
 * so they can never be absent and read as 0 or false when RouteRequestParamsBuilder.build gets no
 * value; alternatives, simulation and turnAngleRange are wrapper types and may be null.
 */
public abstract class RouteRequestParams extends DirectionsJsonObject {

    public abstract String baseUrl();

    public abstract String mode();

    public abstract List<Point> waypoints();

    public abstract List<TravelledRawLocation> travelledRawLocations();

    public abstract Point origin();

    public abstract Point destination();

    /**
     * Null when never set, which differs from false; the same holds for simulation.
     */
    public abstract Boolean alternatives();

    /**
     * An unset count and an explicit 0 cannot be told apart here.
     */
    public abstract int altCount();

    public abstract Boolean simulation();

    public abstract String language();

    public abstract String unit();

    public abstract List<RoutingBearing> bearings();

    public abstract String geometry();

    public abstract String originalShape();

    public abstract String originalShapeType();

    public abstract String overview();

    public abstract String annotations();

    public abstract List<String> avoid();

    public abstract String key();

    public abstract List<String> approaches();

    public abstract List<String> truckSize();

    /**
     * Primitive like altCount: 0 stands both for an explicit 0 and for no value given.
     */
    public abstract int truckWeight();

    public abstract int departureTime();

    public abstract String option();

    public abstract String routeType();

    /**
     * An explicit false and no value given read the same.
     */
    public abstract boolean crossBorder();

    /**
     * A float, the only non-integral number among the options; unset reads as 0.0.
     */
    public abstract float truckAxleLoad();

    public abstract List<String> hazmatType();

    public abstract String allow();

    public abstract List<String> roadInfo();

    /**
     * A wrapper, so null means no range was given, unlike the primitive numbers above.
     */
    public abstract Integer turnAngleRange();

    public abstract String prefer();

    public abstract List<String> truckType();

    public abstract Builder toBuilder();

    /**
     * Each call returns a fresh RouteRequestParamsBuilderImpl, so builders share no state with one
     * another.
     */
    public static Builder builder() {
        return new RouteRequestParamsBuilderImpl();
    }

    /**
     * Setters for primitive options take primitives, so through these methods an option once set
     * cannot be cleared back to unset; setters taking wrapper or reference types accept null.
     */
    public abstract static class Builder {
        public abstract Builder baseUrl(String baseUrl);

        public abstract Builder mode(String mode);

        public abstract Builder waypoints(List<Point> waypoints);

        public abstract Builder travelledRawLocations(List<TravelledRawLocation> travelledRawLocations);

        public abstract Builder origin(Point origin);

        public abstract Builder destination(Point destination);

        public abstract Builder alternatives(Boolean alternatives);

        /**
         * Takes int, so passing a null Integer here throws NullPointerException on unboxing.
         */
        public abstract Builder altCount(int altCount);

        public abstract Builder simulation(Boolean simulation);

        public abstract Builder language(String language);

        public abstract Builder unit(String unit);

        public abstract Builder bearings(List<RoutingBearing> bearings);

        public abstract Builder geometry(String geometry);

        public abstract Builder originalShape(String originalShape);

        public abstract Builder originalShapeType(String originalShapeType);

        public abstract Builder overview(String overview);

        public abstract Builder annotations(String annotations);

        public abstract Builder avoid(List<String> avoid);

        public abstract Builder key(String key);

        public abstract Builder approaches(List<String> approaches);

        public abstract Builder truckSize(List<String> truckSize);

        public abstract Builder truckWeight(int truckWeight);

        public abstract Builder departureTime(int departureTime);

        public abstract Builder option(String option);

        public abstract Builder routeType(String routeType);

        public abstract Builder crossBorder(boolean crossBorder);

        public abstract Builder truckAxleLoad(float truckAxleLoad);

        public abstract Builder hazmatType(List<String> hazmatType);

        public abstract Builder allow(String allow);

        public abstract Builder roadInfo(List<String> roadInfo);

        /**
         * Takes Integer, so null is allowed and clears the range.
         */
        public abstract Builder turnAngleRange(Integer turnAngleRange);

        public abstract Builder prefer(String prefer);

        public abstract Builder truckType(List<String> truckType);

        public abstract RouteRequestParams build();
    }
}
