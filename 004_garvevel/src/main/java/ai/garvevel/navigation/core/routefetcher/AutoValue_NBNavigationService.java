/*
 * Holds the immutable parameter set for one navigation request, with one final field for each of
 * the 23 properties that NBNavigationService declares. Instances come only from the nested
 * Builder: callers chain its setters, and build() checks that every required property was given
 * before it calls the private constructor. The equals, hashCode and toString methods each cover
 * all 23 properties. Nullable properties are compared and hashed null-safely, so two requests
 * built with the same settings are equal and hash alike. The text from toString includes the key
 * value.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.kits.geojson.Point;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * All fields are final and have no setters, so an instance is fixed once it is built. The
 * accessors return the stored values as they are, including the list references the builder was
 * given.
 */
final class AutoValue_NBNavigationService extends NBNavigationService {

  /**
   * The builder rejects a null baseUrl, key or mode, so these three are never null here; equals
   * and hashCode call their methods without a null check and depend on that.
   */
  private final String baseUrl;
  /**
   * The int and boolean properties are primitives and always hold a value; the builder refuses to
   * build until each one has been set explicitly.
   */
  private final int alternativeCount;
  private final boolean alternatives;
  private final boolean debug;
  private final int departureTime;
  private final Point destination;
  private final String geometry;
  private final String geometry_type;
  private final String key;
  private final String mode;
  private final String lang;
  private final Point origin;
  private final String session;
  private final boolean steps;
  private final List<Point> wayPoints;
  private final List<String> avoid;
  private final String overview;
  private final List<String> approaches;
  private final String truckSize;
  private final int truckWeight;
  private final String bearings;
  private final String option;
  private final String unit;

  /**
   * Private, so Builder.build() is the only caller; it has already checked the required
   * properties, which is why no validation is repeated here.
   */
  private AutoValue_NBNavigationService(
      final String baseUrl,
      final int alternativeCount,
      final boolean alternatives,
      final boolean debug,
      final int departureTime,
      @Nullable final Point destination,
      @Nullable final String geometry,
      @Nullable final String geometry_type,
      final String key,
      final String mode,
      @Nullable final String lang,
      @Nullable final Point origin,
      @Nullable final String session,
      final boolean steps,
      @Nullable final List<Point> wayPoints,
      @Nullable final List<String> avoid,
      @Nullable final String overview,
      @Nullable final List<String> approaches,
      @Nullable final String truckSize,
      final int truckWeight,
      @Nullable final String bearings,
      @Nullable final String option,
      @Nullable final String unit) {
    this.baseUrl = baseUrl;
    this.alternativeCount = alternativeCount;
    this.alternatives = alternatives;
    this.debug = debug;
    this.departureTime = departureTime;
    this.destination = destination;
    this.geometry = geometry;
    this.geometry_type = geometry_type;
    this.key = key;
    this.mode = mode;
    this.lang = lang;
    this.origin = origin;
    this.session = session;
    this.steps = steps;
    this.wayPoints = wayPoints;
    this.avoid = avoid;
    this.overview = overview;
    this.approaches = approaches;
    this.truckSize = truckSize;
    this.truckWeight = truckWeight;
    this.bearings = bearings;
    this.option = option;
    this.unit = unit;
  }

  /**
   * This is the only protected accessor; the rest are package-private, so code outside this
   * package can read only baseUrl through the abstract type.
   */
  @Override
  protected String baseUrl() {
    return baseUrl;
  }

  @Override
  int alternativeCount() {
    return alternativeCount;
  }

  @Override
  boolean alternatives() {
    return alternatives;
  }

  @Override
  boolean debug() {
    return debug;
  }

  @Override
  int departureTime() {
    return departureTime;
  }

  @Override
  @Nullable
  Point destination() {
    return destination;
  }

  @Override
  @Nullable
  String geometry() {
    return geometry;
  }

  @Override
  @Nullable
  String geometry_type() {
    return geometry_type;
  }

  @Override
  String key() {
    return key;
  }

  @Override
  String mode() {
    return mode;
  }

  @Override
  @Nullable
  String lang() {
    return lang;
  }

  @Override
  @Nullable
  Point origin() {
    return origin;
  }

  @Override
  @Nullable
  String session() {
    return session;
  }

  @Override
  boolean steps() {
    return steps;
  }

  @Override
  @Nullable
  List<Point> wayPoints() {
    return wayPoints;
  }

  @Override
  @Nullable
  List<String> avoid() {
    return avoid;
  }

  @Override
  @Nullable
  String overview() {
    return overview;
  }

  @Override
  @Nullable
  List<String> approaches() {
    return approaches;
  }

  @Override
  @Nullable
  String truckSize() {
    return truckSize;
  }

  @Override
  int truckWeight() {
    return truckWeight;
  }

  @Override
  @Nullable
  String bearings() {
    return bearings;
  }

  @Override
  @Nullable
  String option() {
    return option;
  }

  @Override
  @Nullable
  String unit() {
    return unit;
  }

  /**
   * Lists each property in declaration order through its accessor; null values print as "null",
   * and lists print through their own toString.
   */
  @Override
  public String toString() {
    return "NBNavigationService{"
        + "baseUrl=" + baseUrl() + ", "
        + "alternativeCount=" + alternativeCount() + ", "
        + "alternatives=" + alternatives() + ", "
        + "debug=" + debug() + ", "
        + "departureTime=" + departureTime() + ", "
        + "destination=" + destination() + ", "
        + "geometry=" + geometry() + ", "
        + "geometry_type=" + geometry_type() + ", "
        + "key=" + key() + ", "
        + "mode=" + mode() + ", "
        + "lang=" + lang() + ", "
        + "origin=" + origin() + ", "
        + "session=" + session() + ", "
        + "steps=" + steps() + ", "
        + "wayPoints=" + wayPoints() + ", "
        + "avoid=" + avoid() + ", "
        + "overview=" + overview() + ", "
        + "approaches=" + approaches() + ", "
        + "truckSize=" + truckSize() + ", "
        + "truckWeight=" + truckWeight() + ", "
        + "bearings=" + bearings() + ", "
        + "option=" + option() + ", "
        + "unit=" + unit()
        + "}";
  }

  /**
   * Accepts any NBNavigationService, not only this class, and reads the other side through its
   * accessors, so another implementation with the same values compares equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof NBNavigationService) {
      NBNavigationService that = (NBNavigationService) o;
      // baseUrl, key and mode use equals directly because the builder guarantees they are
      // non-null. Each nullable field is equal only when both sides are null or when equals holds,
      // and the primitives are compared with ==.
      return this.baseUrl.equals(that.baseUrl())
          && this.alternativeCount == that.alternativeCount()
          && this.alternatives == that.alternatives()
          && this.debug == that.debug()
          && this.departureTime == that.departureTime()
          && (this.destination == null ? that.destination() == null : this.destination.equals(that.destination()))
          && (this.geometry == null ? that.geometry() == null : this.geometry.equals(that.geometry()))
          && (this.geometry_type == null ? that.geometry_type() == null : this.geometry_type.equals(that.geometry_type()))
          && this.key.equals(that.key())
          && this.mode.equals(that.mode())
          && (this.lang == null ? that.lang() == null : this.lang.equals(that.lang()))
          && (this.origin == null ? that.origin() == null : this.origin.equals(that.origin()))
          && (this.session == null ? that.session() == null : this.session.equals(that.session()))
          && this.steps == that.steps()
          && (this.wayPoints == null ? that.wayPoints() == null : this.wayPoints.equals(that.wayPoints()))
          && (this.avoid == null ? that.avoid() == null : this.avoid.equals(that.avoid()))
          && (this.overview == null ? that.overview() == null : this.overview.equals(that.overview()))
          && (this.approaches == null ? that.approaches() == null : this.approaches.equals(that.approaches()))
          && (this.truckSize == null ? that.truckSize() == null : this.truckSize.equals(that.truckSize()))
          && this.truckWeight == that.truckWeight()
          && (this.bearings == null ? that.bearings() == null : this.bearings.equals(that.bearings()))
          && (this.option == null ? that.option() == null : this.option.equals(that.option()))
          && (this.unit == null ? that.unit() == null : this.unit.equals(that.unit()));
    }
    return false;
  }

  /**
   * Starts at 1 and, for each property in the same order as equals, multiplies by 1000003 and then
   * XORs in that property's hash. For example, the first step gives 1 * 1000003 = 1000003, which
   * is then XORed with baseUrl.hashCode(). The int overflow wraps silently and is harmless for
   * hashing. Each property used here also takes part in equals, so equal objects get equal hashes.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= baseUrl.hashCode();
    h$ *= 1000003;
    // Int properties are mixed in as their raw value, which matches Integer.hashCode.
    h$ ^= alternativeCount;
    h$ *= 1000003;
    // true contributes 1231 and false contributes 1237, the same values Boolean.hashCode uses.
    h$ ^= alternatives ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= debug ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= departureTime;
    h$ *= 1000003;
    // A null nullable property contributes 0 but still goes through the multiply step, so its
    // position in the sequence still affects the result.
    h$ ^= (destination == null) ? 0 : destination.hashCode();
    h$ *= 1000003;
    h$ ^= (geometry == null) ? 0 : geometry.hashCode();
    h$ *= 1000003;
    h$ ^= (geometry_type == null) ? 0 : geometry_type.hashCode();
    h$ *= 1000003;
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
    h$ ^= steps ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (wayPoints == null) ? 0 : wayPoints.hashCode();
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
    return h$;
  }

  /**
   * A mutable builder that can be reused: build() does not reset any state, so calling it twice
   * gives two equal instances.
   */
  static final class Builder extends NBNavigationService.Builder {
    private String baseUrl;
    /**
     * Primitive properties are held boxed here so that null can mean "never set"; build() reports
     * any that are still null.
     */
    private Integer alternativeCount;
    private Boolean alternatives;
    private Boolean debug;
    private Integer departureTime;
    private Point destination;
    private String geometry;
    private String geometry_type;
    private String key;
    private String mode;
    private String lang;
    private Point origin;
    private String session;
    private Boolean steps;
    private List<Point> wayPoints;
    private List<String> avoid;
    private String overview;
    private List<String> approaches;
    private String truckSize;
    private Integer truckWeight;
    private String bearings;
    private String option;
    private String unit;
    Builder() {
    }
    /**
     * Throws at once on null, so the error points at the bad call rather than showing up later in
     * build().
     */
    @Override
    public NBNavigationService.Builder baseUrl(String baseUrl) {
      if (baseUrl == null) {
        throw new NullPointerException("Null baseUrl");
      }
      this.baseUrl = baseUrl;
      return this;
    }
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
    @Override
    public NBNavigationService.Builder departureTime(int departureTime) {
      this.departureTime = departureTime;
      return this;
    }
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
    public NBNavigationService.Builder geometry_type(String geometry_type) {
      this.geometry_type = geometry_type;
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
    public NBNavigationService.Builder steps(boolean steps) {
      this.steps = steps;
      return this;
    }
    @Override
    public NBNavigationService.Builder wayPoints(List<Point> wayPoints) {
      this.wayPoints = wayPoints;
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
    public NBNavigationService build() {
      String missing = "";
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
      // The message is built first and thrown once, so the caller learns about every missing
      // property in one failure instead of one at a time.
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Unboxing the Integer and Boolean fields cannot throw here, because the checks above have
      // proved that each one is non-null.
      return new AutoValue_NBNavigationService(
          this.baseUrl,
          this.alternativeCount,
          this.alternatives,
          this.debug,
          this.departureTime,
          this.destination,
          this.geometry,
          this.geometry_type,
          this.key,
          this.mode,
          this.lang,
          this.origin,
          this.session,
          this.steps,
          this.wayPoints,
          this.avoid,
          this.overview,
          this.approaches,
          this.truckSize,
          this.truckWeight,
          this.bearings,
          this.option,
          this.unit);
    }
  }

}
