// Stand-in for com.skydoves.colorpickerview.sliders.AbstractSlider (ColorPickerView library; its
// AAR does not load here): a horizontal bar; a touch selects the fraction 0..1 under the finger
// and reports it to the attached ColorPickerView.
package com.skydoves.colorpickerview.sliders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.skydoves.colorpickerview.ColorPickerView;

public abstract class AbstractSlider extends FrameLayout {

    protected ColorPickerView colorPickerView;
    protected float selectedX = 1f;
    protected final Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AbstractSlider(Context context) {
        this(context, null);
    }

    public AbstractSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        selectorPaint.setStyle(Paint.Style.STROKE);
        selectorPaint.setStrokeWidth(4f);
        selectorPaint.setColor(Color.DKGRAY);
    }

    public void attachColorPickerView(ColorPickerView colorPickerView) {
        this.colorPickerView = colorPickerView;
    }

    public void setSelection(float fraction) {
        selectedX = Math.max(0f, Math.min(fraction, 1f));
        invalidate();
    }

    /** Tells the picker the new fraction. */
    protected abstract void onSelected(float fraction);

    /** Sets the shader or colour of colorPaint for the bar's background. */
    protected abstract void updatePaint(Paint paint, int width);

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP) {
            return false;
        }
        setSelection(event.getX() / getWidth());
        if (colorPickerView != null) {
            onSelected(selectedX);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        updatePaint(colorPaint, w);
        canvas.drawRect(0, 0, w, h, colorPaint);
        float x = selectedX * w;
        canvas.drawLine(x, 0, x, h, selectorPaint);
    }
}
