package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.geojson.Point;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Immutable value holder for one route request, extended by AutoValue_RouteRequestParams. Only
 * baseUrl, mode and key are guaranteed non-null; every other reference property may be null and
 * then counts as unset.
 */
@SuppressWarnings("ALL")
abstract class $AutoValue_RouteRequestParams extends RouteRequestParams {

  private final String baseUrl;

  private final String mode;

  private final List<Point> waypoints;

  private final Point origin;

  private final Point destination;

  private final Boolean alternatives;

  private final int altCount;

  private final Boolean simulation;

  private final String language;

  private final String unit;

  private final List<RoutingBearing> bearings;

  private final String geometry;

  private final String geometryType;

  private final String overview;

  private final String annotations;

  private final List<String> avoid;

  private final String key;

  private final List<String> approaches;

  private final List<String> truckSize;

  private final int truckWeight;

  private final int departureTime;

  private final String option;

  /**
   * Only baseUrl, mode and key are rejected when null. The ints altCount, truckWeight and
   * departureTime are stored as given, so 0 is a real value here, not "absent".
   */
  $AutoValue_RouteRequestParams(
      String baseUrl,
      String mode,
      @Nullable List<Point> waypoints,
      @Nullable Point origin,
      @Nullable Point destination,
      @Nullable Boolean alternatives,
      int altCount,
      @Nullable Boolean simulation,
      @Nullable String language,
      @Nullable String unit,
      @Nullable List<RoutingBearing> bearings,
      @Nullable String geometry,
      @Nullable String geometryType,
      @Nullable String overview,
      @Nullable String annotations,
      @Nullable List<String> avoid,
      String key,
      @Nullable List<String> approaches,
      @Nullable List<String> truckSize,
      int truckWeight,
      int departureTime,
      @Nullable String option) {
    // Checks run in parameter order, so with several nulls the exception names the first one only,
    // e.g. "Null baseUrl".
    if (baseUrl == null) {
      throw new NullPointerException("Null baseUrl");
    }
    this.baseUrl = baseUrl;
    if (mode == null) {
      throw new NullPointerException("Null mode");
    }
    this.mode = mode;
    this.waypoints = waypoints;
    this.origin = origin;
    this.destination = destination;
    this.alternatives = alternatives;
    this.altCount = altCount;
    this.simulation = simulation;
    this.language = language;
    this.unit = unit;
    this.bearings = bearings;
    this.geometry = geometry;
    this.geometryType = geometryType;
    this.overview = overview;
    this.annotations = annotations;
    this.avoid = avoid;
    // The key check comes after the optional fields are assigned. Because the constructor throws,
    // no half-built object ever escapes.
    if (key == null) {
      throw new NullPointerException("Null key");
    }
    this.key = key;
    this.approaches = approaches;
    this.truckSize = truckSize;
    this.truckWeight = truckWeight;
    this.departureTime = departureTime;
    this.option = option;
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

  @Nullable
  @Override
  public String geometry() {
    return geometry;
  }

  @Nullable
  @Override
  public String geometryType() {
    return geometryType;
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

  @SerializedName("key")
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

  @Override
  public String toString() {
    return "RouteRequestParams{"
        + "baseUrl=" + baseUrl + ", "
        + "mode=" + mode + ", "
        + "waypoints=" + waypoints + ", "
        + "origin=" + origin + ", "
        + "destination=" + destination + ", "
        + "alternatives=" + alternatives + ", "
        + "altCount=" + altCount + ", "
        + "simulation=" + simulation + ", "
        + "language=" + language + ", "
        + "unit=" + unit + ", "
        + "bearings=" + bearings + ", "
        + "geometry=" + geometry + ", "
        + "geometryType=" + geometryType + ", "
        + "overview=" + overview + ", "
        + "annotations=" + annotations + ", "
        + "avoid=" + avoid + ", "
        + "key=" + key + ", "
        + "approaches=" + approaches + ", "
        + "truckSize=" + truckSize + ", "
        + "truckWeight=" + truckWeight + ", "
        + "departureTime=" + departureTime + ", "
        + "option=" + option
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RouteRequestParams) {
      RouteRequestParams that = (RouteRequestParams) o;
      // Compares through the other object's accessors, so any RouteRequestParams subclass with the
      // same values is equal. A null field matches only a null on the other side. Lists compare
      // element by element in order, so the same waypoints in a different order are not equal.
      return (this.baseUrl.equals(that.baseUrl()))
           && (this.mode.equals(that.mode()))
           && ((this.waypoints == null) ? (that.waypoints() == null) : this.waypoints.equals(that.waypoints()))
           && ((this.origin == null) ? (that.origin() == null) : this.origin.equals(that.origin()))
           && ((this.destination == null) ? (that.destination() == null) : this.destination.equals(that.destination()))
           && ((this.alternatives == null) ? (that.alternatives() == null) : this.alternatives.equals(that.alternatives()))
           && (this.altCount == that.altCount())
           && ((this.simulation == null) ? (that.simulation() == null) : this.simulation.equals(that.simulation()))
           && ((this.language == null) ? (that.language() == null) : this.language.equals(that.language()))
           && ((this.unit == null) ? (that.unit() == null) : this.unit.equals(that.unit()))
           && ((this.bearings == null) ? (that.bearings() == null) : this.bearings.equals(that.bearings()))
           && ((this.geometry == null) ? (that.geometry() == null) : this.geometry.equals(that.geometry()))
           && ((this.geometryType == null) ? (that.geometryType() == null) : this.geometryType.equals(that.geometryType()))
           && ((this.overview == null) ? (that.overview() == null) : this.overview.equals(that.overview()))
           && ((this.annotations == null) ? (that.annotations() == null) : this.annotations.equals(that.annotations()))
           && ((this.avoid == null) ? (that.avoid() == null) : this.avoid.equals(that.avoid()))
           && (this.key.equals(that.key()))
           && ((this.approaches == null) ? (that.approaches() == null) : this.approaches.equals(that.approaches()))
           && ((this.truckSize == null) ? (that.truckSize() == null) : this.truckSize.equals(that.truckSize()))
           && (this.truckWeight == that.truckWeight())
           && (this.departureTime == that.departureTime())
           && ((this.option == null) ? (that.option() == null) : this.option.equals(that.option()));
    }
    return false;
  }

  /**
   * Must stay in step with equals. A field added to one and not the other breaks hash-based
   * collections.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    // Each field is folded in as h = (h * 1000003) ^ fieldHash, in declaration order. Int overflow
    // simply wraps. A null contributes 0, and an int field contributes its own value, e.g.
    // altCount 2 XORs in 2.
    h$ *= 1000003;
    h$ ^= baseUrl.hashCode();
    h$ *= 1000003;
    h$ ^= mode.hashCode();
    h$ *= 1000003;
    h$ ^= (waypoints == null) ? 0 : waypoints.hashCode();
    h$ *= 1000003;
    h$ ^= (origin == null) ? 0 : origin.hashCode();
    h$ *= 1000003;
    h$ ^= (destination == null) ? 0 : destination.hashCode();
    h$ *= 1000003;
    h$ ^= (alternatives == null) ? 0 : alternatives.hashCode();
    h$ *= 1000003;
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
    h$ ^= (geometryType == null) ? 0 : geometryType.hashCode();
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
    return h$;
  }

  /**
   * The returned builder starts with every property set, including the three ints, so build() on
   * it succeeds unless a required property is changed.
   */
  @Override
  public RouteRequestParams.Builder toBuilder() {
    return new Builder(this);
  }

  /**
   * Mutable counterpart used to assemble or copy a RouteRequestParams. It is not synchronized and
   * is meant for one thread at a time.
   */
  static class Builder extends RouteRequestParams.Builder {
    private String baseUrl;
    private String mode;
    private List<Point> waypoints;
    private Point origin;
    private Point destination;
    private Boolean alternatives;
    /**
     * Boxed on purpose: null means "never set". A primitive would default to 0 and build() could
     * not tell an unset count from an explicit 0.
     */
    private Integer altCount;
    private Boolean simulation;
    private String language;
    private String unit;
    private List<RoutingBearing> bearings;
    private String geometry;
    private String geometryType;
    private String overview;
    private String annotations;
    private List<String> avoid;
    private String key;
    private List<String> approaches;
    private List<String> truckSize;
    private Integer truckWeight;
    private Integer departureTime;
    private String option;
    Builder() {
    }
    /**
     * Holds the same references the source accessors return; no new lists are made here. Changing
     * a list afterwards is seen by both the source and anything built from this builder.
     */
    private Builder(RouteRequestParams source) {
      baseUrl = source.baseUrl();
      mode = source.mode();
      waypoints = source.waypoints();
      origin = source.origin();
      destination = source.destination();
      alternatives = source.alternatives();
      altCount = source.altCount();
      simulation = source.simulation();
      language = source.language();
      unit = source.unit();
      bearings = source.bearings();
      geometry = source.geometry();
      geometryType = source.geometryType();
      overview = source.overview();
      annotations = source.annotations();
      avoid = source.avoid();
      key = source.key();
      approaches = source.approaches();
      truckSize = source.truckSize();
      truckWeight = source.truckWeight();
      departureTime = source.departureTime();
      option = source.option();
    }
    /**
     * The required string setters throw at once on null, so the error points at the call site
     * rather than at build().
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
    @Override
    public RouteRequestParams.Builder waypoints(@Nullable List<Point> waypoints) {
      this.waypoints = waypoints;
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
    @Override
    public RouteRequestParams.Builder alternatives(Boolean alternatives) {
      this.alternatives = alternatives;
      return this;
    }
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
    @Override
    public RouteRequestParams.Builder geometry(String geometry) {
      this.geometry = geometry;
      return this;
    }
    @Override
    public RouteRequestParams.Builder geometryType(@Nullable String geometryType) {
      this.geometryType = geometryType;
      return this;
    }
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
    /**
     * altCount, truckWeight and departureTime are required here even though they are plain ints on
     * the value. Callers must set them explicitly, even to 0.
     */
    @Override
    public RouteRequestParams build() {
      // Every missing name is collected before throwing, so one failure reports them all. For
      // example, with only baseUrl and key set the message is "Missing required properties: mode
      // altCount truckWeight departureTime".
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
      // Past this point the three Integer fields are non-null, so unboxing them for the
      // constructor cannot throw.
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_RouteRequestParams(
          this.baseUrl,
          this.mode,
          this.waypoints,
          this.origin,
          this.destination,
          this.alternatives,
          this.altCount,
          this.simulation,
          this.language,
          this.unit,
          this.bearings,
          this.geometry,
          this.geometryType,
          this.overview,
          this.annotations,
          this.avoid,
          this.key,
          this.approaches,
          this.truckSize,
          this.truckWeight,
          this.departureTime,
          this.option);
    }
  }

}
