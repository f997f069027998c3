/*
 * Gathers view and theming helpers for the navigation UI: capturing views as bitmaps and encoding
 * them, tinting backgrounds, and resolving colors, scales and flags. Most color getters follow one
 * path. A theme attribute or a NavigationMapRoute TypedArray value supplies the default,
 * colorToHex turns it into an #rrggbb string, and a string saved under an AttributeConstants key
 * in the default SharedPreferences replaces it before Color.parseColor. The U-turn direction and
 * the dissolved route flag are plain preference reads and writes under their own literal keys.
 */
package ai.garvevel.navigation.ui.utils;

import ai.garvevel.navigation.ui.R;
import ai.garvevel.navigation.ui.ThemeSwitcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.TextUtilsCompat;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class ViewUtils {

  /**
   * Captures the whole root view, not just the given view, through the drawing cache; the bitmap
   * is created before the cache is disabled because disabling it discards the cached bitmap.
   */
  public static Bitmap getViewBitmap(View view) {
    view = view.getRootView();
    view.setDrawingCacheEnabled(true);
    Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
    view.setDrawingCacheEnabled(false);
    return bitmap;
  }

  /**
   * Scales to 250 px wide while keeping the aspect ratio, then encodes as JPEG at quality 20 and
   * as Base64 with the DEFAULT flag, which inserts line breaks. For example, 1080 x 1920 becomes
   * 250 x round(250 * 1920 / 1080) = 250 x 444.
   */
  public static String bitmapToBase64(Bitmap bitmap) {
    int maxWidth = 250;
    int maxQuality = 20;
    bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth,
        Math.round((float) maxWidth * bitmap.getHeight() / bitmap.getWidth()), true);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, maxQuality, baos);
    byte[] b = baos.toByteArray();
    return Base64.encodeToString(b, Base64.DEFAULT);
  }

  /**
   * Renders only a view not yet measured, with measured height 0 or less: it measures, lays the
   * view out at its measured size at the origin and draws it into a new ARGB_8888 bitmap. A view
   * that already has a positive measured height yields null, so callers must handle null.
   */
  public static Bitmap createViewBitmap(View v){
    if (v.getMeasuredHeight() <= 0) {
      v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      // Lays out with the view's measured size.
      v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
      v.draw(canvas);
      return bitmap;
    }
    return null;
  }

  /**
   * If applicable, changes the background tint.
   *
   * @param view view to set the tint color to
   * @param color to tint background
   */
  public static void setBackgroundTint(View view, @ColorInt int color) {
    // Views without a background are left alone; the drawable is wrapped and mutated before
    // tinting so the tint does not spread to other drawables loaded from the same resource.
    if(view.getBackground() != null) {
      Drawable background = view.getBackground();
      DrawableCompat.setTint(
        DrawableCompat.wrap(background).mutate(),
          color);
    }
  }

  /**
   * Is layout RTL.
   *
   * @return if layout currently RTL
   */
  public static boolean isRtlLayout() {
    // Uses the process default locale, not any view's own layout direction, so a per-view
    // direction setting does not change the result.
    Locale customLocale = Locale.getDefault();
    int direction = TextUtilsCompat.getLayoutDirectionFromLocale(customLocale);
    return direction == View.LAYOUT_DIRECTION_RTL;
  }

  public static void setBackgroundColor(View v, @ColorInt int color) {
    // The background must be a GradientDrawable: any other drawable type fails the cast, and a
    // null background fails on setColor.
    GradientDrawable backgroundGradient = (GradientDrawable) v.getBackground();
    backgroundGradient.setColor(color);
  }
  
  /**
   * Theme-attribute colors: a string saved under the key wins, otherwise the attribute resolved
   * for this context is used, and that theme default comes back fully opaque because colorToHex
   * drops alpha.
   */
  @ColorInt
  public static int getPrimaryColor(Context context) {
    return getThemedColor(context, R.attr.navViewPrimary, AttributeConstants.NAVIGATION_VIEW_PRIMARY);
}
  @ColorInt
  public static int getSecondaryColor(Context context) {
    return getThemedColor(context, R.attr.navViewSecondary, AttributeConstants.NAVIGATION_VIEW_SECONDARY);
  }

  @ColorInt
  public static int getAccentColor(Context context) {
      return getThemedColor(context, R.attr.navViewAccent, AttributeConstants.NAVIGATION_VIEW_ACCENT);
  }

  @ColorInt
  public static int getPrimaryTextColor(Context context) {
      return getThemedColor(context, R.attr.navViewPrimaryText, AttributeConstants.NAVIGATION_VIEW_PRIMARY_TEXT);
  }

  @ColorInt
  public static int getSecondaryTextColor(Context context) {
      return getThemedColor(context, R.attr.navViewSecondaryText, AttributeConstants.NAVIGATION_VIEW_SECONDARY_TEXT);
  }
  
  @ColorInt
  public static int getBannerBackgroundColor(Context context) {
    return getThemedColor(context, R.attr.navViewBannerBackground, AttributeConstants.NAVIGATION_VIEW_BANNER_BACKGROUND);
  }

  @ColorInt
  public static int getBannerSecondaryBackgroundColor(Context context) {
    return getThemedColor(context, R.attr.navViewBannerSecondaryBackground, AttributeConstants.NAVIGATION_VIEW_BANNER_SECONDARY_BACKGROUND);
  }

  @ColorInt
  public static int getBannerPrimaryTextColor(Context context) {
    return getThemedColor(context, R.attr.navViewBannerPrimaryText, AttributeConstants.NAVIGATION_VIEW_BANNER_PRIMARY_TEXT);
  }

  @ColorInt
  public static int getBannerSecondaryTextColor(Context context) {
    return getThemedColor(context, R.attr.navViewBannerSecondaryText, AttributeConstants.NAVIGATION_VIEW_BANNER_SECONDARY_TEXT);
  }

  @ColorInt
  public static int getBannerManeuverPrimaryColor(Context context) {
    return getThemedColor(context, R.attr.navViewBannerManeuverPrimary, AttributeConstants.NAVIGATION_VIEW_BANNER_MANEUVER_PRIMARY);
  }

  @ColorInt
  public static int getBannerManeuverSecondaryColor(Context context) {
    return getThemedColor(context, R.attr.navViewBannerManeuverSecondary, AttributeConstants.NAVIGATION_VIEW_BANNER_MANEUVER_SECONDARY_COLOR);
  }

  @ColorInt
  public static int getListBackgroundColor(Context context) {
    return getThemedColor(context, R.attr.navViewListBackground, AttributeConstants.NAVIGATION_VIEW_LIST_BACKGROUND);
  }

  @ColorInt
  public static int getListPrimaryColor(Context context) {
    return getThemedColor(context, R.attr.navViewListPrimary, AttributeConstants.NAVIGATION_VIEW_LIST_PRIMARY);
  }

  @ColorInt
  public static int getListSecondaryColor(Context context) {
      return getThemedColor(context, R.attr.navViewListSecondary, AttributeConstants.NAVIGATION_VIEW_LIST_SECONDARY);
  }

  @ColorInt
  public static int getListManeuverPrimaryColor(Context context) {
      return getThemedColor(context, R.attr.navViewListManeuverPrimary, AttributeConstants.NAVIGATION_VIEW_LIST_MANEUVER_PRIMARY);
  }

  @ColorInt
  public static int getListManeuverSecondaryColor(Context context) {
      return getThemedColor(context, R.attr.navViewListManeuverSecondary, AttributeConstants.NAVIGATION_VIEW_LIST_MANEUVER_SECONDARY_COLOR);
  }

  /**
   * Attribute-based colors: the caller's TypedArray value, or the resource color when the
   * attribute is unset, becomes the default, and a saved preference can still replace it. The
   * caller owns the TypedArray and must not have recycled it yet.
   */
  @ColorInt
  public static int getRouteColor(Context context, TypedArray typedArray) {
      int color = typedArray.getColor(R.styleable.NavigationMapRoute_routeColor, ContextCompat.getColor(context, R.color.nbmap_navigation_route_layer_purple));
      return getColor(context, color, AttributeConstants.NAVIGATION_VIEW_ROUTE_COLOR);
  }

  @ColorInt
  public static int getRouteShieldColor(Context context, TypedArray typedArray) {
      int color = typedArray.getColor(R.styleable.NavigationMapRoute_routeShieldColor, ContextCompat.getColor(context, R.color.nbmap_navigation_route_shield_layer_color));
      return getColor(context, color, AttributeConstants.NAVIGATION_VIEW_ROUTE_SHIELD_COLOR);
  }

  @ColorInt
  public static int getDashLineColor(Context context, TypedArray typedArray) {
      int color = typedArray.getColor(R.styleable.NavigationMapRoute_dashLineColor, ContextCompat.getColor(context, R.color.nbmap_navigation_dash_line_route_color));
      return getColor(context, color, AttributeConstants.NAVIGATION_VIEW_DASH_LINE_COLOR);
  }

  @ColorInt
  public static int getOffRouteDotColor(Context context, TypedArray typedArray) {
      int color = typedArray.getColor(R.styleable.NavigationMapRoute_offRouteDotColor, ContextCompat.getColor(context, R.color.nbmap_navigation_off_route_dot_route_color));
      return getColor(context, color, AttributeConstants.NAVIGATION_VIEW_OFF_ROUTE_DOT_COLOR);
  }

  @ColorInt
  public static int getModerateCongestionColor(Context context, TypedArray typedArray) {
      int color = typedArray.getColor(R.styleable.NavigationMapRoute_routeModerateCongestionColor,
              ContextCompat.getColor(context, R.color.nbmap_navigation_route_layer_congestion_yellow));
      return getColor(context, color, AttributeConstants.NAVIGATION_ROUTE_MODERATE_CONGESTION_COLOR);
  }

  @ColorInt
  public static int getSevereCongestionColor(Context context, TypedArray typedArray) {
      int color = typedArray.getColor(R.styleable.NavigationMapRoute_routeSevereCongestionColor,
              ContextCompat.getColor(context, R.color.nbmap_navigation_route_layer_congestion_red));
      return getColor(context, color, AttributeConstants.NAVIGATION_ROUTE_SEVERE_CONGESTION_COLOR);
  }

  @ColorInt
  public static int getManeuverArrowColor(Context context, TypedArray typedArray) {
      int color = typedArray.getColor(R.styleable.NavigationMapRoute_maneuverArrowColor,
              ContextCompat.getColor(context, R.color.nbmap_navigation_route_upcoming_maneuver_arrow_color));
      return getColor(context, color, AttributeConstants.NAVIGATION_MANEUVER_ARROW_COLOR);
  }

  @ColorInt
  public static int getManeuverArrowBorderColor(Context context, TypedArray typedArray) {
      int color = typedArray.getColor(R.styleable.NavigationMapRoute_maneuverArrowBorderColor,
              ContextCompat.getColor(context, R.color.nbmap_navigation_route_upcoming_maneuver_arrow_border_color));
      return getColor(context, color, AttributeConstants.NAVIGATION_MANEUVER_ARROW_BORDER_COLOR);
  }

  /**
   * The styleable default is 0.6 when the attribute is absent; a float saved under the route scale
   * key overrides both.
   */
  public static float getRouteScale(Context context, TypedArray typedArray) {
        float scale = typedArray.getFloat(R.styleable.NavigationMapRoute_routeScale, 0.6f);
      return PreferenceManager.getDefaultSharedPreferences(context).getFloat(AttributeConstants.NAVIGATION_VIEW_ROUTE_SCALE, scale);
    }

  public static float getDashLineScale(Context context, TypedArray typedArray) {
        float scale = typedArray.getFloat(R.styleable.NavigationMapRoute_dashLineScale, 1.0f);
      return PreferenceManager.getDefaultSharedPreferences(context).getFloat(AttributeConstants.NAVIGATION_VIEW_DASH_LINE_SCALE, scale);
    }

  public static boolean isRoundedLineCapEnabled(Context context, TypedArray typedArray) {
      // Rounded caps default to true; a saved boolean overrides the attribute.
      boolean enabled = typedArray.getBoolean(R.styleable.NavigationMapRoute_roundedLineCap, true);
      return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AttributeConstants.NAVIGATION_ROUNDED_LINE_CAP, enabled);
    }

  /**
   * ThemeSwitcher resolves the attribute for this context, and colorToHex then drops its alpha.
   * For example, a theme color 0x80FF0000 becomes "#ff0000" and parses back to 0xFFFF0000. A saved
   * string that Color.parseColor cannot read throws IllegalArgumentException.
   */
  @ColorInt
    public static int getThemedColor(Context context, @AttrRes int attr, @NonNull String key) {
        String color = colorToHex(ThemeSwitcher.resolveColorAttribute(context, attr));
      return Color.parseColor(PreferenceManager.getDefaultSharedPreferences(context).getString(key, color));
    }

  /**
   * Same preference override as getThemedColor, but for a color the caller already resolved; alpha
   * is likewise dropped from the default.
   */
  @ColorInt
    public static int getColor(Context context, @ColorInt int color, @NonNull String key) {
        String colorHex = colorToHex(color);
      return Color.parseColor(PreferenceManager.getDefaultSharedPreferences(context).getString(key, colorHex));
    }

  /**
   * The getters from here through the dissolved route colors repeat the theme-attribute pattern
   * with their own keys, so a string saved under one of those keys changes that color on the next
   * call without any theme change.
   */
  @ColorInt
    public static int getRecentreInfoColor(Context context) {
    return getThemedColor(context, R.attr.navigationViewReCentreInfoColor, AttributeConstants.NAVIGATION_RECENTRE_INFO_COLOR);
  }

  @ColorInt
  public static int getSoundButtonColor(Context context) {
    return getThemedColor(context, R.attr.navViewSoundColor, AttributeConstants.NAVIGATION_SOUND_BUTTON_COLOR);
  }

  @ColorInt
  public static int getSoundButtonBackgroundColor(Context context) {
    return getThemedColor(context, R.attr.navViewSoundBackgroundColor, AttributeConstants.NAVIGATION_SOUND_BUTTON_BACKGROUND_COLOR);
  }

  @ColorInt
  public static int getPauseButtonColor(Context context) {
    return getThemedColor(context, R.attr.navViewPauseColor, AttributeConstants.NAVIGATION_PAUSE_BUTTON_COLOR);
  }

  @ColorInt
  public static int getPauseButtonBackgroundColor(Context context) {
    return getThemedColor(context, R.attr.navViewPauseBackgroundColor, AttributeConstants.NAVIGATION_PAUSE_BUTTON_BACKGROUND_COLOR);
  }

  @ColorInt
  public static int getRestartButtonColor(Context context) {
    return getThemedColor(context, R.attr.navViewRestartColor, AttributeConstants.NAVIGATION_RESTART_BUTTON_COLOR);
  }

  @ColorInt
  public static int getRestartButtonBackgroundColor(Context context) {
    return getThemedColor(context, R.attr.navViewRestartBackgroundColor, AttributeConstants.NAVIGATION_RESTART_BUTTON_BACKGROUND_COLOR);
  }

  @ColorInt
  public static int getCurrentSpeedBackgroundColor(Context context) {
    return getThemedColor(context, R.attr.navigationCurrentSpeedBackgroundColor, AttributeConstants.NAVIGATION_CURRENT_SPEED_BACKGROUND_COLOR);
  }

  @ColorInt
  public static int getCurrentSpeedTextColor(Context context) {
    return getThemedColor(context, R.attr.navigationCurrentSpeedTextColor, AttributeConstants.NAVIGATION_CURRENT_SPEED_TEXT_COLOR);
  }

  @ColorInt
  public static int getCurrentSpeedUnitTextColor(Context context) {
    return getThemedColor(context, R.attr.navigationCurrentSpeedUnitTextColor, AttributeConstants.NAVIGATION_CURRENT_SPEED_UNIT_TEXT_COLOR);
  }

  /**
   * Returns the stored U-turn direction string, or "unknown" when nothing has been saved.
   */
  public static String getUTurnDirection(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getString("u_turn_direction_key", "unknown");
  }

  /**
   * Stores whatever string is passed, without validation; apply() writes to disk asynchronously,
   * but a read in the same process right after already sees the new value.
   */
  public static void setUTurnDirection(Context context, String initialBearing) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putString("u_turn_direction_key", initialBearing).apply();
  }

  @ColorInt
  public static int getDissolvedRouteColor(Context context) {
    return getThemedColor(context, R.attr.navigationDissolvedRouteColor, AttributeConstants.NAVIGATION_DISSOLVED_ROUTE_COLOR);
  }

  @ColorInt
  public static int getDissolvedAnimatedRouteColor(Context context) {
    return getThemedColor(context, R.attr.navigationDissolvedAnimatedRouteColor, AttributeConstants.NAVIGATION_DISSOLVED_ANIMATION_ROUTE_COLOR);
  }

  /**
   * Off unless "key_show_dissolved_route" has been saved as true.
   */
  public static boolean isDissolvedRouteShown(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_show_dissolved_route", false);
  }


  /**
   * Builds a lowercase #rrggbb string from only the red, green and blue channels, padding single
   * hex digits. For example, red 10, green 11 and blue 12 give "a", "b" and "c", and so "#0a0b0c".
   */
  public static String colorToHex(int color) {
        String R, G, B;
      R = Integer.toHexString(Color.red(color));
      G = Integer.toHexString(Color.green(color));
      B = Integer.toHexString(Color.blue(color));
      if (R.length() == 1)
            R = "0" + R;
        if (G.length() == 1)
            G = "0" + G;
        if (B.length() == 1)
            B = "0" + B;

      return "#" + R + G + B;
    }

    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest pixel: 2 dp at density
     * 2.75 is 5.5 + 0.5 = 6 px, and 5 dp at 2.625 is 13.125 + 0.5, truncated to 13.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
