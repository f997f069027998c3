/*
 * Derives map padding once, at construction, from the map view's current height, width and
 * orientation, and keeps it in topPadding and sidePadding. Only applyPadding pushes these values
 * to the map. After a resize or rotation, the fields must be recomputed or a new instance made.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.maps.core.MapView;
import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.navigation.ui.R;

import android.content.Context;
import android.content.res.Configuration;

import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import java.util.Locale;

/**
 * Computes the map's top and side padding from the map view's size and orientation, and
 * applies it to the map depending on RTL/LTR layout direction.
 */
public final class InstructionLayoutPadding {

  public final GarvevelMap map;
  public int topPadding;
  public int sidePadding;
  public static final int[] zeroPadding = {0, 0, 0, 0};

  public InstructionLayoutPadding(MapView mapView, GarvevelMap map) {
    this.map = map;

    topPadding = computeTopPadding(mapView);
    Context context = mapView.getContext();
    int screenWidth = mapView.getWidth();
    int infoLayoutWidthLandscape = (int) context.getResources().getDimension(R.dimen.instruction_layout_width);
    // Side padding is nonzero only in landscape, where it centres the instruction layout width.
    // For example, width 2000 and layout width 800 give (2000 - 800) / 2 = 600.
    int landscapePadding = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? (screenWidth - infoLayoutWidthLandscape) / 2 : 0;
    sidePadding = landscapePadding;
  }

  public static int computeTopPadding(MapView mapView) {
    Context context = mapView.getContext();
    int bottomSheetHeight = (int) context.getResources().getDimension(R.dimen.summary_bottomsheet_height);
    int screenHeight = mapView.getHeight();
    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      return (int) (screenHeight - bottomSheetHeight * 2.5);
    }
    // Portrait example with height 1600 and sheet height 100: (1600 - 550) / 2 = 525,
    // bottomPadding = 625, and the result is max(518, 0) + 625 = 1143. Landscape instead gives
    // 1600 - 250 = 1350.
    float portraitPadding = (int) (screenHeight - bottomSheetHeight * 5.5) / 2.0F;
    int bottomPadding = (int) Math.max(portraitPadding + bottomSheetHeight, 0.0F);
    return (int) (Math.max(portraitPadding - 7.0F, 0.0F) + bottomPadding);
  }

  /**
   * Sets the map padding according to the current layout direction.
   */
  public final void applyPadding() {
    final int topPadding = this.topPadding;
    boolean isRtlLayout = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault())
            == ViewCompat.LAYOUT_DIRECTION_RTL;
    // Direction comes from the default locale, not the view. In RTL the side padding goes on the
    // right, otherwise on the left, and bottom padding is always 0.
    int rightPadding = isRtlLayout ? sidePadding : 0;
    int leftPadding = isRtlLayout ? 0 : sidePadding;

    map.setPadding(leftPadding, topPadding, rightPadding, 0);
  }
}
