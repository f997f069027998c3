/*
 * Card view that shows the current way name. Its constructor resolves the route style from the
 * theme, reads the text and background colours with built-in fallbacks, inflates the layout into
 * itself and tints the background. Measuring pins the height to a fixed dimension.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.AttributeResolver;
import ai.garvevel.navigation.ui.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Way name ui view
 */
public final class WayNameView extends CardView {

    public final int wayNameHeight;
    public final TextView wayNameText;

    public WayNameView(@NonNull Context context) {
        super(context);
        int styleRes = AttributeResolver.resolveAttribute(getContext(), R.attr.navViewRouteStyle).resourceId;
        // The colours come from the style named by the theme attribute; each read falls back to a
        // colour resource when the style leaves it out.
        TypedArray typedArray = getContext().obtainStyledAttributes(styleRes, R.styleable.NavigationMapRoute);

        int defaultWaynameTextColor = ContextCompat.getColor(getContext(), R.color.nbmap_route_way_name_text_color);
        int wayNameTextColor = typedArray.getColor(R.styleable.NavigationMapRoute_routeWayNameTextColor, defaultWaynameTextColor);

        int defaultWayNameBgColor = ContextCompat.getColor(getContext(), R.color.nbmap_route_way_name_background_color);
        int wayNameBackgroundColor = typedArray.getColor(R.styleable.NavigationMapRoute_routeWayNameBackGroundColor, defaultWayNameBgColor);
        // Recycled only after both colours are read, because a recycled array must not be used
        // again.
        typedArray.recycle();

        View.inflate(getContext(), R.layout.wayname_view_layout, this);
        wayNameText = (TextView) findViewById(R.id.waynameText);
        LinearLayout wayNameBackground = (LinearLayout) findViewById(R.id.wayNameBackground);
        wayNameText.setTextColor(wayNameTextColor);

        Drawable backgroundDrawable = wayNameBackground.getBackground();
        // The wrapped drawable is mutated before tinting, so the tint does not spread to other
        // views that share the same drawable state.
        Drawable wrappedDrawable = DrawableCompat.wrap(backgroundDrawable);
        wrappedDrawable = wrappedDrawable.mutate();
        DrawableCompat.setTint(wrappedDrawable, wayNameBackgroundColor);
        // Alpha runs from 0 to 255, so 230 leaves the background slightly translucent.
        backgroundDrawable.setAlpha(230);
        wayNameHeight = (int) context.getResources().getDimension(R.dimen.wayname_view_height);
    }

    /**
     * Only the height spec is replaced; the width spec from the parent passes through unchanged.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always measure with the way-name view height in place of the given height spec.
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(wayNameHeight, View.MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
