// Stand-in for com.skydoves.colorpickerview.listeners.ColorEnvelopeListener (ColorPickerView
// library; its AAR does not load here): told of every colour the picker selects.
package com.skydoves.colorpickerview.listeners;

import com.skydoves.colorpickerview.ColorEnvelope;

public interface ColorEnvelopeListener extends ColorPickerViewListener {
    void onColorSelected(ColorEnvelope envelope, boolean fromUser);
}
