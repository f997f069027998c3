// Stand-in for com.skydoves.colorpickerview.sliders.BrightnessSlideBar (ColorPickerView library;
// its AAR does not load here): selects the brightness (HSV value) of the picked colour, black at
// the left.
package com.skydoves.colorpickerview.sliders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

public class BrightnessSlideBar extends AbstractSlider {

    public BrightnessSlideBar(Context context) {
        super(context);
    }

    public BrightnessSlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSelected(float fraction) {
        colorPickerView.notifyBrightnessChanged(fraction);
    }

    @Override
    protected void updatePaint(Paint paint, int width) {
        int color = colorPickerView != null ? colorPickerView.getPureColor() : Color.WHITE;
        paint.setShader(new LinearGradient(0, 0, width, 0, Color.BLACK, color, Shader.TileMode.CLAMP));
    }
}
