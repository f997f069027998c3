package ai.garvevel.navigation.core.navigation;

/**
 * Provides a set of constants used when declaring a time format.
 */
public class NavigationTimeFormat {

  /**
   * Is used to indicate no time format is set.
   */
  public static final int NONE_SPECIFIED = -1;

  /**
   * Shows the time in a 12 hour format through "AM/PM". Example {@code 10:00 AM}
   *
   */
  public static final int TWELVE_HOURS = 0;

  /**
   * Shows the time in a 24 hour format with no day period. Example {@code 10:00}
   *
   */
  public static final int TWENTY_FOUR_HOURS = 1;
}
