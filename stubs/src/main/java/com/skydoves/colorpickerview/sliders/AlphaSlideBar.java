// Stand-in for com.skydoves.colorpickerview.sliders.AlphaSlideBar (ColorPickerView library; its
// AAR does not load here): selects the alpha of the picked colour, transparent at the left.
package com.skydoves.colorpickerview.sliders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

public class AlphaSlideBar extends AbstractSlider {

    public AlphaSlideBar(Context context) {
        super(context);
    }

    public AlphaSlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSelected(float fraction) {
        colorPickerView.notifyAlphaChanged(fraction);
    }

    @Override
    protected void updatePaint(Paint paint, int width) {
        int color = colorPickerView != null ? colorPickerView.getPureColor() : Color.WHITE;
        paint.setShader(new LinearGradient(0, 0, width, 0, color & 0x00FFFFFF, color | 0xFF000000,
                Shader.TileMode.CLAMP));
    }
}
