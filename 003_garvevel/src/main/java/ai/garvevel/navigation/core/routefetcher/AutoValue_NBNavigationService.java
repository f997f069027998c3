/*
 * Holds one immutable set of route request settings and the builder that assembles it. Callers set
 * values on the nested Builder. Its build() checks that eleven required settings were given,
 * throws if any are missing, and otherwise passes every stored value, in one fixed order, to the
 * private constructor. The resulting object only hands values back through its accessors, and it
 * compares, hashes and prints itself from all thirty-five fields. The constructor, equals,
 * hashCode, toString and build() each list the fields in the same order, so a new setting must be
 * added to all of them and to the Builder together.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.kits.geojson.Point;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Only code inside this class, in practice the nested Builder, can create instances, since the
 * constructor is private and the class is final. Every field is final, so a built object never
 * changes its own references after construction.
 */
final class AutoValue_NBNavigationService extends NBNavigationService {

    /**
     * baseUrl, key and mode are the only reference fields that equals and hashCode dereference
     * without a null check. The Builder rejects null for these three, and build() refuses to run
     * until they are set, which is what lets those methods skip the check.
     */
    private final String baseUrl;
    /**
     * Primitive fields such as this one cannot hold null. The Builder tracks whether they were set
     * by holding boxed copies, and build() requires each of them.
     */
    private final int alternativeCount;
    private final boolean alternatives;
    private final boolean debug;
    private final int departureTime;
    private final Point destination;
    private final String geometry;
    private final String originalShape;
    private final String originalShapeType;
    private final String key;
    private final String mode;
    private final String lang;
    private final Point origin;
    private final String session;
    private final String requestId;
    private final boolean steps;
    /**
     * The list reference is stored exactly as the Builder received it, so a caller that later
     * changes the list also changes what equals, hashCode and toString see for this object.
     */
    private final List<Point> wayPoints;
    private final List<TravelledRawLocation> travelledRawLocations;
    private final List<String> avoid;
    private final String overview;
    private final List<String> approaches;
    private final String truckSize;
    private final int truckWeight;
    private final String bearings;
    private final String option;
    private final String unit;
    private final String routeType;
    private final boolean crossBorder;
    /**
     * Stored as a float and compared by bit pattern in equals, so NaN matches NaN while 0.0f and
     * -0.0f count as different values.
     */
    private final float truckAxleLoad;
    private final List<String> hazmatType;
    private final String allow;
    private final String roadInfo;
    /**
     * Unlike the other numeric settings this one is a boxed Integer, so it may stay null and is
     * optional in build(). equals and hashCode treat null as its own value, which hashes to 0.
     */
    private final Integer turnAngleRange;
    private final String prefer;
    private final List<String> truckType;

    /**
     * Takes values in the exact order build() passes them. Several neighbouring parameters share a
     * type, such as the long runs of nullable Strings, so swapping two arguments would compile and
     * quietly mix settings up. No checks happen here; build() runs its required-value checks
     * before calling this.
     */
    private AutoValue_NBNavigationService(
            String baseUrl,
            int alternativeCount,
            boolean alternatives,
            boolean debug,
            int departureTime,
            @Nullable Point destination,
            @Nullable String geometry,
            @Nullable String originalShape,
            @Nullable String originalShapeType,
            String key,
            String mode,
            @Nullable String lang,
            @Nullable Point origin,
            @Nullable String session,
            @Nullable String requestId,
            boolean steps,
            @Nullable List<Point> wayPoints,
            @Nullable List<TravelledRawLocation> travelledRawLocations,
            @Nullable List<String> avoid,
            @Nullable String overview,
            @Nullable List<String> approaches,
            @Nullable String truckSize,
            int truckWeight,
            @Nullable String bearings,
            @Nullable String option,
            @Nullable String unit,
            @Nullable String routeType,
            boolean crossBorder,
            float truckAxleLoad,
            @Nullable List<String> hazmatType,
            @Nullable String allow,
            @Nullable String roadInfo,
            @Nullable Integer turnAngleRange,
            @Nullable String prefer,
            @Nullable List<String> truckType) {
        this.baseUrl = baseUrl;
        this.alternativeCount = alternativeCount;
        this.alternatives = alternatives;
        this.debug = debug;
        this.departureTime = departureTime;
        this.destination = destination;
        this.geometry = geometry;
        this.originalShape = originalShape;
        this.originalShapeType = originalShapeType;
        this.key = key;
        this.mode = mode;
        this.lang = lang;
        this.origin = origin;
        this.session = session;
        this.requestId = requestId;
        this.steps = steps;
        this.wayPoints = wayPoints;
        this.travelledRawLocations = travelledRawLocations;
        this.avoid = avoid;
        this.overview = overview;
        this.approaches = approaches;
        this.truckSize = truckSize;
        this.truckWeight = truckWeight;
        this.bearings = bearings;
        this.option = option;
        this.unit = unit;
        this.routeType = routeType;
        this.crossBorder = crossBorder;
        this.truckAxleLoad = truckAxleLoad;
        this.hazmatType = hazmatType;
        this.allow = allow;
        this.roadInfo = roadInfo;
        this.turnAngleRange = turnAngleRange;
        this.prefer = prefer;
        this.truckType = truckType;
    }

    /**
     * The accessors return the stored field without change or copying. baseUrl through debug are
     * protected, while the rest are package-private.
     */
    @Override
    protected String baseUrl() {
        return baseUrl;
    }

    @Override
    protected int alternativeCount() {
        return alternativeCount;
    }

    @Override
    protected boolean alternatives() {
        return alternatives;
    }

    @Override
    protected boolean debug() {
        return debug;
    }

    /**
     * Returned as stored. build() requires the value but checks no range, so 0 or a negative
     * number passes through.
     */
    @Override
    int departureTime() {
        return departureTime;
    }

    @Nullable
    @Override
    Point destination() {
        return destination;
    }

    @Nullable
    @Override
    String geometry() {
        return geometry;
    }

    @Nullable
    @Override
    String originalShape() {
        return originalShape;
    }

    @Nullable
    @Override
    String originalShapeType() {
        return originalShapeType;
    }

    /**
     * Never null on an object produced by build(), because the Builder's key setter throws on null
     * and build() fails while key is unset.
     */
    @Override
    String key() {
        return key;
    }

    @Override
    String mode() {
        return mode;
    }

    @Nullable
    @Override
    String lang() {
        return lang;
    }

    /**
     * Null when the Builder never received an origin or received null for it; destination behaves
     * the same way.
     */
    @Nullable
    @Override
    Point origin() {
        return origin;
    }

    @Nullable
    @Override
    String session() {
        return session;
    }

    @Nullable
    @Override
    String requestId() {
        return requestId;
    }

    @Override
    boolean steps() {
        return steps;
    }

    @Nullable
    @Override
    List<Point> wayPoints() {
        return wayPoints;
    }

    @Nullable
    @Override
    List<TravelledRawLocation> travelledRawLocations() {
        return travelledRawLocations;
    }

    @Nullable
    @Override
    List<String> avoid() {
        return avoid;
    }

    @Nullable
    @Override
    String overview() {
        return overview;
    }

    @Nullable
    @Override
    List<String> approaches() {
        return approaches;
    }

    @Nullable
    @Override
    String truckSize() {
        return truckSize;
    }

    @Override
    int truckWeight() {
        return truckWeight;
    }

    @Nullable
    @Override
    String bearings() {
        return bearings;
    }

    @Nullable
    @Override
    String option() {
        return option;
    }

    @Nullable
    @Override
    String unit() {
        return unit;
    }

    @Nullable
    @Override
    String routeType() {
        return routeType;
    }

    @Override
    boolean crossBorder() {
        return crossBorder;
    }

    /**
     * Required by build(), so always present on a built object; 0.0f is a valid setting here, not
     * a sign of absence.
     */
    @Override
    float truckAxleLoad() {
        return truckAxleLoad;
    }

    @Nullable
    @Override
    List<String> hazmatType() {
        return hazmatType;
    }

    @Nullable
    @Override
    String allow() {
        return allow;
    }

    @Nullable
    @Override
    String roadInfo() {
        return roadInfo;
    }

    /**
     * May return null when no value was set, so callers that unbox it to int need their own null
     * check.
     */
    @Nullable
    @Override
    Integer turnAngleRange() {
        return turnAngleRange;
    }

    @Nullable
    @Override
    String prefer() {
        return prefer;
    }

    @Nullable
    @Override
    List<String> truckType() {
        return truckType;
    }

    /**
     * Prints every field in declaration order as name=value pairs joined by ", " inside
     * NBNavigationService{...}. Null fields appear as the text null through string concatenation,
     * and lists print through their own toString.
     */
    @Override
    public String toString() {
        return "NBNavigationService{"
                + "baseUrl=" + baseUrl + ", "
                + "alternativeCount=" + alternativeCount + ", "
                + "alternatives=" + alternatives + ", "
                + "debug=" + debug + ", "
                + "departureTime=" + departureTime + ", "
                + "destination=" + destination + ", "
                + "geometry=" + geometry + ", "
                + "originalShape=" + originalShape + ", "
                + "originalShapeType=" + originalShapeType + ", "
                + "key=" + key + ", "
                + "mode=" + mode + ", "
                + "lang=" + lang + ", "
                + "origin=" + origin + ", "
                + "session=" + session + ", "
                + "requestId=" + requestId + ", "
                + "steps=" + steps + ", "
                + "wayPoints=" + wayPoints + ", "
                + "travelledRawLocations=" + travelledRawLocations + ", "
                + "avoid=" + avoid + ", "
                + "overview=" + overview + ", "
                + "approaches=" + approaches + ", "
                + "truckSize=" + truckSize + ", "
                + "truckWeight=" + truckWeight + ", "
                + "bearings=" + bearings + ", "
                + "option=" + option + ", "
                + "unit=" + unit + ", "
                + "routeType=" + routeType + ", "
                + "crossBorder=" + crossBorder + ", "
                + "truckAxleLoad=" + truckAxleLoad + ", "
                + "hazmatType=" + hazmatType + ", "
                + "allow=" + allow + ", "
                + "roadInfo=" + roadInfo + ", "
                + "turnAngleRange=" + turnAngleRange + ", "
                + "prefer=" + prefer + ", "
                + "truckType=" + truckType
                + "}";
    }

    /**
     * Accepts any NBNavigationService, not only this class, and reads the other side through its
     * accessors, so an instance can equal another implementation holding the same values. Each
     * nullable field matches when both sides are null, or when equals holds on this side's value.
     */
    @Override
    public boolean equals(Object o) {
        // Identity shortcut: an object always equals itself without comparing thirty-five fields.
        if (o == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) falls through and returns false.
        if (o instanceof NBNavigationService) {
            NBNavigationService that = (NBNavigationService) o;
            // Non-null reference fields are compared directly and primitives with ==, except
            // truckAxleLoad, which goes through Float.floatToIntBits. The && chain stops at the
            // first mismatch.
            return this.baseUrl.equals(that.baseUrl())
                    && this.alternativeCount == that.alternativeCount()
                    && this.alternatives == that.alternatives()
                    && this.debug == that.debug()
                    && this.departureTime == that.departureTime()
                    && (this.destination == null ? that.destination() == null : this.destination.equals(that.destination()))
                    && (this.geometry == null ? that.geometry() == null : this.geometry.equals(that.geometry()))
                    && (this.originalShape == null ? that.originalShape() == null : this.originalShape.equals(that.originalShape()))
                    && (this.originalShapeType == null ? that.originalShapeType() == null : this.originalShapeType.equals(that.originalShapeType()))
                    && this.key.equals(that.key())
                    && this.mode.equals(that.mode())
                    && (this.lang == null ? that.lang() == null : this.lang.equals(that.lang()))
                    && (this.origin == null ? that.origin() == null : this.origin.equals(that.origin()))
                    && (this.session == null ? that.session() == null : this.session.equals(that.session()))
                    && (this.requestId == null ? that.requestId() == null : this.requestId.equals(that.requestId()))
                    && this.steps == that.steps()
                    && (this.wayPoints == null ? that.wayPoints() == null : this.wayPoints.equals(that.wayPoints()))
                    && (this.travelledRawLocations == null ? that.travelledRawLocations() == null : this.travelledRawLocations.equals(that.travelledRawLocations()))
                    && (this.avoid == null ? that.avoid() == null : this.avoid.equals(that.avoid()))
                    && (this.overview == null ? that.overview() == null : this.overview.equals(that.overview()))
                    && (this.approaches == null ? that.approaches() == null : this.approaches.equals(that.approaches()))
                    && (this.truckSize == null ? that.truckSize() == null : this.truckSize.equals(that.truckSize()))
                    && this.truckWeight == that.truckWeight()
                    && (this.bearings == null ? that.bearings() == null : this.bearings.equals(that.bearings()))
                    && (this.option == null ? that.option() == null : this.option.equals(that.option()))
                    && (this.unit == null ? that.unit() == null : this.unit.equals(that.unit()))
                    && (this.routeType == null ? that.routeType() == null : this.routeType.equals(that.routeType()))
                    && this.crossBorder == that.crossBorder()
                    && Float.floatToIntBits(this.truckAxleLoad) == Float.floatToIntBits(that.truckAxleLoad())
                    && (this.hazmatType == null ? that.hazmatType() == null : this.hazmatType.equals(that.hazmatType()))
                    && (this.allow == null ? that.allow() == null : this.allow.equals(that.allow()))
                    && (this.roadInfo == null ? that.roadInfo() == null : this.roadInfo.equals(that.roadInfo()))
                    && (this.turnAngleRange == null ? that.turnAngleRange() == null : this.turnAngleRange.equals(that.turnAngleRange()))
                    && (this.prefer == null ? that.prefer() == null : this.prefer.equals(that.prefer()))
                    && (this.truckType == null ? that.truckType() == null : this.truckType.equals(that.truckType()));
        }
        // Reached for null and for objects of any other type.
        return false;
    }

    /**
     * Combines the fields in the same order equals checks them. Before each field, the running
     * value is multiplied by 1000003 and then XORed with that field's hash. int multiplication
     * wraps on overflow, keeping the result within int. Every field used here is also compared in
     * equals by a matching rule, so equal objects get the same value.
     */
    @Override
    public int hashCode() {
        // Worked start: h$ begins at 1, the first multiply gives 1000003, and that is XORed with
        // baseUrl's hash before the next multiply.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= baseUrl.hashCode();
        h$ *= 1000003;
        // int fields enter the hash as their own value, so an alternativeCount of 3 XORs 3 into
        // the running value.
        h$ ^= alternativeCount;
        h$ *= 1000003;
        // Booleans contribute 1231 for true and 1237 for false, the same values Boolean.hashCode
        // uses, so the two states change the hash differently.
        h$ ^= alternatives ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= debug ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= departureTime;
        h$ *= 1000003;
        // A null optional field contributes 0, so leaving destination unset keeps the running
        // value exactly as the preceding multiply made it.
        h$ ^= (destination == null) ? 0 : destination.hashCode();
        h$ *= 1000003;
        h$ ^= (geometry == null) ? 0 : geometry.hashCode();
        h$ *= 1000003;
        h$ ^= (originalShape == null) ? 0 : originalShape.hashCode();
        h$ *= 1000003;
        h$ ^= (originalShapeType == null) ? 0 : originalShapeType.hashCode();
        h$ *= 1000003;
        // key and mode are hashed without a null check, relying on the same non-null rule that
        // equals uses for them.
        h$ ^= key.hashCode();
        h$ *= 1000003;
        h$ ^= mode.hashCode();
        h$ *= 1000003;
        h$ ^= (lang == null) ? 0 : lang.hashCode();
        h$ *= 1000003;
        h$ ^= (origin == null) ? 0 : origin.hashCode();
        h$ *= 1000003;
        h$ ^= (session == null) ? 0 : session.hashCode();
        h$ *= 1000003;
        h$ ^= (requestId == null) ? 0 : requestId.hashCode();
        h$ *= 1000003;
        h$ ^= steps ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= (wayPoints == null) ? 0 : wayPoints.hashCode();
        h$ *= 1000003;
        h$ ^= (travelledRawLocations == null) ? 0 : travelledRawLocations.hashCode();
        h$ *= 1000003;
        h$ ^= (avoid == null) ? 0 : avoid.hashCode();
        h$ *= 1000003;
        h$ ^= (overview == null) ? 0 : overview.hashCode();
        h$ *= 1000003;
        h$ ^= (approaches == null) ? 0 : approaches.hashCode();
        h$ *= 1000003;
        h$ ^= (truckSize == null) ? 0 : truckSize.hashCode();
        h$ *= 1000003;
        h$ ^= truckWeight;
        h$ *= 1000003;
        h$ ^= (bearings == null) ? 0 : bearings.hashCode();
        h$ *= 1000003;
        h$ ^= (option == null) ? 0 : option.hashCode();
        h$ *= 1000003;
        h$ ^= (unit == null) ? 0 : unit.hashCode();
        h$ *= 1000003;
        h$ ^= (routeType == null) ? 0 : routeType.hashCode();
        h$ *= 1000003;
        h$ ^= crossBorder ? 1231 : 1237;
        h$ *= 1000003;
        // Uses the float's bit pattern, matching the comparison in equals, so a NaN with the same
        // bits always hashes alike.
        h$ ^= Float.floatToIntBits(truckAxleLoad);
        h$ *= 1000003;
        h$ ^= (hazmatType == null) ? 0 : hazmatType.hashCode();
        h$ *= 1000003;
        h$ ^= (allow == null) ? 0 : allow.hashCode();
        h$ *= 1000003;
        h$ ^= (roadInfo == null) ? 0 : roadInfo.hashCode();
        h$ *= 1000003;
        h$ ^= (turnAngleRange == null) ? 0 : turnAngleRange.hashCode();
        h$ *= 1000003;
        h$ ^= (prefer == null) ? 0 : prefer.hashCode();
        h$ *= 1000003;
        h$ ^= (truckType == null) ? 0 : truckType.hashCode();
        // The final result after the thirty-fifth field; it is recomputed on every call rather
        // than cached.
        return h$;
    }

    /**
     * Collects settings one call at a time and can be reused. Each setter overwrites the previous
     * value and returns this builder for chaining, and every build() call creates a new object
     * from the current values. Primitive settings are held as boxed types so that null can mean
     * not set, which build() uses to find missing required settings.
     */
    static final class Builder extends NBNavigationService.Builder {
        private String baseUrl;
        private Integer alternativeCount;
        private Boolean alternatives;
        private Boolean debug;
        private Integer departureTime;
        private Point destination;
        private String geometry;
        private String originalShape;
        private String originalShapeType;
        private String key;
        private String mode;
        private String lang;
        private Point origin;
        private String session;
        private String requestId;
        private Boolean steps;
        private List<Point> wayPoints;
        private List<TravelledRawLocation> travelledRawLocations;
        private List<String> avoid;
        private String overview;
        private List<String> approaches;
        private String truckSize;
        private Integer truckWeight;
        private String bearings;
        private String option;
        private String unit;
        private String routeType;
        private Boolean crossBorder;
        private Float truckAxleLoad;
        private List<String> hazmatType;
        private String allow;
        private String roadInfo;
        private Integer turnAngleRange;
        private String prefer;
        private List<String> truckType;

        /**
         * Rejects null at once with a NullPointerException naming the setting, so the error points
         * at the faulty call rather than at build(); key and mode behave the same way.
         */
        @Override
        public NBNavigationService.Builder baseUrl(String baseUrl) {
            if (baseUrl == null) {
                throw new NullPointerException("Null baseUrl");
            }
            this.baseUrl = baseUrl;
            return this;
        }

        /**
         * The int is boxed on storage. Any value, including 0 or a negative, counts as set, since
         * only null marks absence.
         */
        @Override
        public NBNavigationService.Builder alternativeCount(int alternativeCount) {
            this.alternativeCount = alternativeCount;
            return this;
        }

        @Override
        public NBNavigationService.Builder alternatives(boolean alternatives) {
            this.alternatives = alternatives;
            return this;
        }

        @Override
        public NBNavigationService.Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * Like the other int setters, this boxes the value so build() can tell a set 0 from a
         * setting that was never given.
         */
        @Override
        public NBNavigationService.Builder departureTime(int departureTime) {
            this.departureTime = departureTime;
            return this;
        }

        /**
         * Optional setting: null is accepted and leaves or resets it to unset, and build() passes
         * it through as null.
         */
        @Override
        public NBNavigationService.Builder destination(Point destination) {
            this.destination = destination;
            return this;
        }

        @Override
        public NBNavigationService.Builder geometry(String geometry) {
            this.geometry = geometry;
            return this;
        }

        @Override
        public NBNavigationService.Builder originalShape(String originalShape) {
            this.originalShape = originalShape;
            return this;
        }

        @Override
        public NBNavigationService.Builder originalShapeType(String originalShapeType) {
            this.originalShapeType = originalShapeType;
            return this;
        }

        @Override
        public NBNavigationService.Builder key(String key) {
            if (key == null) {
                throw new NullPointerException("Null key");
            }
            this.key = key;
            return this;
        }

        @Override
        public NBNavigationService.Builder mode(String mode) {
            if (mode == null) {
                throw new NullPointerException("Null mode");
            }
            this.mode = mode;
            return this;
        }

        @Override
        public NBNavigationService.Builder lang(String lang) {
            this.lang = lang;
            return this;
        }

        @Override
        public NBNavigationService.Builder origin(Point origin) {
            this.origin = origin;
            return this;
        }

        @Override
        public NBNavigationService.Builder session(String session) {
            this.session = session;
            return this;
        }

        @Override
        public NBNavigationService.Builder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        @Override
        public NBNavigationService.Builder steps(boolean steps) {
            this.steps = steps;
            return this;
        }

        /**
         * Stores the caller's list reference, so the built object, this builder and the caller all
         * share one list.
         */
        @Override
        public NBNavigationService.Builder wayPoints(List<Point> wayPoints) {
            this.wayPoints = wayPoints;
            return this;
        }

        @Override
        public NBNavigationService.Builder travelledRawLocations(List<TravelledRawLocation> travelledRawLocations) {
            this.travelledRawLocations = travelledRawLocations;
            return this;
        }

        @Override
        public NBNavigationService.Builder avoid(List<String> avoid) {
            this.avoid = avoid;
            return this;
        }

        @Override
        public NBNavigationService.Builder overview(String overview) {
            this.overview = overview;
            return this;
        }

        @Override
        public NBNavigationService.Builder approaches(List<String> approaches) {
            this.approaches = approaches;
            return this;
        }

        @Override
        public NBNavigationService.Builder truckSize(String truckSize) {
            this.truckSize = truckSize;
            return this;
        }

        @Override
        public NBNavigationService.Builder truckWeight(int truckWeight) {
            this.truckWeight = truckWeight;
            return this;
        }

        @Override
        public NBNavigationService.Builder bearings(String bearings) {
            this.bearings = bearings;
            return this;
        }

        @Override
        public NBNavigationService.Builder option(String option) {
            this.option = option;
            return this;
        }

        @Override
        public NBNavigationService.Builder unit(String unit) {
            this.unit = unit;
            return this;
        }

        @Override
        public NBNavigationService.Builder routeType(String routeType) {
            this.routeType = routeType;
            return this;
        }

        @Override
        public NBNavigationService.Builder crossBorder(boolean crossBorder) {
            this.crossBorder = crossBorder;
            return this;
        }

        /**
         * Boxed to Float for the same reason; build() unboxes it back to float when it creates the
         * object.
         */
        @Override
        public NBNavigationService.Builder truckAxleLoad(float truckAxleLoad) {
            this.truckAxleLoad = truckAxleLoad;
            return this;
        }

        @Override
        public NBNavigationService.Builder hazmatType(List<String> hazmatType) {
            this.hazmatType = hazmatType;
            return this;
        }

        @Override
        public NBNavigationService.Builder allow(String allow) {
            this.allow = allow;
            return this;
        }

        @Override
        public NBNavigationService.Builder roadInfo(String roadInfo) {
            this.roadInfo = roadInfo;
            return this;
        }

        /**
         * Takes a boxed Integer, so passing null clears a previous value; build() does not require
         * it.
         */
        @Override
        public NBNavigationService.Builder turnAngleRange(Integer turnAngleRange) {
            this.turnAngleRange = turnAngleRange;
            return this;
        }

        @Override
        public NBNavigationService.Builder prefer(String prefer) {
            this.prefer = prefer;
            return this;
        }

        /**
         * Last setter in the chain; like the other list setters it accepts null and stores the
         * reference unchanged.
         */
        @Override
        public NBNavigationService.Builder truckType(List<String> truckType) {
            this.truckType = truckType;
            return this;
        }

        /**
         * Checks each of the eleven required settings and gathers the names of all that are still
         * unset. It then throws once, listing them all, so one failure reports every missing
         * setting instead of just the first.
         */
        @Override
        public NBNavigationService build() {
            String missing = "";
            // Each missing name is appended with a leading space; if baseUrl and key were never
            // set, the collected text becomes " baseUrl key".
            if (this.baseUrl == null) {
                missing += " baseUrl";
            }
            if (this.alternativeCount == null) {
                missing += " alternativeCount";
            }
            if (this.alternatives == null) {
                missing += " alternatives";
            }
            if (this.debug == null) {
                missing += " debug";
            }
            if (this.departureTime == null) {
                missing += " departureTime";
            }
            if (this.key == null) {
                missing += " key";
            }
            if (this.mode == null) {
                missing += " mode";
            }
            if (this.steps == null) {
                missing += " steps";
            }
            if (this.truckWeight == null) {
                missing += " truckWeight";
            }
            if (this.crossBorder == null) {
                missing += " crossBorder";
            }
            if (this.truckAxleLoad == null) {
                missing += " truckAxleLoad";
            }
            // Nothing appended means every required setting was given. Otherwise, in the example
            // above, the message reads "Missing required properties: baseUrl key".
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // Boxed required values are unboxed here into the constructor's primitive parameters.
            // The checks above ensure none of them is null, so unboxing cannot throw. Values must
            // follow the constructor's parameter order exactly.
            return new AutoValue_NBNavigationService(
                    this.baseUrl,
                    this.alternativeCount,
                    this.alternatives,
                    this.debug,
                    this.departureTime,
                    this.destination,
                    this.geometry,
                    this.originalShape,
                    this.originalShapeType,
                    this.key,
                    this.mode,
                    this.lang,
                    this.origin,
                    this.session,
                    this.requestId,
                    this.steps,
                    this.wayPoints,
                    this.travelledRawLocations,
                    this.avoid,
                    this.overview,
                    this.approaches,
                    this.truckSize,
                    this.truckWeight,
                    this.bearings,
                    this.option,
                    this.unit,
                    this.routeType,
                    this.crossBorder,
                    this.truckAxleLoad,
                    this.hazmatType,
                    this.allow,
                    this.roadInfo,
                    this.turnAngleRange,
                    this.prefer,
                    this.truckType);
        }
    }

}
