package ai.garvevel.navigation.core.utils.time;

import ai.garvevel.navigation.core.navigation.NavigationTimeFormat;

import android.content.Context;
import android.text.SpannableStringBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Arrival times and remaining durations as text.
 */
public final class TimeFormatter {

  private static final String TWELVE_HOUR_PATTERN = "h:mm a";
  private static final String TWENTY_FOUR_HOUR_PATTERN = "HH:mm";
  private static final int SECONDS_PER_MINUTE = 60;
  private static final int MINUTES_PER_HOUR = 60;
  private static final int HOURS_PER_DAY = 24;

  private TimeFormatter() {
  }

  /**
   * The clock time routeDuration seconds after time, in the given NavigationTimeFormat; with
   * NONE_SPECIFIED the device's 24-hour setting decides. time is moved forward by the duration.
   */
  public static String formatTime(Calendar time, double routeDuration, int type,
                                  boolean isDeviceTwentyFourHourFormat) {
    time.add(Calendar.SECOND, (int) Math.round(routeDuration));
    boolean twentyFour = type == NavigationTimeFormat.TWENTY_FOUR_HOURS
        || (type != NavigationTimeFormat.TWELVE_HOURS && isDeviceTwentyFourHourFormat);
    String pattern = twentyFour ? TWENTY_FOUR_HOUR_PATTERN : TWELVE_HOUR_PATTERN;
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
    format.setTimeZone(time.getTimeZone());
    return format.format(time.getTime());
  }

  /**
   * A duration in seconds as days, hours and minutes, such as "1 h 5 min"; anything under a
   * minute reads "< 1 min".
   */
  public static SpannableStringBuilder formatTimeRemaining(Context context, double routeDuration) {
    long minutesTotal = Math.round(Math.max(0, routeDuration) / SECONDS_PER_MINUTE);
    SpannableStringBuilder text = new SpannableStringBuilder();
    if (minutesTotal < 1) {
      return text.append("< 1 min");
    }
    long days = minutesTotal / (MINUTES_PER_HOUR * HOURS_PER_DAY);
    long hours = (minutesTotal / MINUTES_PER_HOUR) % HOURS_PER_DAY;
    long minutes = minutesTotal % MINUTES_PER_HOUR;
    if (days > 0) {
      text.append(String.valueOf(days)).append(" d ");
    }
    if (hours > 0) {
      text.append(String.valueOf(hours)).append(" h ");
    }
    if (minutes > 0) {
      text.append(String.valueOf(minutes)).append(" min");
    }
    int end = text.length();
    while (end > 0 && text.charAt(end - 1) == ' ') {
      end--;
    }
    return text.delete(end, text.length());
  }
}
