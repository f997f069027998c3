/*
 * The value class behind BannerComponents: ten nullable fields with field-wise equals, hashCode
 * and toString.
 */
package ai.garvevel.kits.directions.models.instruction;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * All ten fields are final and set once. The constructor is package-private, so only code in this
 * package can create instances directly.
 */
final class AutoValue_BannerComponents extends BannerComponents {

  private final String text;
  private final String type;
  private final String subType;
  private final String abbreviation;
  private final Integer abbreviationPriority;
  private final String imageBaseUrl;
  private final String imageUrl;
  private final List<String> directions;
  private final Boolean active;
  private final String reference;

  /**
   * Stores each argument as given, with no checks, so any field may be null, even all ten at once.
   * Callers must pass values in exactly this parameter order.
   */
  AutoValue_BannerComponents(
      @Nullable String text,
      @Nullable String type,
      @Nullable String subType,
      @Nullable String abbreviation,
      @Nullable Integer abbreviationPriority,
      @Nullable String imageBaseUrl,
      @Nullable String imageUrl,
      @Nullable List<String> directions,
      @Nullable Boolean active,
      @Nullable String reference) {
    this.text = text;
    this.type = type;
    this.subType = subType;
    this.abbreviation = abbreviation;
    this.abbreviationPriority = abbreviationPriority;
    this.imageBaseUrl = imageBaseUrl;
    this.imageUrl = imageUrl;
    this.directions = directions;
    this.active = active;
    this.reference = reference;
  }

  @Override
  @Nullable
  public String text() {
    return text;
  }

  @Override
  @Nullable
  public String type() {
    return type;
  }

  @Override
  @Nullable
  public String subType() {
    return subType;
  }

  @Override
  @Nullable
  public String abbreviation() {
    return abbreviation;
  }

  @Override
  @Nullable
  public Integer abbreviationPriority() {
    return abbreviationPriority;
  }

  @Override
  @Nullable
  public String imageBaseUrl() {
    return imageBaseUrl;
  }

  @Override
  @Nullable
  public String imageUrl() {
    return imageUrl;
  }

  /**
   * Returns the list object the constructor received, not a copy.
   */
  @Override
  @Nullable
  public List<String> directions() {
    return directions;
  }

  @Override
  @Nullable
  public Boolean active() {
    return active;
  }

  @Override
  @Nullable
  public String reference() {
    return reference;
  }

  /**
   * Prints every field in declaration order under the name BannerComponents, and a null field
   * shows as null. For example, a component with only text Exit set prints text=Exit and null for
   * the other nine.
   */
  @Override
  public String toString() {
    return "BannerComponents{"
        + "text=" + text + ", "
        + "type=" + type + ", "
        + "subType=" + subType + ", "
        + "abbreviation=" + abbreviation + ", "
        + "abbreviationPriority=" + abbreviationPriority + ", "
        + "imageBaseUrl=" + imageBaseUrl + ", "
        + "imageUrl=" + imageUrl + ", "
        + "directions=" + directions + ", "
        + "active=" + active + ", "
        + "reference=" + reference
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any BannerComponents, not only this class, and reads the other side through its
    // getters. So an object of another subclass compares equal when each getter returns an equal
    // value. Two nulls match; null against non-null does not.
    if (o instanceof BannerComponents) {
      BannerComponents that = (BannerComponents) o;
      return ((this.text == null) ? (that.text() == null) : this.text.equals(that.text()))
           && ((this.type == null) ? (that.type() == null) : this.type.equals(that.type()))
           && ((this.subType == null) ? (that.subType() == null) : this.subType.equals(that.subType()))
           && ((this.abbreviation == null) ? (that.abbreviation() == null) : this.abbreviation.equals(that.abbreviation()))
           && ((this.abbreviationPriority == null) ? (that.abbreviationPriority() == null) : this.abbreviationPriority.equals(that.abbreviationPriority()))
           && ((this.imageBaseUrl == null) ? (that.imageBaseUrl() == null) : this.imageBaseUrl.equals(that.imageBaseUrl()))
           && ((this.imageUrl == null) ? (that.imageUrl() == null) : this.imageUrl.equals(that.imageUrl()))
           && ((this.directions == null) ? (that.directions() == null) : this.directions.equals(that.directions()))
           && ((this.active == null) ? (that.active() == null) : this.active.equals(that.active()))
           && ((this.reference == null) ? (that.reference() == null) : this.reference.equals(that.reference()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in equals order, multiplies by 1000003 and then XORs in the
    // field's hash, using 0 for null; int overflow simply wraps. For text "a" (hash 97) the first
    // step gives 1000003 ^ 97 = 999970, and later fields mix in the same way, so where a value
    // sits affects the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (text == null) ? 0 : text.hashCode();
    h$ *= 1000003;
    h$ ^= (type == null) ? 0 : type.hashCode();
    h$ *= 1000003;
    h$ ^= (subType == null) ? 0 : subType.hashCode();
    h$ *= 1000003;
    h$ ^= (abbreviation == null) ? 0 : abbreviation.hashCode();
    h$ *= 1000003;
    h$ ^= (abbreviationPriority == null) ? 0 : abbreviationPriority.hashCode();
    h$ *= 1000003;
    h$ ^= (imageBaseUrl == null) ? 0 : imageBaseUrl.hashCode();
    h$ *= 1000003;
    h$ ^= (imageUrl == null) ? 0 : imageUrl.hashCode();
    h$ *= 1000003;
    h$ ^= (directions == null) ? 0 : directions.hashCode();
    h$ *= 1000003;
    h$ ^= (active == null) ? 0 : active.hashCode();
    h$ *= 1000003;
    h$ ^= (reference == null) ? 0 : reference.hashCode();
    return h$;
  }
}
