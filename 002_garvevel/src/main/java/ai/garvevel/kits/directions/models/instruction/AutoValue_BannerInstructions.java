/*
 * The value class behind BannerInstructions: the distance and four nullable parts, with
 * field-wise equals, hashCode and toString. toBuilder copies them into a
 * BannerInstructionsBuilder.
 */
package ai.garvevel.kits.directions.models.instruction;

import androidx.annotation.Nullable;

final class AutoValue_BannerInstructions extends BannerInstructions {

  /**
   * Held as a primitive double, so unlike the four BannerText and BannerView parts it cannot be
   * null.
   */
  private final double distanceAlongGeometry;
  private final BannerText primary;
  private final BannerText secondary;
  private final BannerText sub;
  private final BannerView view;

  AutoValue_BannerInstructions(
      double distanceAlongGeometry,
      @Nullable BannerText primary,
      @Nullable BannerText secondary,
      @Nullable BannerText sub,
      @Nullable BannerView view) {
    this.distanceAlongGeometry = distanceAlongGeometry;
    this.primary = primary;
    this.secondary = secondary;
    this.sub = sub;
    this.view = view;
  }

  @Override
  public double distanceAlongGeometry() {
    return distanceAlongGeometry;
  }

  @Override
  @Nullable
  public BannerText primary() {
    return primary;
  }

  @Override
  @Nullable
  public BannerText secondary() {
    return secondary;
  }

  @Override
  @Nullable
  public BannerText sub() {
    return sub;
  }

  @Override
  @Nullable
  public BannerView view() {
    return view;
  }

  /**
   * The distance prints as Java's text for a double, e.g. 120.0.
   */
  @Override
  public String toString() {
    return "BannerInstructions{"
        + "distanceAlongGeometry=" + distanceAlongGeometry + ", "
        + "primary=" + primary + ", "
        + "secondary=" + secondary + ", "
        + "sub=" + sub + ", "
        + "view=" + view
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BannerInstructions) {
      BannerInstructions that = (BannerInstructions) o;
      // Compares the distance by its IEEE bit pattern rather than with ==, so NaN equals NaN while
      // 0.0 and -0.0 are unequal. The four parts then compare with null matching only null.
      return Double.doubleToLongBits(this.distanceAlongGeometry) == Double.doubleToLongBits(that.distanceAlongGeometry())
           && ((this.primary == null) ? (that.primary() == null) : this.primary.equals(that.primary()))
           && ((this.secondary == null) ? (that.secondary() == null) : this.secondary.equals(that.secondary()))
           && ((this.sub == null) ? (that.sub() == null) : this.sub.equals(that.sub()))
           && ((this.view == null) ? (that.view() == null) : this.view.equals(that.view()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Folds the 64 bits of the distance into an int by XORing the high half into the low half, the
    // same as Double.hashCode. For 1.0 the bits are 0x3FF0000000000000, giving 0x3FF00000; for 0.0
    // the result is 0.
    h$ ^= (int) ((Double.doubleToLongBits(distanceAlongGeometry) >>> 32) ^ Double.doubleToLongBits(distanceAlongGeometry));
    h$ *= 1000003;
    h$ ^= (primary == null) ? 0 : primary.hashCode();
    h$ *= 1000003;
    h$ ^= (secondary == null) ? 0 : secondary.hashCode();
    h$ *= 1000003;
    h$ ^= (sub == null) ? 0 : sub.hashCode();
    h$ *= 1000003;
    h$ ^= (view == null) ? 0 : view.hashCode();
    return h$;
  }

  /**
   * Hands this instance to the builder's constructor. This value keeps its own final fields
   * whatever is later set on the builder.
   */
  @Override
  public BannerInstructions.Builder toBuilder() {
    return new BannerInstructionsBuilder(this);
  }
}
