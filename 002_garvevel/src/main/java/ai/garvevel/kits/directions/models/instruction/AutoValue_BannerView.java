/*
 * The value class behind BannerView: four nullable fields with field-wise equals, hashCode and
 * toString.
 */
package ai.garvevel.kits.directions.models.instruction;

import androidx.annotation.Nullable;

import java.util.List;

final class AutoValue_BannerView extends BannerView {

  private final String text;
  private final String type;
  private final String modifier;
  private final List<BannerComponents> components;

  /**
   * Keeps each argument as passed, including the components list, with no null checks.
   */
  AutoValue_BannerView(
      @Nullable String text,
      @Nullable String type,
      @Nullable String modifier,
      @Nullable List<BannerComponents> components) {
    this.text = text;
    this.type = type;
    this.modifier = modifier;
    this.components = components;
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
  public String modifier() {
    return modifier;
  }

  @Override
  @Nullable
  public List<BannerComponents> components() {
    return components;
  }

  @Override
  public String toString() {
    return "BannerView{"
        + "text=" + text + ", "
        + "type=" + type + ", "
        + "modifier=" + modifier + ", "
        + "components=" + components
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BannerView) {
      BannerView that = (BannerView) o;
      // The other side can be any BannerView and is read through its getters. Each field matches
      // when both are null or equals says so, and components compares element by element in list
      // order.
      return ((this.text == null) ? (that.text() == null) : this.text.equals(that.text()))
           && ((this.type == null) ? (that.type() == null) : this.type.equals(that.type()))
           && ((this.modifier == null) ? (that.modifier() == null) : this.modifier.equals(that.modifier()))
           && ((this.components == null) ? (that.components() == null) : this.components.equals(that.components()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Runs four rounds of multiplying by 1000003 and then XORing with the field's hash, using 0
    // for null. With all four fields null, the result is 1000003 to the fourth power, wrapped to
    // int.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (text == null) ? 0 : text.hashCode();
    h$ *= 1000003;
    h$ ^= (type == null) ? 0 : type.hashCode();
    h$ *= 1000003;
    h$ ^= (modifier == null) ? 0 : modifier.hashCode();
    h$ *= 1000003;
    h$ ^= (components == null) ? 0 : components.hashCode();
    return h$;
  }
}
