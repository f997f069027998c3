package ai.garvevel.navigation.ui.dissolvable;

import ai.garvevel.navigation.ui.R;

import android.content.Context;
import android.content.res.TypedArray;

import androidx.core.content.ContextCompat;

/**
 * Settings for the traveled-route line; type and dissolvedAlways are read once by the
 * DissolvedRouteLine constructor.
 */
public class DissolvedRouteLineOptions {
  public static final int TYPE_LINE_STRING = 0;
  public static final int TYPE_LINE_STRING_ANIMATION = 1;
  /**
   * 0 equals TYPE_LINE_STRING and DissolvedRouteLine.TYPE_DEFAULT.
   */
  private int type = 0;
  private boolean dissolvedAlways = false;
  private float routeScale = 1;
  private float opacity = 1;
  /**
   * Used when the options are built directly rather than through createDissolvedRouteLineOptions.
   */
  private String traveledColor = "#B6B0B0";
  /**
   * -1 means no active color has been set yet.
   */
  private int activeColor = -1;
  private float alternativeRouteScale = 1;
  private int lineType = 0;

  public static DissolvedRouteLineOptions createDissolvedRouteLineOptions(Context context, float routeScale,
                                                                          float alternativeRouteScale,
                                                                          int activeColor,
                                                                          TypedArray typedArray) {
    // The styled color falls back to the nav_dissolved_route_color resource.
    int traveledColor = typedArray.getColor(R.styleable.NavigationMapRoute_navigationDissolvedRouteColor,
        ContextCompat.getColor(context, R.color.nav_dissolved_route_color));

    DissolvedRouteLineOptions dissolvedRouteLineOptions = new DissolvedRouteLineOptions();
    dissolvedRouteLineOptions.setRouteScale(routeScale);
    // This drops the alpha byte, so 0x803366CC becomes "#3366CC"; transparency comes only from
    // opacity.
    int color = traveledColor & 0xFFFFFF;
    String hexColor = String.format("#%06X", color);
    dissolvedRouteLineOptions.setTraveledColor(hexColor);
    dissolvedRouteLineOptions.setAlternativeRouteScale(alternativeRouteScale);
    // A new instance always holds -1 here, so the given activeColor is always applied.
    if (dissolvedRouteLineOptions.getActiveColor() == -1) {
      dissolvedRouteLineOptions.setActiveColor(activeColor);
    }
    return dissolvedRouteLineOptions;
  }

  public int getType() {
    return type;
  }

  public DissolvedRouteLineOptions setType(int type) {
    this.type = type;
    return this;
  }

  public boolean isDissolvedAlways() {
    return dissolvedAlways;
  }

  public DissolvedRouteLineOptions setDissolvedAlways(boolean dissolvedAlways) {
    this.dissolvedAlways = dissolvedAlways;
    return this;
  }

  public float getRouteScale() {
    return routeScale;
  }

  /**
   * Route scale used on the dissolved route line.
   *
   * @param scale multiplied with the line width
   * @return this
   */
  public DissolvedRouteLineOptions setRouteScale(float scale) {
    this.routeScale = scale;
    return this;
  }

  /**
   * Set the opacity of the route line between 0 and 1
   *
   * @param opacity float between 0 and 1
   * @return this
   */
  public DissolvedRouteLineOptions setOpacity(float opacity) {
    this.opacity = opacity;
    return this;
  }

  /**
   * Get the opacity of the route line
   *
   * @return float between 0 and 1
   */
  public float getOpacity() {
    return opacity;
  }


  /**
   * Route scale for alternative route lines.
   *
   * @param scale the alternative route scale
   * @return this
   */
  public DissolvedRouteLineOptions setAlternativeRouteScale(float scale) {
    this.alternativeRouteScale = scale;
    return this;
  }

  /**
   * Gets the route scale for alternative route lines.
   *
   * @return the alternative route scale
   */
  public float getAlternativeRouteScale() {
    return alternativeRouteScale;
  }

  public String getTraveledColor() {
    return traveledColor;
  }

  /**
   * Color used for the traveled part of the route.
   *
   * @param color hex color
   * @return this
   */
  public DissolvedRouteLineOptions setTraveledColor(String color) {
    this.traveledColor = color;
    return this;
  }

  public int getLineType() {
    return lineType;
  }

  public DissolvedRouteLineOptions setLineType(int lineType) {
    this.lineType = lineType;
    return this;
  }

  public void setActiveColor(int activeColor) {
    this.activeColor = activeColor;
  }

  public int getActiveColor() {
    return activeColor;
  }
}
