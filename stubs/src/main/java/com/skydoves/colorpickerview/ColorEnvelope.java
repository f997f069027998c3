// Stand-in for com.skydoves.colorpickerview.ColorEnvelope (ColorPickerView library; its AAR needs
// its own resources and appcompat, which do not load here): a picked colour as int and hex.
package com.skydoves.colorpickerview;

import java.util.Locale;

public class ColorEnvelope {

    private final int color;

    public ColorEnvelope(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /** The colour as "AARRGGBB" (no '#'). */
    public String getHexCode() {
        return String.format(Locale.US, "%08X", color);
    }
}
