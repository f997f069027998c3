/*
 * Text forms of numbers sent in request parameters.
 */
package ai.garvevel.kits.directions.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * A latitude or longitude with at most six decimals, no trailing zeros and a dot as decimal
     * separator whatever the device locale: 1.23456789 gives "1.234568", 13.0 gives "13".
     */
    public static String formatCoordinate(double coordinate) {
        DecimalFormat format = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(coordinate);
    }
}
