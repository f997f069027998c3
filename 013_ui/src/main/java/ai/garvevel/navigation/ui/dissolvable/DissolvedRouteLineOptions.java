package ai.garvevel.navigation.ui.dissolvable;

import ai.garvevel.navigation.ui.R;

import android.content.Context;
import android.content.res.TypedArray;

import androidx.core.content.ContextCompat;

/**
 * Styling and state for DissolvedRouteLine. Setters return this for chaining, except
 * setColorOverride.
 */
public class DissolvedRouteLineOptions {


  public static final int DEFAULT_MODE = 0;
  public static final int ALTERNATE_MODE = 1;

  /**
   * DissolvedRouteLine copies this into its initial index.
   */
  private int index = 0;
  /**
   * Disabled by default, so the line does not update unless enabled.
   */
  private boolean enabled = false;
  private float widthScale = 1f;
  private float opacity = 1f;
    /**
     * A "#RRGGBB" hex string passed to the layer's lineColor.
     */
    private String color = "#B6B0B0";
  /**
   * -1 means no override has been stored.
   */
  private int colorOverride = -1;
  private float offsetWidth = 1f;
  /**
   * DissolvedRouteLine sets this to 1 when it creates its layer.
   */
  private int sourceZoom = 0;

  /**
   * Creates options from the given styled attributes.
   *
   * @param context app context required for retrieving various colors
   * @param widthScale the new scale, passed in from the width value in the theme
   * @param offsetWidth the offsetWidth of the line
   * @param colorOverride color value stored as override if none has been set yet
   * @param styles the optional attrs that are available for styling
   * @return a new options object with the attributes set
   */
  public static DissolvedRouteLineOptions fromTypedArray(Context context, float widthScale, float offsetWidth,
                                                         int colorOverride, TypedArray styles) {
    // Falls back to the resource color when the styled attribute is absent.
    int color = styles.getColor(R.styleable.NavigationMapRoute_navigationDissolvedRouteColor,
            ContextCompat.getColor(context, R.color.nav_dissolved_route_color));
    // The alpha byte is dropped by keeping the low 24 bits as six upper-case hex digits.
    // 0xFF1E88E5 becomes "#1E88E5".
    DissolvedRouteLineOptions options = new DissolvedRouteLineOptions()
            .setWidthScale(widthScale)
            .setColor(String.format("#%06X", (0xFFFFFF & color)))
            .setOffsetWidth(offsetWidth);

//    If the color override has not been set yet (default state), set it.
    if (options.getColorOverride() == -1) {
      options.setColorOverride(colorOverride);
    }

    return options;
  }

  /**
   * Returns the index of the route.
   *
   * @return int of the index
   */
  public int getIndex() {
    return index;
  }

  /**
   * Sets the index of the route.
   *
   * @param index int
   * @return options with the index set
   */
  public DissolvedRouteLineOptions setIndex(int index) {
    this.index = index;
    return this;
  }

  /**
   * Indicates if the dissolved route is enabled
   *
   * @return boolean indicating if the dissolved route is enabled
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Indicate if the dissolved route is enabled.
   *
   * @param enabled true for enabled
   * @return options with enabled set
   */
  public DissolvedRouteLineOptions setEnabled(boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  /**
   * The factor that will be applied to the width of the drawn route.  The higher this value is, the
   * wider the route.
   *
   * @return float for the scale
   */
  public float getWidthScale() {
    return widthScale;
  }

  /**
   * Set the scale for the width of the line so that the desired appearance can be crafted
   *
   * @param widthScale float
   * @return options with the scale set
   */
  public DissolvedRouteLineOptions setWidthScale(float widthScale) {
    this.widthScale = widthScale;
    return this;
  }

  public DissolvedRouteLineOptions setOpacity(float opacity) {
    this.opacity = opacity;
    return this;
  }

  public float getOpacity() {
    return opacity;
  }

  /**
   * Set the offsetWidth of the line
   *
   * @param offsetWidth the width of the line
   * @return options with the offsetWidth set
   */
  public DissolvedRouteLineOptions setOffsetWidth(float offsetWidth) {
    this.offsetWidth = offsetWidth;
    return this;
  }

  /**
   * Returns the offsetWidth of the line
   *
   * @return float offsetWidth value
   */
  public float getOffsetWidth() {
    return offsetWidth;
  }

  /**
   * Returns the color of the route
   *
   * @return the color used for the route, when added to the map
   */
  public String getColor() {
    return color;
  }

  /**
   * Sets the color to be used when creating the route.
   *
   * @param color the color as a hex string
   * @return options with the color set
   */
  public DissolvedRouteLineOptions setColor(String color) {
    this.color = color;
    return this;
  }

  /**
   * Returns the source zoom value, which defaults to 0.
   *
   * @return int source zoom value
   */
  public int getSourceZoom() {
    return sourceZoom;
  }

  public DissolvedRouteLineOptions setSourceZoom(int sourceZoom) {
    this.sourceZoom = sourceZoom;
    return this;
  }

  /**
   * Stores a global color override so that the color can be reapplied in the event of a style or
   * orientation change
   *
   * @param colorOverride int used as the color going forward
   */
  public void setColorOverride(int colorOverride) {
    this.colorOverride = colorOverride;
  }

  /**
   * Returns the color override that may have been restored
   *
   * @return int value for the override, default -1
   */
  public int getColorOverride() {
    return colorOverride;
  }
}
