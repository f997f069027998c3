/*
 * Holds a road shield's image URL and label, both optional, and gives the type value semantics:
 * two shields are equal when both fields match, with null matching null. The Builder starts empty
 * or from an existing shield through toBuilder. Its build method always succeeds because no field
 * is required.
 */
package ai.garvevel.kits.directions.models.literals;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("ALL")
abstract class $AutoValue_RoadShield extends RoadShield {
  private final String imageUrl;
  private final String label;

  $AutoValue_RoadShield(
      @Nullable String imageUrl,
      @Nullable String label) {
    this.imageUrl = imageUrl;
    this.label = label;
  }

  /**
   * "image_url" is the JSON key for this value and must stay the same as the key the type adapter
   * reads and writes.
   */
  @Override
  @SerializedName("image_url")
  @Nullable
  public String imageUrl() {
    return imageUrl;
  }

  @Override
  @Nullable
  public String label() {
    return label;
  }

  @Override
  public String toString() {
    return "RoadShield{"
        + "imageUrl=" + imageUrl + ", "
        + "label=" + label
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RoadShield) {
      RoadShield that = (RoadShield) o;
      return ((this.imageUrl == null) ? (that.imageUrl() == null) : this.imageUrl.equals(that.imageUrl()))
           && ((this.label == null) ? (that.label() == null) : this.label.equals(that.label()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same scheme as the coordinate hash: multiply by 1000003, then XOR in each field's
    // hash, with null counting as 0.
    int h = 1;
    h *= 1000003;
    h ^= (this.imageUrl == null) ? 0 : this.imageUrl.hashCode();
    h *= 1000003;
    h ^= (this.label == null) ? 0 : this.label.hashCode();
    return h;
  }

  @Override
  public RoadShield.Builder toBuilder() {
    return new $AutoValue_RoadShield.Builder(this);
  }

  static class Builder extends RoadShield.Builder {
    private String imageUrl;
    private String label;
    Builder() {
    }
    private Builder(RoadShield source) {
      this.imageUrl = source.imageUrl();
      this.label = source.label();
    }
    @Override
    public RoadShield.Builder imageUrl(String imageUrl) {
      this.imageUrl = imageUrl;
      return this;
    }
    @Override
    public RoadShield.Builder label(String label) {
      this.label = label;
      return this;
    }
    @Override
    public RoadShield build() {
      // Nothing is validated, so a builder with nothing set produces a shield whose fields are
      // both null.
      return new AutoValue_RoadShield(
          this.imageUrl,
          this.label);
    }
  }

}
