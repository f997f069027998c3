/*
 * The value class behind DirectionsRoute: eleven nullable fields with field-wise equals, hashCode
 * and toString. toBuilder copies them into a DirectionsRouteBuilder.
 */
package ai.garvevel.kits.directions.models;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Immutable holder for one route: each field is final and set once by the constructor. List and
 * object fields keep the references they were given, so a caller that later changes such a list
 * changes this route too.
 */
final class AutoValue_DirectionsRoute extends DirectionsRoute {

  /**
   * Kept as text, exactly as the builder or parser supplied it.
   */
  private final String routeIndex;
  private final Double distance;
  private final Double duration;
  private final String geometry;
  private final Double weight;
  private final String weightName;
  /**
   * The legs in the order received; may be null, which is distinct from an empty list in equals
   * and hashCode.
   */
  private final List<RouteLeg> legs;
  private final RoadInfo roadInfo;
  private final RouteRequestParams routeOptions;
  private final String voiceLanguage;
  private final List<Integer> congestion;

  /**
   * Accepts null for every argument and checks nothing. The parameter order is the order
   * DirectionsRouteBuilder.build passes its fields, so adding a field means changing both places
   * together.
   */
  AutoValue_DirectionsRoute(
      @Nullable String routeIndex,
      @Nullable Double distance,
      @Nullable Double duration,
      @Nullable String geometry,
      @Nullable Double weight,
      @Nullable String weightName,
      @Nullable List<RouteLeg> legs,
      @Nullable RoadInfo roadInfo,
      @Nullable RouteRequestParams routeOptions,
      @Nullable String voiceLanguage,
      @Nullable List<Integer> congestion) {
    this.routeIndex = routeIndex;
    this.distance = distance;
    this.duration = duration;
    this.geometry = geometry;
    this.weight = weight;
    this.weightName = weightName;
    this.legs = legs;
    this.roadInfo = roadInfo;
    this.routeOptions = routeOptions;
    this.voiceLanguage = voiceLanguage;
    this.congestion = congestion;
  }

  @Override
  @Nullable
  public String routeIndex() {
    return routeIndex;
  }

  @Override
  @Nullable
  public Double distance() {
    return distance;
  }

  @Override
  @Nullable
  public Double duration() {
    return duration;
  }

  @Override
  @Nullable
  public String geometry() {
    return geometry;
  }

  @Override
  @Nullable
  public Double weight() {
    return weight;
  }

  @Override
  @Nullable
  public String weightName() {
    return weightName;
  }

  @Override
  @Nullable
  public List<RouteLeg> legs() {
    return legs;
  }

  @Override
  @Nullable
  public RoadInfo roadInfo() {
    return roadInfo;
  }

  @Override
  @Nullable
  public RouteRequestParams routeOptions() {
    return routeOptions;
  }

  @Override
  @Nullable
  public String voiceLanguage() {
    return voiceLanguage;
  }

  @Override
  @Nullable
  public List<Integer> congestion() {
    return congestion;
  }

  /**
   * Each field is printed through string concatenation, so a null shows as the word null and lists
   * use their own toString.
   */
  @Override
  public String toString() {
    return "DirectionsRoute{"
        + "routeIndex=" + routeIndex + ", "
        + "distance=" + distance + ", "
        + "duration=" + duration + ", "
        + "geometry=" + geometry + ", "
        + "weight=" + weight + ", "
        + "weightName=" + weightName + ", "
        + "legs=" + legs + ", "
        + "roadInfo=" + roadInfo + ", "
        + "routeOptions=" + routeOptions + ", "
        + "voiceLanguage=" + voiceLanguage + ", "
        + "congestion=" + congestion
        + "}";
  }

  /**
   * Compares field by field, short-circuiting at the first pair that differs.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any DirectionsRoute, not only this class, and reads the other side through its
    // accessors, so another subclass with the same values compares equal.
    if (o instanceof DirectionsRoute) {
      DirectionsRoute that = (DirectionsRoute) o;
      return ((this.routeIndex == null) ? (that.routeIndex() == null) : this.routeIndex.equals(that.routeIndex()))
           && ((this.distance == null) ? (that.distance() == null) : this.distance.equals(that.distance()))
           && ((this.duration == null) ? (that.duration() == null) : this.duration.equals(that.duration()))
           && ((this.geometry == null) ? (that.geometry() == null) : this.geometry.equals(that.geometry()))
           && ((this.weight == null) ? (that.weight() == null) : this.weight.equals(that.weight()))
           && ((this.weightName == null) ? (that.weightName() == null) : this.weightName.equals(that.weightName()))
           && ((this.legs == null) ? (that.legs() == null) : this.legs.equals(that.legs()))
           && ((this.roadInfo == null) ? (that.roadInfo() == null) : this.roadInfo.equals(that.roadInfo()))
           && ((this.routeOptions == null) ? (that.routeOptions() == null) : this.routeOptions.equals(that.routeOptions()))
           && ((this.voiceLanguage == null) ? (that.voiceLanguage() == null) : this.voiceLanguage.equals(that.voiceLanguage()))
           && ((this.congestion == null) ? (that.congestion() == null) : this.congestion.equals(that.congestion()));
    }
    return false;
  }

  /**
   * Starts at 1 and, for each field in declaration order, multiplies by 1000003 and then XORs in
   * the field's hash, with null counting as 0. Int overflow simply wraps: with routeIndex null the
   * value after the first field is 1000003, and the next multiply gives 1000006000009, which wraps
   * to -721379959. Because the order is fixed, swapping the distance and duration values usually
   * changes the result. Equal routes always hash alike.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (routeIndex == null) ? 0 : routeIndex.hashCode();
    h$ *= 1000003;
    h$ ^= (distance == null) ? 0 : distance.hashCode();
    h$ *= 1000003;
    h$ ^= (duration == null) ? 0 : duration.hashCode();
    h$ *= 1000003;
    h$ ^= (geometry == null) ? 0 : geometry.hashCode();
    h$ *= 1000003;
    h$ ^= (weight == null) ? 0 : weight.hashCode();
    h$ *= 1000003;
    h$ ^= (weightName == null) ? 0 : weightName.hashCode();
    h$ *= 1000003;
    h$ ^= (legs == null) ? 0 : legs.hashCode();
    h$ *= 1000003;
    h$ ^= (roadInfo == null) ? 0 : roadInfo.hashCode();
    h$ *= 1000003;
    h$ ^= (routeOptions == null) ? 0 : routeOptions.hashCode();
    h$ *= 1000003;
    h$ ^= (voiceLanguage == null) ? 0 : voiceLanguage.hashCode();
    h$ *= 1000003;
    h$ ^= (congestion == null) ? 0 : congestion.hashCode();
    return h$;
  }

  /**
   * The new builder copies every field from this route; its requestUuid starts null because routes
   * do not carry one.
   */
  @Override
  public DirectionsRoute.Builder toBuilder() {
    return new DirectionsRouteBuilder(this);
  }
}
