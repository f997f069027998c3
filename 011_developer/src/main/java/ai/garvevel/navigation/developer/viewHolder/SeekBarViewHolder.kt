/*
 * Binds one developer-option row whose numeric preference is edited with a Material Slider and
 * stored as Int, Long or Float, chosen by which of intValue, longValue or floatValue is non-null.
 * Binding reads the stored value, resets it to the lower bound when it is out of range, configures
 * the slider and its label, then applies the controlling preference's enabled state. Dragging only
 * refreshes the label; the preference is written and the OnAttrChangedListener notified when the
 * touch ends.
 */
package ai.garvevel.navigation.developer.viewHolder

import ai.garvevel.navigation.developer.R
import ai.garvevel.navigation.developer.databinding.ItemSeekBarBinding
import ai.garvevel.navigation.developer.listener.OnAttrChangedListener
import ai.garvevel.navigation.developer.model.DeveloperOptionsModel
import ai.garvevel.navigation.developer.utils.CommonUtils
import ai.garvevel.navigation.developer.utils.LocalizedResources
import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.google.android.material.slider.Slider

class SeekBarViewHolder(private val itemBinding: ItemSeekBarBinding,
) : BaseViewHolder(itemBinding) {

    private lateinit var optionsTitle: TextView
    private lateinit var optionsAttrName: TextView
    private var onAttrChangedListener: OnAttrChangedListener? = null
    /**
     * Boxed Int, Long or Float matching the first non-null of intValue, longValue and floatValue;
     * the casts below rely on that, and it stays 0 when all three are null.
     */
    private var number: Any? = 0

    override fun onBindViewHolder(position: Int, data: DeveloperOptionsModel) {
        // Keeps RecyclerView from recycling this holder for other positions.
        setIsRecyclable(false)
        optionsAttrName = itemView.findViewById<TextView>(R.id.optionsAttrName)
        optionsTitle = itemView.findViewById<TextView>(R.id.optionsTitle)

        val systemLanguageCode = LocalizedResources(itemView.context).getSystemLanguageCode()
        // The module's own language setting wins over the system language, and "en" is used only
        // if getString returns null. Missing translation maps or entries fall back to the plain
        // title or attribute name.
        val languageCode = sharedPreferences.getString("language_code_nb_developer_module", systemLanguageCode)?:"en"
        optionsTitle.text = data.optionsTitleTranslations?.get(languageCode) ?: data.optionsTitle
        optionsTitle.visibility = if (TextUtils.isEmpty(data.optionsTitle)) View.GONE else View.VISIBLE
        optionsAttrName.text = data.translations?.get(languageCode) ?: data.attributeName

        // A stored value outside the option's range is reset to the lower bound
        if (data.intValue != null) {
            number = sharedPreferences.getInt(data.preferenceKeyName, data.intValue ?: 0)
            // Example: with from 0 and to 100, a stored 150 becomes 0 and is written back, while a
            // stored 40 is kept.
            if ((number as Int) > data.to || (number as Int) < data.from) {
                number = data.from.toInt()
                sharedPreferences.edit().putInt(data.preferenceKeyName, number as Int).apply()
            }
        } else if (data.longValue != null) {
            number = sharedPreferences.getLong(data.preferenceKeyName, data.longValue ?: 0)
            if ((number as Long) > data.to || (number as Long) < data.from) {
                number = data.from.toLong()
                sharedPreferences.edit().putLong(data.preferenceKeyName, number as Long).apply()
            }
        } else if (data.floatValue != null) {
            number = sharedPreferences.getFloat(data.preferenceKeyName, data.floatValue ?: 0f)
            if ((number as Float) > data.to || (number as Float) < data.from) {
                number = data.from.toFloat()
                sharedPreferences.edit().putFloat(data.preferenceKeyName, number as Float).apply()
            }
        }

        itemBinding.numberSeekbar.valueFrom = data.from.toFloat()
        itemBinding.numberSeekbar.valueTo = data.to.toFloat()
        itemBinding.numberSeekbar.stepSize = data.stepSize
        // The slider works in Float, so the boxed value goes through its string form, e.g. Int 5
        // becomes "5" and then 5.0f.
        itemBinding.numberSeekbar.value = number.toString().toFloat()
        itemBinding.seekBarValue.text = number.toString() + data.unit

        adjustItemEnabled(data)

        // Runs on every value change while dragging and only updates the label, formatted in the
        // preference's own type: a slider value of 3.0 shows as "3" for Int and Long and as "3.0"
        // for Float.
        itemBinding.numberSeekbar.addOnChangeListener { slider, _, _ ->
            when {
                data.floatValue != null -> {
                    itemBinding.seekBarValue.text = (slider.value).toString()+data.unit
                }
                data.intValue != null -> {
                    itemBinding.seekBarValue.text = slider.value.toInt().toString()+data.unit
                }
                data.longValue != null -> {
                    itemBinding.seekBarValue.text = slider.value.toLong().toString()+data.unit
                }
            }
        }
        itemBinding.numberSeekbar.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            @SuppressLint("RestrictedApi")
            override fun onStartTrackingTouch(slider: Slider) {

            }

            @SuppressLint("RestrictedApi")
            override fun onStopTrackingTouch(slider: Slider) {
                // Nothing is stored until the finger lifts, so one drag gives one write and one
                // listener call. Int and Long values are truncated from the slider's Float, e.g.
                // 7.9 is stored as 7.
                val value = slider.value
                if (value <= slider.valueTo) {
                    when {
                        data.intValue != null -> {
                            sharedPreferences.edit().putInt(data.preferenceKeyName, value.toInt()).apply()
                        }
                        data.longValue != null -> {
                            sharedPreferences.edit().putLong(data.preferenceKeyName, value.toLong()).apply()
                        }
                        data.floatValue != null -> {
                            sharedPreferences.edit().putFloat(data.preferenceKeyName, value).apply()
                        }
                    }
                    onAttrChangedListener?.onAttrChanged()
                }
            }
        })


    }

    /**
     * Rows with a controlledBy key are enabled only while that boolean preference is true, or
     * false when it is unset. They are indented with 30 instead of 16 horizontal padding, passed
     * through CommonUtils.dpToPx.
     */
    private fun adjustItemEnabled(data: DeveloperOptionsModel) {
        val padding: Double
        if (!TextUtils.isEmpty(data.controlledBy)) {
            val enabled = sharedPreferences.getBoolean(data.controlledBy, false)
            optionsAttrName.isEnabled = enabled
            itemBinding.numberSeekbar.isEnabled = enabled
            itemBinding.seekBarValue.isEnabled = enabled
            padding = 30.0
        } else {
            optionsAttrName.isEnabled = true
            itemBinding.numberSeekbar.isEnabled = true
            itemBinding.seekBarValue.isEnabled = true
            padding = 16.0
        }
        itemBinding.layoutSeekBar.setPadding(CommonUtils.dpToPx(itemView.context, padding), 0, CommonUtils.dpToPx(itemView.context, padding), 0)
    }

    override fun setOnAttrChangedListener(onAttrChangedListener: OnAttrChangedListener?) {
        this.onAttrChangedListener = onAttrChangedListener
    }
}
