/*
 * The value class behind BannerText: seven nullable fields with field-wise equals, hashCode and
 * toString. toBuilder copies them into a BannerTextBuilder.
 */
package ai.garvevel.kits.directions.models.instruction;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Holds a banner line's text, its component list and turn data. Every field is final and may be
 * null, and the constructor checks none of them.
 */
final class AutoValue_BannerText extends BannerText {

  private final String text;
  private final List<BannerComponents> components;
  private final String type;
  private final String modifier;
  /**
   * A boxed Double, so null and 0.0 are distinct values here.
   */
  private final Double degrees;
  private final String drivingSide;
  private final String instruction;

  AutoValue_BannerText(
      @Nullable String text,
      @Nullable List<BannerComponents> components,
      @Nullable String type,
      @Nullable String modifier,
      @Nullable Double degrees,
      @Nullable String drivingSide,
      @Nullable String instruction) {
    this.text = text;
    this.components = components;
    this.type = type;
    this.modifier = modifier;
    this.degrees = degrees;
    this.drivingSide = drivingSide;
    this.instruction = instruction;
  }

  @Override
  @Nullable
  public String text() {
    return text;
  }

  @Override
  @Nullable
  public List<BannerComponents> components() {
    return components;
  }

  @Override
  @Nullable
  public String type() {
    return type;
  }

  @Override
  @Nullable
  public String modifier() {
    return modifier;
  }

  @Override
  @Nullable
  public Double degrees() {
    return degrees;
  }

  @Override
  @Nullable
  public String drivingSide() {
    return drivingSide;
  }

  @Override
  @Nullable
  public String instruction() {
    return instruction;
  }

  /**
   * List.toString prints the components as [a, b], and each element prints through its own
   * toString, so entries appear as BannerComponents{...} inside components=[...].
   */
  @Override
  public String toString() {
    return "BannerText{"
        + "text=" + text + ", "
        + "components=" + components + ", "
        + "type=" + type + ", "
        + "modifier=" + modifier + ", "
        + "degrees=" + degrees + ", "
        + "drivingSide=" + drivingSide + ", "
        + "instruction=" + instruction
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BannerText) {
      BannerText that = (BannerText) o;
      // components compares through List.equals, which needs the same size and equal elements in
      // the same order, so it relies on BannerComponents.equals for each entry. degrees compares
      // with Double.equals, under which NaN matches NaN and 0.0 differs from -0.0.
      return ((this.text == null) ? (that.text() == null) : this.text.equals(that.text()))
           && ((this.components == null) ? (that.components() == null) : this.components.equals(that.components()))
           && ((this.type == null) ? (that.type() == null) : this.type.equals(that.type()))
           && ((this.modifier == null) ? (that.modifier() == null) : this.modifier.equals(that.modifier()))
           && ((this.degrees == null) ? (that.degrees() == null) : this.degrees.equals(that.degrees()))
           && ((this.drivingSide == null) ? (that.drivingSide() == null) : this.drivingSide.equals(that.drivingSide()))
           && ((this.instruction == null) ? (that.instruction() == null) : this.instruction.equals(that.instruction()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the fields in the same order equals checks them, multiplying by 1000003 and then
    // XORing each hash. Two BannerText values that compare equal therefore get the same hash. A
    // components list contributes its List.hashCode, built from each element's hashCode.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (text == null) ? 0 : text.hashCode();
    h$ *= 1000003;
    h$ ^= (components == null) ? 0 : components.hashCode();
    h$ *= 1000003;
    h$ ^= (type == null) ? 0 : type.hashCode();
    h$ *= 1000003;
    h$ ^= (modifier == null) ? 0 : modifier.hashCode();
    h$ *= 1000003;
    h$ ^= (degrees == null) ? 0 : degrees.hashCode();
    h$ *= 1000003;
    h$ ^= (drivingSide == null) ? 0 : drivingSide.hashCode();
    h$ *= 1000003;
    h$ ^= (instruction == null) ? 0 : instruction.hashCode();
    return h$;
  }

  /**
   * Gives a BannerTextBuilder seeded from this value, for making a changed copy while this
   * instance stays as it is.
   */
  @Override
  public BannerText.Builder toBuilder() {
    return new BannerTextBuilder(this);
  }
}
