/*
 * Constants shared by the SDK. DATE_FORMAT writes event timestamps as UTC ISO-8601 with
 * milliseconds, e.g. 2024-05-01T08:30:00.000Z; it takes a Date or epoch milliseconds.
 */
package ai.garvevel.kits.core.constants;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class Constants {
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private Constants() {
    }
}
