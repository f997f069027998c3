package app.format;

import androidx.annotation.NonNull;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DoubleFormatter {

  @NonNull
  public static String format(double value) {
    // Locale.US forces '.' as the separator. At most six decimals are kept and trailing zeros are
    // dropped, so 2.50 becomes "2.5".
    DecimalFormat formatter =
            new DecimalFormat("0.######", new DecimalFormatSymbols(Locale.US));
    return String.format(Locale.US, "%s", formatter.format(value));
  }
}
