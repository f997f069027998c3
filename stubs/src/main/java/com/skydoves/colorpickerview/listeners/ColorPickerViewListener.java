// Stand-in for com.skydoves.colorpickerview.listeners.ColorPickerViewListener (ColorPickerView
// library; its AAR does not load here): the marker of the picker's listeners.
package com.skydoves.colorpickerview.listeners;

public interface ColorPickerViewListener {
}
