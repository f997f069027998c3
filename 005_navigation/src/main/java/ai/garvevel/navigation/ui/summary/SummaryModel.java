/*
 * Snapshot of the trip summary built from one navigation progress update: remaining distance as
 * formatted text, remaining time as styled and plain text, and an arrival clock time. The raw
 * remaining distance and duration are kept as numbers for callers that need them. All fields are
 * final, so a new model is needed for each update.
 */
package ai.garvevel.navigation.ui.summary;

import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.utils.DistanceFormatter;
import ai.garvevel.navigation.core.utils.time.TimeFormatter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;

import java.util.Calendar;

public class SummaryModel {
  public final SpannableStringBuilder timeRemainingSpanned;
  public final double distanceRemaining;
  public final double durationRemaining;

  public final String timeRemainingStr;
  public final String distanceText;
  public final String arrivalTime;

  public SummaryModel(
          Context context, DistanceFormatter distanceFormatter, NavProgress navigationProgress,
          int timeFormatType
  ) {
    // distanceFormatter and navigationProgress must not be null; both are used without checks.
    this.distanceText = distanceFormatter.formatDistance(
            navigationProgress.distanceRemaining).toString();
    this.timeRemainingSpanned = TimeFormatter.formatTimeRemaining(context, navigationProgress.durationRemaining);
    // Arrival text comes from the clock at construction, the remaining duration, the format type
    // and the device's 24-hour setting; it does not advance once built.
    Calendar calendar = Calendar.getInstance();
    boolean is24HourFormat = DateFormat.is24HourFormat(context);
    this.arrivalTime = TimeFormatter.formatTime(
            calendar,
            navigationProgress.durationRemaining,
            timeFormatType,
            is24HourFormat);
    this.timeRemainingStr = timeRemainingSpanned.toString();
    this.distanceRemaining = navigationProgress.distanceRemaining;
    this.durationRemaining = navigationProgress.durationRemaining;
  }

  public final String getTimeRemainingStr() {
    return timeRemainingStr;
  }

  public final double getDistanceRemainingNum() {
    return distanceRemaining;
  }

  public final double getDurationRemainingNum() {
    return durationRemaining;
  }
}
