// Stand-in for Material's MaterialCardView (com.google.android.material AAR, which needs its own
// theme resources, not compiled here): the CardView stand-in with a stroke drawn over it.
package com.google.android.material.card;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

public class MaterialCardView extends CardView {
    private final GradientDrawable stroke = new GradientDrawable();

    public MaterialCardView(Context context) {
        this(context, null);
    }

    public MaterialCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        stroke.setColor(0);
        setForeground(stroke);
    }

    public void setStrokeColor(int strokeColor) {
        stroke.setStroke(Math.max(1, Math.round(getResources().getDisplayMetrics().density)), strokeColor);
        stroke.setCornerRadius(getRadius());
        invalidate();
    }
}
