/*
 * A FrameLayout that paints a Bubble behind its children and pads them so they stay clear of the
 * arrow. Arrow size, corner radius, color and direction come from XML attributes with defaults.
 * The constructor then adds the arrow's width and height to the padding on the arrow's side. Each
 * layout pass builds a new Bubble covering the whole view, and dispatchDraw paints it before the
 * children. Setters that change the arrow take the old arrow padding off before applying the new
 * one, so padding does not pile up. New values reach the drawing on the next layout.
 */
package ai.garvevel.navigation.ui.view;

import ai.garvevel.navigation.ui.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BubbleLayout extends FrameLayout {

    public static float UNSET_VALUE = -1;

    private float arrowWidth;
    private float arrowHeight;
    private ArrowDirection arrowDirection;
    private int bubbleColor;
    private float cornersRadius;

    private Bubble bubble;

    public BubbleLayout(@NonNull Context context) {
        this(context, null);
    }

    public BubbleLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray rawStyleValues = getContext().obtainStyledAttributes(attrs, R.styleable.BubbleLayout);
        // Arrow width and height default to 7 dp each. The corner radius default of 30 is in raw
        // pixels and does not scale with density. Color defaults to red and direction to
        // TOP_RIGHT.
        arrowWidth = rawStyleValues.getDimension(R.styleable.BubbleLayout_bl_arrowWidth,
                dpToPx(7, context));
        arrowHeight = rawStyleValues.getDimension(R.styleable.BubbleLayout_bl_arrowHeight,
                dpToPx(7, context));
        cornersRadius = rawStyleValues.getDimension(R.styleable.BubbleLayout_bl_cornersRadius,
                30);
        bubbleColor = rawStyleValues.getColor(R.styleable.BubbleLayout_bl_bubbleColor, Color.RED);
        arrowDirection = ArrowDirection.fromInt(rawStyleValues.getInt(R.styleable.BubbleLayout_bl_arrowDirection,
                ArrowDirection.TOP_RIGHT.getValue()));
        applyArrowPadding();
    }

    private void createBubble(int left, int right, int top, int bottom) {
        // A negative width or height is ignored, and the previous bubble, if any, is kept.
        if (right < left || bottom < top) {
            return;
        }
        RectF size = new RectF(left, top, right, bottom);
        bubble = new Bubble(size, arrowWidth, cornersRadius, arrowHeight, bubbleColor, arrowDirection);
    }

    private void applyArrowPadding() {
        int left = getPaddingStart();
        int right = getPaddingEnd();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();
        // Padding grows by arrowWidth on the arrow's horizontal side and by arrowHeight on top.
        // The sum is truncated to int, e.g. padding 10 with arrowWidth 18.4 gives 28.
        switch (arrowDirection) {
            case TOP_LEFT:
                left = (int) (left + arrowWidth);
                top = (int) (top + arrowHeight);
                break;
            case TOP_RIGHT:
                right = (int) (right + arrowWidth);
                top = (int) (top + arrowHeight);
        }
        setPadding(left, top, right, bottom);
    }

    private void removeArrowPadding() {
        int left = getPaddingStart();
        int right = getPaddingEnd();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();
        // Must run while the arrow fields still hold the values applyArrowPadding used, which is
        // why each setter calls it before assigning the new value.
        switch (arrowDirection) {
            case TOP_LEFT:
                left = (int) (left - arrowWidth);
                top = (int) (top - arrowHeight);
                break;
            case TOP_RIGHT:
                right = (int) (right - arrowWidth);
                top = (int) (top - arrowHeight);
        }
        setPadding(left, top, right, bottom);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The rectangle is in the view's own coordinates from 0,0, so the bubble fills the full
        // size including padding. Rebuilding here is how color, radius and arrow changes take
        // effect.
        createBubble(0, getWidth(), 0, getHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // bubble is null until the first layout. Drawing it before super.dispatchDraw puts it
        // behind the children.
        if (bubble != null) {
            bubble.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    public float dpToPx(float dp, Context context) {
        // densityDpi / 160 is the dp-to-px scale; e.g. 7 dp at 480 dpi gives 21 px.
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public void setArrowDirection(ArrowDirection arrowDirection) {
        removeArrowPadding();
        this.arrowDirection = arrowDirection;
        applyArrowPadding();
    }

    public void setArrowWidth(float arrowWidth) {
        removeArrowPadding();
        this.arrowWidth = arrowWidth;
        applyArrowPadding();
    }

    public void setCornersRadius(float cornersRadius) {
        this.cornersRadius = cornersRadius;
        // The radius does not affect padding, so a layout is requested to rebuild the bubble with
        // it.
        requestLayout();
    }

    public void setArrowHeight(float arrowHeight) {
        removeArrowPadding();
        this.arrowHeight = arrowHeight;
        applyArrowPadding();
    }

    public void setBubbleColor(int bubbleColor) {
        this.bubbleColor = bubbleColor;
        // Requesting a layout makes onLayout build a new Bubble whose paint carries this color.
        requestLayout();
    }

    public ArrowDirection getArrowDirection() {
        return arrowDirection;
    }

    public float getArrowWidth() {
        return arrowWidth;
    }

    public float getCornersRadius() {
        return cornersRadius;
    }

    public float getArrowHeight() {
        return arrowHeight;
    }

    public int getBubbleColor() {
        return bubbleColor;
    }
}
