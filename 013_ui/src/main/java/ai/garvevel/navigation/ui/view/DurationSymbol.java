/*
 * A route label: a BubbleLayout holding a text view that shows a route's duration, or, for an
 * annotated alternative, its time difference from another route. The constructor reads the colors
 * for the primary and alternative styles once. setPrimaryStatus switches the arrow side and colors
 * between them. getShareContentShootByViewCache measures and lays out the view at its natural size
 * and renders it into a Bitmap. When the drawing cache gives nothing, it falls back to drawing the
 * view directly.
 */
package ai.garvevel.navigation.ui.view;

import ai.garvevel.navigation.core.utils.time.TimeFormatter;
import ai.garvevel.navigation.ui.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.concurrent.TimeUnit;

public class DurationSymbol extends FrameLayout {
    TextView durationText;
    BubbleLayout bubbleLayout;
    @ColorInt
    private final int routeFloatDurationBackgroundPrimary;
    @ColorInt
    private final int routeFloatDurationTextPrimary;
    @ColorInt
    private final int routeFloatDurationBackgroundAlternative;
    @ColorInt
    private final int routeFloatDurationTextAlternative;

    public DurationSymbol(@NonNull Context context) {
        this(context, null);
    }

    public DurationSymbol(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("CustomViewStyleable")
    public DurationSymbol(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Colors are read through the style resource id passed as defStyleAttr, which is 0 from
        // the shorter constructors. Each unresolved attribute falls back to the library's color
        // resource, and the array is recycled after all four reads.
        TypedArray typedArray = context.obtainStyledAttributes(defStyleAttr, R.styleable.NavigationMapRoute);
        routeFloatDurationBackgroundPrimary = typedArray.getColor(R.styleable.NavigationMapRoute_routeFloatDurationBackgroundPrimary,
                ContextCompat.getColor(context, R.color.nbmap_route_float_duration_background_primary_color)
        );
        routeFloatDurationTextPrimary = typedArray.getColor(R.styleable.NavigationMapRoute_routeFloatDurationTextPrimary,
                ContextCompat.getColor(context, R.color.nbmap_route_float_duration_text_primary_color)
        );
        routeFloatDurationBackgroundAlternative = typedArray.getColor(R.styleable.NavigationMapRoute_routeFloatDurationBackgroundAlternative,
                ContextCompat.getColor(context, R.color.nbmap_route_float_duration_background_alternative_color)
        );
        routeFloatDurationTextAlternative = typedArray.getColor(R.styleable.NavigationMapRoute_routeFloatDurationTextAlternative,
                ContextCompat.getColor(context, R.color.nbmap_route_float_duration_text_alternative_color));
        typedArray.recycle();
        LayoutInflater.from(context).inflate(R.layout.duration_symbol_layout, this);
        durationText = findViewById(R.id.routeDuration);
        bubbleLayout = findViewById(R.id.routeBubbleLayout);
    }

    private Bitmap getShareContentShoot() {
        Bitmap bitmap = null;
        try {
            // Uses the current size. A zero width or height makes createBitmap throw, and any
            // exception gives null.
            bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            this.draw(canvas);
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    public void setDurationText(Double durationDifference, boolean annotatedAlternativeRoute) {
            // Formats the absolute number of seconds, so the sign only chooses between faster and
            // slower below.
            String durationText = TimeFormatter.formatTimeRemaining(
                    getContext(), Math.abs(durationDifference)).toString();
            if (!annotatedAlternativeRoute) {
                this.durationText.setText((String.valueOf(durationText)));
            } else {
                // Minutes are truncated. 59 s gives 0 and shows the similar string. -450 s gives 7
                // and shows the formatted time plus the faster string; +450 s shows slower.
                long durationToMinutes = TimeUnit.SECONDS.toMinutes(Double.valueOf(Math.abs(durationDifference)).longValue());
                String differenceSuffix;
                if (durationToMinutes < 1) {
                    differenceSuffix = getContext().getString(R.string.navigation_route_similar);
                } else if (durationDifference < 0) {
                    differenceSuffix = String.format("%s%s", durationText,
                            getContext().getString(R.string.navigation_route_faster));
                } else {
                    differenceSuffix = String.format("%s%s", durationText,
                            getContext().getString(R.string.navigation_route_slower));
                }
                this.durationText.setText(differenceSuffix);
            }
    }

    /**
     * Switches the arrow side, text color and bubble color between the primary and alternative route styles.
     */
    public void setPrimaryStatus(boolean isPrimary) {
        if (isPrimary) {
            // setArrowDirection swaps the arrow padding. setBubbleColor requests a layout, which
            // rebuilds the bubble in the new color.
            bubbleLayout.setArrowDirection(ArrowDirection.TOP_LEFT);
            durationText.setTextColor(routeFloatDurationTextPrimary);
            bubbleLayout.setBubbleColor(routeFloatDurationBackgroundPrimary);
        } else {
            bubbleLayout.setArrowDirection(ArrowDirection.TOP_RIGHT);
            durationText.setTextColor(routeFloatDurationTextAlternative);
            bubbleLayout.setBubbleColor(routeFloatDurationBackgroundAlternative);
        }
    }

    public Bitmap getShareContentShootByViewCache() {
        // UNSPECIFIED lets the view take its wrap size, so this also works for a view that was
        // never attached. Laying it out runs BubbleLayout.onLayout, which builds the bubble that
        // appears in the snapshot.
        int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        this.measure(width, height);
        this.layout(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());

        Bitmap bitmap = null;
        try {
            this.setDrawingCacheEnabled(true);
            this.buildDrawingCache();
            Bitmap cacheBitmap = this.getDrawingCache();
            if (cacheBitmap != null) {
                // The cache is copied because destroyDrawingCache in the finally block frees the
                // cache bitmap.
                bitmap = Bitmap.createBitmap(cacheBitmap);
            }
        } catch (Exception e) {
        } finally {
            this.setDrawingCacheEnabled(false);
            this.destroyDrawingCache();
        }

        // A null copy, from an empty cache or an exception, falls back to drawing the view
        // straight into a new bitmap, which may itself be null.
        if (bitmap == null) {
            return getShareContentShoot();
        } else {
            return bitmap;
        }
    }
}
