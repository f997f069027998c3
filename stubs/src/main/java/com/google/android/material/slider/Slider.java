// Stand-in for Material's Slider (com.google.android.material AAR, which needs its own theme
// resources, not compiled here): keeps valueFrom / valueTo / stepSize / value, tells its change
// listeners of each new value, maps a touch along its width to a value on the step grid and tells
// its touch listeners when tracking starts and stops; draws a track and a thumb. From a layout it
// reads valueFrom / valueTo / stepSize / value by attribute name.
package com.google.android.material.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class Slider extends View {
    private final List<OnChangeListener> changeListeners = new ArrayList<>();
    private final List<OnSliderTouchListener> touchListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float valueFrom = 0f;
    private float valueTo = 1f;
    private float stepSize = 0f;
    private float value = 0f;

    /** A track's height (32dp); the width the layout gives. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    public Slider(Context context) {
        super(context);
    }

    public Slider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Slider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only attributes written on the tag itself are read, matched by local name in any
        // namespace, so values from a style or theme are ignored. Material's Slider reads them as
        // styled attributes.
        if (attrs != null) {
            float initial = Float.NaN;
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("valueFrom".equals(name)) {
                    valueFrom = attrs.getAttributeFloatValue(i, valueFrom);
                } else if ("valueTo".equals(name)) {
                    valueTo = attrs.getAttributeFloatValue(i, valueTo);
                } else if ("stepSize".equals(name)) {
                    stepSize = attrs.getAttributeFloatValue(i, stepSize);
                } else if ("value".equals(name)) {
                    initial = attrs.getAttributeFloatValue(i, value);
                }
            }
            value = Float.isNaN(initial) ? valueFrom : initial;
        }
    }

    public float getValueFrom() {
        return valueFrom;
    }

    public void setValueFrom(float valueFrom) {
        this.valueFrom = valueFrom;
        invalidate();
    }

    public float getValueTo() {
        return valueTo;
    }

    public void setValueTo(float valueTo) {
        this.valueTo = valueTo;
        invalidate();
    }

    public float getStepSize() {
        return stepSize;
    }

    public void setStepSize(float stepSize) {
        this.stepSize = stepSize;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        // The range is checked at once here and the step not at all. Material's Slider also
        // requires the value to lie on the step grid, and checks both when it next draws.
        if (value < valueFrom || value > valueTo) {
            throw new IllegalStateException("Slider value(" + value + ") must be greater or equal to valueFrom("
                    + valueFrom + "), and lower or equal to valueTo(" + valueTo + ")");
        }
        setValue(value, false);
    }

    private void setValue(float newValue, boolean fromUser) {
        if (newValue == value) {
            return;
        }
        value = newValue;
        invalidate();
        for (OnChangeListener listener : new ArrayList<>(changeListeners)) {
            listener.onValueChange(this, value, fromUser);
        }
    }

    public void addOnChangeListener(@NonNull OnChangeListener listener) {
        changeListeners.add(listener);
    }

    public void addOnSliderTouchListener(@NonNull OnSliderTouchListener listener) {
        touchListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() <= getPaddingLeft() + getPaddingRight()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                for (OnSliderTouchListener listener : new ArrayList<>(touchListeners)) {
                    listener.onStartTrackingTouch(this);
                }
                setValue(valueAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setValue(valueAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setValue(valueAt(event.getX()), true);
                for (OnSliderTouchListener listener : new ArrayList<>(touchListeners)) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private float valueAt(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float fraction = Math.max(0f, Math.min(1f, (x - getPaddingLeft()) / width));
        float raw = valueFrom + fraction * (valueTo - valueFrom);
        if (stepSize > 0) {
            raw = valueFrom + Math.round((raw - valueFrom) / stepSize) * stepSize;
        }
        return Math.max(valueFrom, Math.min(valueTo, raw));
    }

    /**
     * Only a track and a thumb are drawn, in fixed colours that ignore the theme. There is no
     * value label, halo or tick marks as Material's Slider can show.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float y = getHeight() / 2f;
        float range = valueTo - valueFrom;
        float x = range == 0 ? left : left + (value - valueFrom) / range * (right - left);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(isEnabled() ? 0xFFB0BEC5 : 0xFFE0E0E0);
        canvas.drawLine(left, y, right, y, paint);
        paint.setColor(isEnabled() ? 0xFF1E88E5 : 0xFF9E9E9E);
        canvas.drawLine(left, y, x, y, paint);
        canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, paint);
    }

    public interface OnChangeListener {
        void onValueChange(@NonNull Slider slider, float value, boolean fromUser);
    }

    public interface OnSliderTouchListener {
        void onStartTrackingTouch(@NonNull Slider slider);

        void onStopTrackingTouch(@NonNull Slider slider);
    }
}
