// Stand-in for com.skydoves.colorpickerview.AlphaTileView (ColorPickerView library; its AAR does
// not load here): shows a colour over a checkerboard, so its alpha can be seen.
package com.skydoves.colorpickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AlphaTileView extends View {

    private static final int TILE = 10;
    private final Paint tilePaint = new Paint();
    private final Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AlphaTileView(Context context) {
        this(context, null);
    }

    public AlphaTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        colorPaint.setColor(Color.TRANSPARENT);
    }

    public void setPaintColor(int color) {
        colorPaint.setColor(color);
        invalidate();
    }

    /**
     * Unlike View, this sets no background drawable: the colour becomes the overlay drawn above
     * the checkerboard.
     */
    @Override
    public void setBackgroundColor(int color) {
        setPaintColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int y = 0; y < getHeight(); y += TILE) {
            for (int x = 0; x < getWidth(); x += TILE) {
                tilePaint.setColor(((x + y) / TILE) % 2 == 0 ? Color.WHITE : Color.LTGRAY);
                canvas.drawRect(x, y, x + TILE, y + TILE, tilePaint);
            }
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), colorPaint);
    }
}
