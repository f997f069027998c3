// Stand-in for com.skydoves.colorpickerview.ColorPickerView (ColorPickerView library; its AAR
// needs its own resources and appcompat, which do not load here). It draws a hue/saturation
// palette; a touch picks the hue (across) and saturation (down) under the finger, the attached
// brightness and alpha slide bars set value and alpha, and the listener is told of each colour.
package com.skydoves.colorpickerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;
import com.skydoves.colorpickerview.listeners.ColorPickerViewListener;
import com.skydoves.colorpickerview.sliders.AlphaSlideBar;
import com.skydoves.colorpickerview.sliders.BrightnessSlideBar;

public class ColorPickerView extends FrameLayout {

    private final Paint palettePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] hsv = {0f, 0f, 1f};
    private int alpha = 0xFF;
    private ColorPickerViewListener colorListener;
    private AlphaSlideBar alphaSlideBar;
    private BrightnessSlideBar brightnessSlideBar;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        selectorPaint.setStyle(Paint.Style.STROKE);
        selectorPaint.setStrokeWidth(4f);
    }

    public void setColorListener(ColorPickerViewListener listener) {
        this.colorListener = listener;
    }

    public void attachAlphaSlider(AlphaSlideBar alphaSlideBar) {
        this.alphaSlideBar = alphaSlideBar;
        alphaSlideBar.attachColorPickerView(this);
    }

    public void attachBrightnessSlider(BrightnessSlideBar brightnessSlideBar) {
        this.brightnessSlideBar = brightnessSlideBar;
        brightnessSlideBar.attachColorPickerView(this);
    }

    /** Selects the colour and reports it as not from the user. */
    public void setInitialColor(int color) {
        Color.colorToHSV(color, hsv);
        alpha = Color.alpha(color);
        if (brightnessSlideBar != null) {
            brightnessSlideBar.setSelection(hsv[2]);
        }
        if (alphaSlideBar != null) {
            alphaSlideBar.setSelection(alpha / 255f);
        }
        fireColorListener(getColor(), false);
        invalidate();
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    /** The hue and saturation alone, at full value and alpha (what the slide bars draw). */
    public int getPureColor() {
        return Color.HSVToColor(new float[] {hsv[0], hsv[1], 1f});
    }

    public void fireColorListener(int color, boolean fromUser) {
        // Only a ColorEnvelopeListener is told of a colour. Any other ColorPickerViewListener,
        // such as the library's int-based ColorListener, gets nothing here, while the
        // ColorPickerView library calls both kinds.
        if (colorListener instanceof ColorEnvelopeListener) {
            ((ColorEnvelopeListener) colorListener).onColorSelected(new ColorEnvelope(color), fromUser);
        }
    }

    /** Called by the brightness slide bar, 0..1. */
    public void notifyBrightnessChanged(float value) {
        hsv[2] = value;
        fireColorListener(getColor(), true);
        invalidate();
    }

    /** Called by the alpha slide bar, 0..1. */
    public void notifyAlphaChanged(float value) {
        alpha = Math.round(value * 255f);
        fireColorListener(getColor(), true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float x = Math.max(0f, Math.min(event.getX(), getWidth()));
                float y = Math.max(0f, Math.min(event.getY(), getHeight()));
                hsv[0] = 360f * x / getWidth() % 360f;
                hsv[1] = 1f - y / getHeight();
                fireColorListener(getColor(), true);
                if (brightnessSlideBar != null) {
                    brightnessSlideBar.invalidate();
                }
                if (alphaSlideBar != null) {
                    alphaSlideBar.invalidate();
                }
                invalidate();
                return true;
            default:
                return false;
        }
    }

    /**
     * The palette is a rectangle with hue across and saturation down, marked by a plain circle.
     * The library draws a round HSV wheel by default, with its own selector drawable.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[] {i * 60f % 360f, 1f, 1f});
        }
        Shader hue = new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP);
        Shader saturation = new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.WHITE, Shader.TileMode.CLAMP);
        palettePaint.setShader(new ComposeShader(hue, saturation, PorterDuff.Mode.SRC_OVER));
        canvas.drawRect(0, 0, w, h, palettePaint);
        float sx = hsv[0] / 360f * w;
        float sy = (1f - hsv[1]) * h;
        selectorPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(sx, sy, 12f, selectorPaint);
    }
}
