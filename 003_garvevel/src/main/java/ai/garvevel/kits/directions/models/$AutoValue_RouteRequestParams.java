/*
 * Holds one immutable set of route-request settings behind the abstract RouteRequestParams
 * accessors: endpoints, waypoints, travel mode, language, avoidances and truck limits. Values are
 * built through the nested Builder, whose build() checks that eight required properties were set
 * and then calls the AutoValue_RouteRequestParams constructor with all 33 values in declaration
 * order. The constructor rejects null only for baseUrl, mode and key; all other reference
 * properties may be null. equals and hashCode cover every property. toBuilder passes the current
 * instance to RouteRequestParamsBuilderImpl so callers can start a changed copy.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.routefetcher.TravelledRawLocation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Abstract, so it is only instantiated through a subclass. The fields are final, but list-valued
 * properties keep the references they were given, so a caller who later mutates a passed list
 * changes what the accessors return.
 */
abstract class $AutoValue_RouteRequestParams extends RouteRequestParams {

  /**
   * Never null once constructed; equals and hashCode call its methods without a null guard.
   */
  private final String baseUrl;

  private final String mode;

  private final @Nullable List<Point> waypoints;

  private final @Nullable List<TravelledRawLocation> travelledRawLocations;

  private final @Nullable Point origin;

  private final @Nullable Point destination;

  private final @Nullable Boolean alternatives;

  /**
   * Primitive, so an unset value cannot be stored here; the Builder tracks "unset" with a boxed
   * Integer instead.
   */
  private final int altCount;

  private final @Nullable Boolean simulation;

  private final @Nullable String language;

  private final @Nullable String unit;

  private final @Nullable List<RoutingBearing> bearings;

  private final String geometry;

  private final @Nullable String originalShape;

  private final @Nullable String originalShapeType;

  /**
   * Like geometry, this field has no null check in the constructor, so it can hold null.
   */
  private final String overview;

  private final @Nullable String annotations;

  private final @Nullable List<String> avoid;

  /**
   * Third of the three constructor-checked references; equals and hashCode dereference it
   * directly.
   */
  private final String key;

  private final @Nullable List<String> approaches;

  private final @Nullable List<String> truckSize;

  /**
   * Primitive ints default to nothing here because the constructor always receives an explicit
   * value; build() refuses to reach the constructor without one.
   */
  private final int truckWeight;

  private final int departureTime;

  private final @Nullable String option;

  private final @Nullable String routeType;

  /**
   * Primitive boolean; hashCode maps it to 1231 or 1237, the same values Boolean.hashCode uses.
   */
  private final boolean crossBorder;

  /**
   * Compared and hashed through its raw bit pattern, not with ==, so equals and hashCode agree on
   * NaN and signed zero.
   */
  private final float truckAxleLoad;

  private final @Nullable List<String> hazmatType;

  private final @Nullable String allow;

  private final @Nullable List<String> roadInfo;

  private final @Nullable Integer turnAngleRange;

  private final @Nullable String prefer;

  private final @Nullable List<String> truckType;

  /**
   * Assigns the fields in declaration order and checks the three required references as it reaches
   * them. If both baseUrl and mode are null, the exception names baseUrl, because that check runs
   * first. A partly assigned object is never visible, because the throw leaves the constructor.
   */
  $AutoValue_RouteRequestParams(
      String baseUrl,
      String mode,
      @Nullable List<Point> waypoints,
      @Nullable List<TravelledRawLocation> travelledRawLocations,
      @Nullable Point origin,
      @Nullable Point destination,
      @Nullable Boolean alternatives,
      int altCount,
      @Nullable Boolean simulation,
      @Nullable String language,
      @Nullable String unit,
      @Nullable List<RoutingBearing> bearings,
      @Nullable String geometry,
      @Nullable String originalShape,
      @Nullable String originalShapeType,
      @Nullable String overview,
      @Nullable String annotations,
      @Nullable List<String> avoid,
      String key,
      @Nullable List<String> approaches,
      @Nullable List<String> truckSize,
      int truckWeight,
      int departureTime,
      @Nullable String option,
      @Nullable String routeType,
      boolean crossBorder,
      float truckAxleLoad,
      @Nullable List<String> hazmatType,
      @Nullable String allow,
      @Nullable List<String> roadInfo,
      @Nullable Integer turnAngleRange,
      @Nullable String prefer,
      @Nullable List<String> truckType) {
    // Failing here stops construction at once, so no instance can exist with a null baseUrl.
    if (baseUrl == null) {
      throw new NullPointerException("Null baseUrl");
    }
    this.baseUrl = baseUrl;
    if (mode == null) {
      throw new NullPointerException("Null mode");
    }
    this.mode = mode;
    // List and Point references are stored without copying; sharing a list between two instances
    // means both see any later change to it.
    this.waypoints = waypoints;
    this.travelledRawLocations = travelledRawLocations;
    this.origin = origin;
    this.destination = destination;
    this.alternatives = alternatives;
    this.altCount = altCount;
    this.simulation = simulation;
    this.language = language;
    this.unit = unit;
    this.bearings = bearings;
    this.geometry = geometry;
    this.originalShape = originalShape;
    this.originalShapeType = originalShapeType;
    this.overview = overview;
    this.annotations = annotations;
    this.avoid = avoid;
    // The key check comes after eighteen fields are already assigned, but the throw still discards
    // the whole object.
    if (key == null) {
      throw new NullPointerException("Null key");
    }
    this.key = key;
    this.approaches = approaches;
    this.truckSize = truckSize;
    this.truckWeight = truckWeight;
    this.departureTime = departureTime;
    this.option = option;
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

  @NonNull
  @Override
  public String baseUrl() {
    return baseUrl;
  }

  @NonNull
  @Override
  public String mode() {
    return mode;
  }

  @Nullable
  @Override
  public List<Point> waypoints() {
    return waypoints;
  }

  @Nullable
  @Override
  public List<TravelledRawLocation> travelledRawLocations() {
    return travelledRawLocations;
  }

  @Nullable
  @Override
  public Point origin() {
    return origin;
  }

  @Nullable
  @Override
  public Point destination() {
    return destination;
  }

  @Nullable
  @Override
  public Boolean alternatives() {
    return alternatives;
  }

  /**
   * Returns the primitive directly; a value of 0 is an ordinary stored value, not a sign that it
   * was unset.
   */
  @Override
  public int altCount() {
    return altCount;
  }

  @Nullable
  @Override
  public Boolean simulation() {
    return simulation;
  }

  @Nullable
  @Override
  public String language() {
    return language;
  }

  @Nullable
  @Override
  public String unit() {
    return unit;
  }

  @Nullable
  @Override
  public List<RoutingBearing> bearings() {
    return bearings;
  }

  /**
   * May return null because the constructor accepts null for this property.
   */
  @Nullable
  @Override
  public String geometry() {
    return geometry;
  }

  @Nullable
  @Override
  public String originalShape() {
    return originalShape;
  }

  @Nullable
  @Override
  public String originalShapeType() {
    return originalShapeType;
  }

  @Nullable
  @Override
  public String overview() {
    return overview;
  }

  @Nullable
  @Override
  public String annotations() {
    return annotations;
  }

  @Nullable
  @Override
  public List<String> avoid() {
    return avoid;
  }

  @SerializedName(value="key")
  @NonNull
  @Override
  public String key() {
    return key;
  }

  @Nullable
  @Override
  public List<String> approaches() {
    return approaches;
  }

  @Nullable
  @Override
  public List<String> truckSize() {
    return truckSize;
  }

  @Override
  public int truckWeight() {
    return truckWeight;
  }

  @Override
  public int departureTime() {
    return departureTime;
  }

  @Nullable
  @Override
  public String option() {
    return option;
  }

  @Nullable
  @Override
  public String routeType() {
    return routeType;
  }

  /**
   * Always a concrete true or false, since build() requires it to be set.
   */
  @Override
  public boolean crossBorder() {
    return crossBorder;
  }

  /**
   * Returns the stored float unchanged, including NaN or negative zero if one was supplied.
   */
  @Override
  public float truckAxleLoad() {
    return truckAxleLoad;
  }

  @Nullable
  @Override
  public List<String> hazmatType() {
    return hazmatType;
  }

  @Nullable
  @Override
  public String allow() {
    return allow;
  }

  @Nullable
  @Override
  public List<String> roadInfo() {
    return roadInfo;
  }

  @Nullable
  @Override
  public Integer turnAngleRange() {
    return turnAngleRange;
  }

  @Nullable
  @Override
  public String prefer() {
    return prefer;
  }

  @Nullable
  @Override
  public List<String> truckType() {
    return truckType;
  }

  /**
   * Lists every property, key included, in declaration order. Null references appear as the text
   * "null" through string concatenation, and lists print through their own toString.
   */
  @Override
  public String toString() {
    return "RouteRequestParams{"
        + "baseUrl=" + baseUrl + ", "
        + "mode=" + mode + ", "
        + "waypoints=" + waypoints + ", "
        + "travelledRawLocations=" + travelledRawLocations + ", "
        + "origin=" + origin + ", "
        + "destination=" + destination + ", "
        + "alternatives=" + alternatives + ", "
        + "altCount=" + altCount + ", "
        + "simulation=" + simulation + ", "
        + "language=" + language + ", "
        + "unit=" + unit + ", "
        + "bearings=" + bearings + ", "
        + "geometry=" + geometry + ", "
        + "originalShape=" + originalShape + ", "
        + "originalShapeType=" + originalShapeType + ", "
        + "overview=" + overview + ", "
        + "annotations=" + annotations + ", "
        + "avoid=" + avoid + ", "
        + "key=" + key + ", "
        + "approaches=" + approaches + ", "
        + "truckSize=" + truckSize + ", "
        + "truckWeight=" + truckWeight + ", "
        + "departureTime=" + departureTime + ", "
        + "option=" + option + ", "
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
   * Accepts any RouteRequestParams, not only this class, and reads the other side through its
   * accessors. Another implementation holding the same 33 values therefore compares equal.
   */
  @Override
  public boolean equals(Object o) {
    // Identity shortcut that skips all 33 comparisons when an instance is compared with itself.
    if (o == this) {
      return true;
    }
    if (o instanceof RouteRequestParams) {
      RouteRequestParams that = (RouteRequestParams) o;
      // baseUrl, mode and key are compared without null guards because the constructor guarantees
      // them. Each nullable property uses the pattern in which two nulls are equal and one null is
      // unequal. For truckAxleLoad, floatToIntBits makes NaN equal NaN but 0.0f unequal to -0.0f,
      // since their bit patterns are 0 and 0x80000000.
      return this.baseUrl.equals(that.baseUrl())
          && this.mode.equals(that.mode())
          && (this.waypoints == null ? that.waypoints() == null : this.waypoints.equals(that.waypoints()))
          && (this.travelledRawLocations == null ? that.travelledRawLocations() == null : this.travelledRawLocations.equals(that.travelledRawLocations()))
          && (this.origin == null ? that.origin() == null : this.origin.equals(that.origin()))
          && (this.destination == null ? that.destination() == null : this.destination.equals(that.destination()))
          && (this.alternatives == null ? that.alternatives() == null : this.alternatives.equals(that.alternatives()))
          && this.altCount == that.altCount()
          && (this.simulation == null ? that.simulation() == null : this.simulation.equals(that.simulation()))
          && (this.language == null ? that.language() == null : this.language.equals(that.language()))
          && (this.unit == null ? that.unit() == null : this.unit.equals(that.unit()))
          && (this.bearings == null ? that.bearings() == null : this.bearings.equals(that.bearings()))
          && (this.geometry == null ? that.geometry() == null : this.geometry.equals(that.geometry()))
          && (this.originalShape == null ? that.originalShape() == null : this.originalShape.equals(that.originalShape()))
          && (this.originalShapeType == null ? that.originalShapeType() == null : this.originalShapeType.equals(that.originalShapeType()))
          && (this.overview == null ? that.overview() == null : this.overview.equals(that.overview()))
          && (this.annotations == null ? that.annotations() == null : this.annotations.equals(that.annotations()))
          && (this.avoid == null ? that.avoid() == null : this.avoid.equals(that.avoid()))
          && this.key.equals(that.key())
          && (this.approaches == null ? that.approaches() == null : this.approaches.equals(that.approaches()))
          && (this.truckSize == null ? that.truckSize() == null : this.truckSize.equals(that.truckSize()))
          && this.truckWeight == that.truckWeight()
          && this.departureTime == that.departureTime()
          && (this.option == null ? that.option() == null : this.option.equals(that.option()))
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
    // Reached for null and for any object that is not a RouteRequestParams.
    return false;
  }

  /**
   * Folds each property in declaration order by multiplying the running value by 1000003 and
   * XOR-ing in that property's hash. Overflow simply wraps within int. Null properties contribute
   * 0, and the order matters, so swapping two equal-typed values changes the result. Example:
   * starting from 1, the first step gives 1000003, which is then XOR-ed with baseUrl.hashCode().
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // No null guard is needed, for the same constructor reason as in equals.
    h$ ^= baseUrl.hashCode();
    h$ *= 1000003;
    h$ ^= mode.hashCode();
    h$ *= 1000003;
    h$ ^= (waypoints == null) ? 0 : waypoints.hashCode();
    h$ *= 1000003;
    h$ ^= (travelledRawLocations == null) ? 0 : travelledRawLocations.hashCode();
    h$ *= 1000003;
    h$ ^= (origin == null) ? 0 : origin.hashCode();
    h$ *= 1000003;
    h$ ^= (destination == null) ? 0 : destination.hashCode();
    h$ *= 1000003;
    h$ ^= (alternatives == null) ? 0 : alternatives.hashCode();
    h$ *= 1000003;
    // Primitive ints are XOR-ed in as they are, so an altCount of 0 and an unset-like value are
    // indistinguishable only because an unset value cannot exist.
    h$ ^= altCount;
    h$ *= 1000003;
    h$ ^= (simulation == null) ? 0 : simulation.hashCode();
    h$ *= 1000003;
    h$ ^= (language == null) ? 0 : language.hashCode();
    h$ *= 1000003;
    h$ ^= (unit == null) ? 0 : unit.hashCode();
    h$ *= 1000003;
    h$ ^= (bearings == null) ? 0 : bearings.hashCode();
    h$ *= 1000003;
    h$ ^= (geometry == null) ? 0 : geometry.hashCode();
    h$ *= 1000003;
    h$ ^= (originalShape == null) ? 0 : originalShape.hashCode();
    h$ *= 1000003;
    h$ ^= (originalShapeType == null) ? 0 : originalShapeType.hashCode();
    h$ *= 1000003;
    h$ ^= (overview == null) ? 0 : overview.hashCode();
    h$ *= 1000003;
    h$ ^= (annotations == null) ? 0 : annotations.hashCode();
    h$ *= 1000003;
    h$ ^= (avoid == null) ? 0 : avoid.hashCode();
    h$ *= 1000003;
    h$ ^= key.hashCode();
    h$ *= 1000003;
    h$ ^= (approaches == null) ? 0 : approaches.hashCode();
    h$ *= 1000003;
    h$ ^= (truckSize == null) ? 0 : truckSize.hashCode();
    h$ *= 1000003;
    h$ ^= truckWeight;
    h$ *= 1000003;
    h$ ^= departureTime;
    h$ *= 1000003;
    h$ ^= (option == null) ? 0 : option.hashCode();
    h$ *= 1000003;
    h$ ^= (routeType == null) ? 0 : routeType.hashCode();
    h$ *= 1000003;
    // Uses 1231 for true and 1237 for false, keeping this consistent with Boolean.hashCode.
    h$ ^= crossBorder ? 1231 : 1237;
    h$ *= 1000003;
    // Hashing the same bit pattern that equals compares keeps equal objects on equal hash codes,
    // including for NaN.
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
    return h$;
  }

  /**
   * Passes this instance to RouteRequestParamsBuilderImpl's constructor. The original object is
   * not altered by later builder calls.
   */
  @Override
  public RouteRequestParams.Builder toBuilder() {
    return new RouteRequestParamsBuilderImpl(this);
  }

  /**
   * Mutable staging area for one RouteRequestParams. Fields that are primitive in the value class
   * are boxed here, so null can mean "never set" and build() can report it.
   */
  static class Builder extends RouteRequestParams.Builder {
    private String baseUrl;
    private String mode;
    private @Nullable List<Point> waypoints;
    private @Nullable List<TravelledRawLocation> travelledRawLocations;
    private @Nullable Point origin;
    private @Nullable Point destination;
    private @Nullable Boolean alternatives;
    /**
     * Null until altCount(int) is called or the copy constructor fills it; build() fails while it
     * is null.
     */
    private Integer altCount;
    private @Nullable Boolean simulation;
    private @Nullable String language;
    private @Nullable String unit;
    private @Nullable List<RoutingBearing> bearings;
    private String geometry;
    private @Nullable String originalShape;
    private @Nullable String originalShapeType;
    private String overview;
    private @Nullable String annotations;
    private @Nullable List<String> avoid;
    private String key;
    private @Nullable List<String> approaches;
    private @Nullable List<String> truckSize;
    private Integer truckWeight;
    private Integer departureTime;
    private @Nullable String option;
    private @Nullable String routeType;
    private Boolean crossBorder;
    /**
     * Boxed so build() can tell an unset axle load from an explicit 0.0f.
     */
    private Float truckAxleLoad;
    private @Nullable List<String> hazmatType;
    private @Nullable String allow;
    private @Nullable List<String> roadInfo;
    private @Nullable Integer turnAngleRange;
    private @Nullable String prefer;
    private @Nullable List<String> truckType;
    Builder() {
    }
    /**
     * Copies each property from the source through its accessors. The primitives are autoboxed, so
     * every required field becomes non-null and a later build() succeeds unless a setter changes
     * that. Lists and Points are shared with the source, not copied.
     */
    private Builder(RouteRequestParams source) {
      this.baseUrl = source.baseUrl();
      this.mode = source.mode();
      this.waypoints = source.waypoints();
      this.travelledRawLocations = source.travelledRawLocations();
      this.origin = source.origin();
      this.destination = source.destination();
      this.alternatives = source.alternatives();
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
     * Rejects null at the setter, so the failure appears at the faulty call, not later in build().
     */
    @Override
    public RouteRequestParams.Builder baseUrl(String baseUrl) {
      if (baseUrl == null) {
        throw new NullPointerException("Null baseUrl");
      }
      this.baseUrl = baseUrl;
      return this;
    }
    @Override
    public RouteRequestParams.Builder mode(String mode) {
      if (mode == null) {
        throw new NullPointerException("Null mode");
      }
      this.mode = mode;
      return this;
    }
    /**
     * Accepts null, which clears any earlier value; the last call wins.
     */
    @Override
    public RouteRequestParams.Builder waypoints(@Nullable List<Point> waypoints) {
      this.waypoints = waypoints;
      return this;
    }
    @Override
    public RouteRequestParams.Builder travelledRawLocations(@Nullable List<TravelledRawLocation> travelledRawLocations) {
      this.travelledRawLocations = travelledRawLocations;
      return this;
    }
    @Override
    public RouteRequestParams.Builder origin(@Nullable Point origin) {
      this.origin = origin;
      return this;
    }
    @Override
    public RouteRequestParams.Builder destination(@Nullable Point destination) {
      this.destination = destination;
      return this;
    }
    /**
     * No null check, so passing null leaves alternatives unset, and build() allows that.
     */
    @Override
    public RouteRequestParams.Builder alternatives(Boolean alternatives) {
      this.alternatives = alternatives;
      return this;
    }
    /**
     * The int is autoboxed into the Integer field, which marks altCount as set for build().
     */
    @Override
    public RouteRequestParams.Builder altCount(int altCount) {
      this.altCount = altCount;
      return this;
    }
    @Override
    public RouteRequestParams.Builder simulation(@Nullable Boolean simulation) {
      this.simulation = simulation;
      return this;
    }
    @Override
    public RouteRequestParams.Builder language(String language) {
      this.language = language;
      return this;
    }
    @Override
    public RouteRequestParams.Builder unit(@Nullable String unit) {
      this.unit = unit;
      return this;
    }
    @Override
    public RouteRequestParams.Builder bearings(@Nullable List<RoutingBearing> bearings) {
      this.bearings = bearings;
      return this;
    }
    /**
     * Accepts null without complaint; build() does not check geometry.
     */
    @Override
    public RouteRequestParams.Builder geometry(String geometry) {
      this.geometry = geometry;
      return this;
    }
    @Override
    public RouteRequestParams.Builder originalShape(@Nullable String originalShape) {
      this.originalShape = originalShape;
      return this;
    }
    @Override
    public RouteRequestParams.Builder originalShapeType(@Nullable String originalShapeType) {
      this.originalShapeType = originalShapeType;
      return this;
    }
    /**
     * Like geometry, overview is passed through to the constructor even when null.
     */
    @Override
    public RouteRequestParams.Builder overview(String overview) {
      this.overview = overview;
      return this;
    }
    @Override
    public RouteRequestParams.Builder annotations(@Nullable String annotations) {
      this.annotations = annotations;
      return this;
    }
    @Override
    public RouteRequestParams.Builder avoid(@Nullable List<String> avoid) {
      this.avoid = avoid;
      return this;
    }
    /**
     * Third setter that rejects null early, matching the constructor's check on key.
     */
    @Override
    public RouteRequestParams.Builder key(String key) {
      if (key == null) {
        throw new NullPointerException("Null key");
      }
      this.key = key;
      return this;
    }
    @Override
    public RouteRequestParams.Builder approaches(@Nullable List<String> approaches) {
      this.approaches = approaches;
      return this;
    }
    @Override
    public RouteRequestParams.Builder truckSize(@Nullable List<String> truckSize) {
      this.truckSize = truckSize;
      return this;
    }
    /**
     * Any int is accepted, including 0 or negative values; only whether it was set is checked
     * later.
     */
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
    public RouteRequestParams.Builder option(@Nullable String option) {
      this.option = option;
      return this;
    }
    @Override
    public RouteRequestParams.Builder routeType(@Nullable String routeType) {
      this.routeType = routeType;
      return this;
    }
    /**
     * Setting false still counts as set, because the boxed field becomes Boolean.FALSE, not null.
     */
    @Override
    public RouteRequestParams.Builder crossBorder(boolean crossBorder) {
      this.crossBorder = crossBorder;
      return this;
    }
    /**
     * Any float, NaN included, is stored and later compared by bit pattern in equals.
     */
    @Override
    public RouteRequestParams.Builder truckAxleLoad(float truckAxleLoad) {
      this.truckAxleLoad = truckAxleLoad;
      return this;
    }
    @Override
    public RouteRequestParams.Builder hazmatType(@Nullable List<String> hazmatType) {
      this.hazmatType = hazmatType;
      return this;
    }
    @Override
    public RouteRequestParams.Builder allow(@Nullable String allow) {
      this.allow = allow;
      return this;
    }
    @Override
    public RouteRequestParams.Builder roadInfo(@Nullable List<String> roadInfo) {
      this.roadInfo = roadInfo;
      return this;
    }
    /**
     * Boxed and nullable in both builder and value class, so null here reaches the constructor
     * unchanged.
     */
    @Override
    public RouteRequestParams.Builder turnAngleRange(Integer turnAngleRange) {
      this.turnAngleRange = turnAngleRange;
      return this;
    }
    @Override
    public RouteRequestParams.Builder prefer(@Nullable String prefer) {
      this.prefer = prefer;
      return this;
    }
    @Override
    public RouteRequestParams.Builder truckType(@Nullable List<String> truckType) {
      this.truckType = truckType;
      return this;
    }
    /**
     * Checks all eight required properties before throwing, so one exception names every missing
     * one. Example: with only baseUrl, mode and key set, the message reads "Missing required
     * properties: altCount truckWeight departureTime crossBorder truckAxleLoad".
     */
    @Override
    public RouteRequestParams build() {
      // Each append adds a leading space, which supplies the separator between names and after the
      // colon in the message.
      String missing = "";
      if (this.baseUrl == null) {
        missing += " baseUrl";
      }
      if (this.mode == null) {
        missing += " mode";
      }
      if (this.altCount == null) {
        missing += " altCount";
      }
      if (this.key == null) {
        missing += " key";
      }
      if (this.truckWeight == null) {
        missing += " truckWeight";
      }
      if (this.departureTime == null) {
        missing += " departureTime";
      }
      if (this.crossBorder == null) {
        missing += " crossBorder";
      }
      if (this.truckAxleLoad == null) {
        missing += " truckAxleLoad";
      }
      // An empty string means every required property was set; all other fields may still be null.
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The boxed altCount, truckWeight, departureTime, crossBorder and truckAxleLoad are unboxed
      // here. The checks above guarantee they are non-null, so unboxing cannot throw. The
      // constructor repeats the null checks on baseUrl, mode and key.
      return new AutoValue_RouteRequestParams(
          this.baseUrl,
          this.mode,
          this.waypoints,
          this.travelledRawLocations,
          this.origin,
          this.destination,
          this.alternatives,
          this.altCount,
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
          this.truckWeight,
          this.departureTime,
          this.option,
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
