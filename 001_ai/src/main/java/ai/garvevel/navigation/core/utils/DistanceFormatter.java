package ai.garvevel.navigation.core.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;

/**
 * Formats a distance in meters for display, in the route's unit system: meters or kilometers for
 * metric, feet or miles for imperial. Short distances are rounded to the rounding increment, long
 * ones shown with one decimal below 10 and none above. The number is bold, the unit smaller.
 */
public class DistanceFormatter {

  private static final String UNIT_IMPERIAL = "imperial";
  private static final double METERS_PER_KILOMETER = 1000.0;
  private static final double METERS_PER_MILE = 1609.344;
  private static final double FEET_PER_METER = 3.28084;
  /**
   * Below a tenth of a mile imperial distances are given in feet.
   */
  private static final double SMALL_MILES = 0.1;

  private final String language;
  private final String unitType;
  private final int roundingIncrement;
  private final NumberFormat numberFormat;

  public DistanceFormatter(Context context, String language, String unitType, int roundingIncrement) {
    this.language = language == null ? Locale.getDefault().getLanguage() : language;
    this.unitType = unitType;
    this.roundingIncrement = roundingIncrement > 0 ? roundingIncrement : 1;
    this.numberFormat = NumberFormat.getNumberInstance(Locale.forLanguageTag(this.language));
  }

  public SpannableString formatDistance(double distanceMeters) {
    double distance = Math.max(0, distanceMeters);
    if (UNIT_IMPERIAL.equals(unitType)) {
      double miles = distance / METERS_PER_MILE;
      if (miles < SMALL_MILES) {
        return span(roundToIncrement(distance * FEET_PER_METER), "ft");
      }
      return span(largeNumber(miles), "mi");
    }
    if (distance < METERS_PER_KILOMETER) {
      return span(roundToIncrement(distance), "m");
    }
    return span(largeNumber(distance / METERS_PER_KILOMETER), "km");
  }

  private String roundToIncrement(double value) {
    long rounded = Math.round(value / roundingIncrement) * roundingIncrement;
    numberFormat.setMaximumFractionDigits(0);
    return numberFormat.format(rounded);
  }

  private String largeNumber(double value) {
    numberFormat.setMaximumFractionDigits(value < 10 ? 1 : 0);
    numberFormat.setMinimumFractionDigits(0);
    return numberFormat.format(value);
  }

  private SpannableString span(String number, String unit) {
    SpannableString text = new SpannableString(number + " " + unit);
    text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, number.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    text.setSpan(new RelativeSizeSpan(0.65f), number.length() + 1, text.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return text;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof DistanceFormatter)) {
      return false;
    }
    DistanceFormatter other = (DistanceFormatter) o;
    return roundingIncrement == other.roundingIncrement
        && Objects.equals(language, other.language)
        && Objects.equals(unitType, other.unitType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(language, unitType, roundingIncrement);
  }
}
