/*
 * Renders a way name into a bitmap icon for a symbol layer and toggles that layer's visibility.
 * updateWayNameIcon acts only while the layer is visible. It builds a WayNameView, measures and
 * lays it out at wrap-content size, and draws it into an ARGB bitmap. It then registers the bitmap
 * under a fixed image name in the map style and points the layer's icon at it. applyVisibility
 * records the wanted visibility, applies padding when hiding, and writes the layer's visibility
 * only when the wanted and current states differ.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.maps.style.layers.PropertyFactory;
import ai.garvevel.maps.style.layers.SymbolLayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

public final class WayNameLayerUpdater {

    public final ContextHolder context;
    public final MapLayerVisibility styleHolder;
    public final MapHolder styleConfig;
    /**
     * Visibility checks use this stored name, not the string passed to updateWayNameIcon.
     */
    public String wayName = "";
    public boolean enabled;
    public boolean visible;
    public final InstructionLayoutPadding state;

    public WayNameLayerUpdater(ContextHolder context, MapLayerVisibility styleHolder, MapHolder styleConfig, InstructionLayoutPadding state) {
        this.context = context;
        this.styleHolder = styleHolder;
        this.styleConfig = styleConfig;
        this.state = state;
    }

    public final void updateWayNameIcon(String stringId, SymbolLayer layer) {
        if (layer == null) {
            return;
        }
        if (layer.getVisibility().getValue() != null && layer.getVisibility().getValue().contentEquals("visible")) {

            WayNameView wayNameView = new WayNameView(context.context);

            wayNameView.wayNameText.setText(stringId);
            View view = wayNameView;

            Bitmap bitmap = null;
            // A newly constructed view has not been measured yet, so this branch runs on every
            // call.
            if (view.getMeasuredHeight() <= 0) {
                view.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                view.draw(canvas);
            }
            if (bitmap != null) {
                // The image is registered only when the style exists, but the layer's icon name is
                // set in either case.
                if (styleHolder.map.getStyle() != null) {
                    styleHolder.map.getStyle().addImage("nbmap-wayname-icon", bitmap);
                }
                layer.setProperties(PropertyFactory.iconImage("nbmap-wayname-icon"));
            }
        }
    }

    public final void applyVisibility(boolean shouldBeVisible, SymbolLayer wayNameLayer) {
        visible = shouldBeVisible;
        if (!visible) {
            state.applyPadding();
        }
        boolean wayNameMissing = TextUtils.isEmpty(wayName);
        boolean wayNameLayerVisible = wayNameLayer != null && wayNameLayer.getVisibility().getValue() != null && wayNameLayer.getVisibility().getValue().contentEquals("visible");
        // This holds exactly when the wanted and current visibility differ. Showing with an empty
        // way name writes none, so the layer stays hidden. Hiding a visible layer writes none.
        if ((!visible || !wayNameLayerVisible) && (visible || wayNameLayerVisible)) {
            if (wayNameLayer != null) {
                wayNameLayer.setProperties(PropertyFactory.visibility(visible && !wayNameMissing ? "visible" : "none"));
            }
        }
    }
}
