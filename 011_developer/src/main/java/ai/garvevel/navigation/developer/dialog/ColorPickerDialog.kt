/*
 * Builds a full-width, title-less dialog around a colour picker whose alpha and brightness bars
 * are attached to the same picker. The constructor inflates and wires every view at once, so the
 * dialog is ready to show once it is built. Each colour the picker reports replaces selectedColor
 * and repaints the preview tile. Select hands selectedColor to the listener only when it is
 * non-empty, and both buttons dismiss the dialog.
 */
package ai.garvevel.navigation.developer.dialog

import ai.garvevel.navigation.developer.R
import ai.garvevel.navigation.developer.databinding.ColorPickerDialogLayoutBinding
import ai.garvevel.navigation.developer.utils.LocalizedResources
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import com.skydoves.colorpickerview.ColorEnvelope
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener

/**
 * Picks a colour with the picker and its alpha and brightness bars, starting from initColor
 * ("#RRGGBB" or "#AARRGGBB"). Select reports the colour as "#AARRGGBB"; Cancel only closes.
 */
class ColorPickerDialog(
    private var mContext: Context,
    private var initColor: String,
    private var colorPickerChangedListener: ColorPickerChangedListener?
) : Dialog(mContext) {

    /**
     * Assigned in init() before initView() reads it, so init() must keep that order.
     */
    private lateinit var binding: ColorPickerDialogLayoutBinding
    /**
     * Starts as initColor, so Select can report it when the picker never calls back. A parse
     * failure empties it, and Select then reports nothing until the user picks a colour.
     */
    private var selectedColor: String = initColor

    init {
        init()
    }

    private fun init() {
        // This must come before setContentView, or Android throws.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        // Inflated without a parent because the dialog window becomes its parent through
        // setContentView.
        binding = ColorPickerDialogLayoutBinding.inflate(LayoutInflater.from(mContext))
        setContentView(binding.root)
        // Applied after setContentView so the window already has its content when it is stretched
        // to full width.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        initView()
    }

    private fun initView() {
        binding.colorPickerView.attachAlphaSlider(binding.alphaSlideBar)
        binding.colorPickerView.attachBrightnessSlider(binding.brightnessSlideBar)
        binding.colorPickerView.setColorListener(object : ColorEnvelopeListener {
            override fun onColorSelected(envelope: ColorEnvelope, fromUser: Boolean) {
                // hexCode comes without a leading "#", so one is prepended to give the form
                // Color.parseColor accepts.
                selectedColor = "#" + envelope.hexCode
                binding.alphaTileView.setPaintColor(envelope.color)
            }
        })
        // An empty or unparsable start colour leaves the picker at its own start.
        if (!TextUtils.isEmpty(initColor)) {
            try {
                // Color.parseColor throws IllegalArgumentException on text it cannot read, for
                // example "#12345" with five digits.
                binding.colorPickerView.setInitialColor(Color.parseColor(initColor))
            } catch (e: IllegalArgumentException) {
                selectedColor = ""
            }
        }

        binding.cancelBtn.text = LocalizedResources(mContext).getString(R.string.cancel)
        binding.cancelBtn.setOnClickListener {
            dismiss()
        }
        binding.selectBtn.text = LocalizedResources(mContext).getString(R.string.confirm)
        binding.selectBtn.setOnClickListener {
            if (!TextUtils.isEmpty(selectedColor)) {
                colorPickerChangedListener?.onColorPick(selectedColor)
            }
            dismiss()
        }
    }

    /**
     * Called at most once per Select press, and never by Cancel.
     */
    interface ColorPickerChangedListener {
        fun onColorPick(color: String)
    }
}
