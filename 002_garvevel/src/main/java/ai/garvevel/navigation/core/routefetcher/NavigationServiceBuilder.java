/*
 * Checks a mutable set of route request settings and turns them into an
 * ImmutableNavigationService. Callers assign the public fields directly and then call build().
 * build() lists every required field that is still null and throws instead of constructing.
 * Optional fields pass through as null.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.internal.core.StringConcat;

import java.util.List;

/**
 * Fields use boxed types so that null can mean "not set". The required ones are unboxed into
 * primitives by the ImmutableNavigationService constructor, which would throw NullPointerException
 * on null, so they must be checked first.
 */
public final class NavigationServiceBuilder extends NBNavigationService.Builder {
    public String baseUrl;
    public String mode;
    public String geometry;
    public String key;
    public Boolean alternatives;
    public Boolean steps;
    public String overview;
    public Integer alternativeCount;
    public Integer departureTime;
    public String bearings;
    public String option;
    public String unit;
    public String allow;
    public String prefer;
    public String lang;
    public String requestId;
    public List truckType;
    public Boolean debug;
    public String originalShape;
    public String originalShapeType;
    public List travelledRawLocations;
    public Integer truckWeight;
    public List wayPoints;
    public Point destination;
    public Point origin;
    public Float truckAxleLoad;
    public List approaches;
    public List avoid;
    public String truckSize;
    public List roadInfo;
    public List hazmatType;
    public Boolean crossBorder;
    public String routeType;
    public Integer turnAngleRange;

    @Override
    public final ImmutableNavigationService build() {
        // Collects the names of all required properties that were not set.
        String missing = "";
        if (baseUrl == null) {
            // This assigns rather than appends because missing is still empty here. Every name
            // carries a leading space, so the message reads as a space-separated list.
            missing = " baseUrl";
        }
        if (alternativeCount == null) {
            missing += " alternativeCount";
        }
        if (alternatives == null) {
            missing = StringConcat.concat(missing, " alternatives");
        }
        if (debug == null) {
            missing = StringConcat.concat(missing, " debug");
        }
        if (departureTime == null) {
            missing = StringConcat.concat(missing, " departureTime");
        }
        if (key == null) {
            missing = StringConcat.concat(missing, " key");
        }
        if (mode == null) {
            missing = StringConcat.concat(missing, " mode");
        }
        if (steps == null) {
            missing = StringConcat.concat(missing, " steps");
        }
        if (truckWeight == null) {
            missing = StringConcat.concat(missing, " truckWeight");
        }
        if (crossBorder == null) {
            missing = StringConcat.concat(missing, " crossBorder");
        }
        if (truckAxleLoad == null) {
            missing = StringConcat.concat(missing, " truckAxleLoad");
        }
        // For example, with only key and mode unset the message is "Missing required properties:
        // key mode". baseUrl, key and mode must be non-null because ImmutableNavigationService
        // dereferences them in equals and hashCode without null checks.
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing required properties:" + missing);
        } else {
            // Arguments follow the constructor's parameter order, not the field order above.
            // destination, origin, the lists and the other optional values may still be null here.
            return new ImmutableNavigationService(baseUrl, alternativeCount, alternatives, debug, departureTime, destination, geometry, originalShape, originalShapeType, key, mode, lang, origin, requestId, steps, wayPoints, travelledRawLocations, avoid, overview, approaches, truckSize, truckWeight, bearings, option, unit, routeType, crossBorder, truckAxleLoad, hazmatType, allow, roadInfo, turnAngleRange, prefer, truckType);
        }
    }
}
