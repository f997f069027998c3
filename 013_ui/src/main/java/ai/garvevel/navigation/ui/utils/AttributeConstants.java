/*
 * Holds the keys under which ViewUtils looks up user overrides in the app's default
 * SharedPreferences. ViewUtils parses a color key's stored string with Color.parseColor and falls
 * back to a theme or attribute color only when the key is absent. The scale keys hold floats and
 * the line cap key holds a boolean. Each key is read by one ViewUtils getter, so changing a value
 * here means an override already saved under the old string is no longer found.
 */
package ai.garvevel.navigation.ui.utils;

/**
 * Only the string values are persisted, not the field names, so two fields must never share a
 * value or their saved overrides would collide.
 */
public class AttributeConstants {
  /**
   * The keys from here through the banner maneuver keys are read by getThemedColor, so their
   * fallback is the matching theme attribute turned into an opaque #rrggbb string.
   */
  public static final String NAVIGATION_VIEW_PRIMARY = "navigation_view_primary";
  public static final String NAVIGATION_VIEW_SECONDARY = "navigation_view_secondary";
  public static final String NAVIGATION_VIEW_ACCENT = "navigation_view_accent";
  public static final String NAVIGATION_VIEW_BANNER_BACKGROUND = "navigation_view_banner_background";
  public static final String NAVIGATION_VIEW_BANNER_SECONDARY_BACKGROUND = "navigation_view_banner_secondary_background";
  public static final String NAVIGATION_VIEW_LIST_BACKGROUND = "navigation_view_list_background";
  public static final String NAVIGATION_VIEW_LIST_PRIMARY = "navigation_view_list_primary";
  public static final String NAVIGATION_VIEW_LIST_SECONDARY = "navigation_view_list_secondary";
  public static final String NAVIGATION_VIEW_LIST_MANEUVER_PRIMARY = "navigation_view_list_maneuver_primary";
  public static final String NAVIGATION_VIEW_LIST_MANEUVER_SECONDARY_COLOR = "navigation_view_list_maneuver_secondary_color";
  public static final String NAVIGATION_VIEW_PRIMARY_TEXT = "navigation_view_primary_text";
  public static final String NAVIGATION_VIEW_SECONDARY_TEXT = "navigation_view_secondary_text";
  public static final String NAVIGATION_VIEW_BANNER_PRIMARY_TEXT = "navigation_view_banner_primary_text";
  public static final String NAVIGATION_VIEW_BANNER_SECONDARY_TEXT = "navigation_view_banner_secondary_text";
  public static final String NAVIGATION_VIEW_BANNER_MANEUVER_PRIMARY = "navigation_view_banner_maneuver_primary";
  public static final String NAVIGATION_VIEW_BANNER_MANEUVER_SECONDARY_COLOR = "navigation_view_banner_maneuver_secondary_color";
  /**
   * The route, shield, dash line, off-route dot, congestion and maneuver arrow colors are read
   * through getColor, whose default comes from a NavigationMapRoute styleable attribute instead of
   * the theme.
   */
  public static final String NAVIGATION_VIEW_ROUTE_COLOR = "navigation_view_route_color";
  public static final String NAVIGATION_VIEW_ROUTE_SHIELD_COLOR = "navigation_view_route_shield_color";
  public static final String NAVIGATION_VIEW_DASH_LINE_COLOR = "navigation_view_dash_line_color";
  public static final String NAVIGATION_VIEW_OFF_ROUTE_DOT_COLOR = "navigation_view_off_route_dot_color";
  public static final String NAVIGATION_ROUTE_MODERATE_CONGESTION_COLOR = "navigation_route_moderate_congestion_color";
  public static final String NAVIGATION_ROUTE_SEVERE_CONGESTION_COLOR = "navigation_route_severe_congestion_color";
  public static final String NAVIGATION_MANEUVER_ARROW_COLOR = "navigation_maneuver_arrow_color";
  public static final String NAVIGATION_MANEUVER_ARROW_BORDER_COLOR = "navigation_maneuver_arrow_border_color";
  /**
   * Read with getFloat, so a value saved here must be stored as a float; SharedPreferences throws
   * ClassCastException when a different type sits under the key.
   */
  public static final String NAVIGATION_VIEW_ROUTE_SCALE = "navigation_view_route_scale";
  public static final String NAVIGATION_VIEW_DASH_LINE_SCALE = "navigation_view_dash_line_scale";
  /**
   * Read with getBoolean; when neither the preference nor the styleable attribute is set, the
   * result is true.
   */
  public static final String NAVIGATION_ROUNDED_LINE_CAP = "navigation_rounded_line_cap";
  /**
   * From here on the keys again pair with theme attributes through getThemedColor, covering the
   * recentre hint, the sound, pause and restart buttons, the current speed badge and the dissolved
   * route colors.
   */
  public static final String NAVIGATION_RECENTRE_INFO_COLOR = "navigation_recentre_info_color";
  public static final String NAVIGATION_SOUND_BUTTON_COLOR = "navigation_sound_button_color";
  public static final String NAVIGATION_SOUND_BUTTON_BACKGROUND_COLOR = "navigation_sound_button_background_color";
  public static final String NAVIGATION_PAUSE_BUTTON_COLOR = "navigation_pause_button_color";
  public static final String NAVIGATION_PAUSE_BUTTON_BACKGROUND_COLOR = "navigation_pause_button_background_color";
  public static final String NAVIGATION_RESTART_BUTTON_COLOR = "navigation_restart_button_color";
  public static final String NAVIGATION_RESTART_BUTTON_BACKGROUND_COLOR = "navigation_restart_button_background_color";
  public static final String NAVIGATION_CURRENT_SPEED_BACKGROUND_COLOR = "navigation_current_speed_background_color";
  public static final String NAVIGATION_CURRENT_SPEED_TEXT_COLOR = "navigation_current_speed_text_color";
  public static final String NAVIGATION_CURRENT_SPEED_UNIT_TEXT_COLOR = "navigation_current_speed_unit_text_color";
  public static final String NAVIGATION_DISSOLVED_ROUTE_COLOR = "navigation_dissolved_route_color";
  public static final String NAVIGATION_DISSOLVED_ANIMATION_ROUTE_COLOR = "navigation_dissolved_animation_route_color";
}
