/*
 * Binds one developer-option row whose boolean preference is edited with a switch. Binding shows
 * the localized title and label and sets the switch from the stored value, or from boolValue
 * (false if null) when nothing is stored. It then registers a listener that stores each toggle and
 * notifies the OnAttrChangedListener, and only afterwards applies the controlling preference.
 * Because of that order, forcing a checked switch off also goes through the listener.
 */
package ai.garvevel.navigation.developer.viewHolder

import ai.garvevel.navigation.developer.R
import ai.garvevel.navigation.developer.databinding.ItemSwitchButtonBinding
import ai.garvevel.navigation.developer.listener.OnAttrChangedListener
import ai.garvevel.navigation.developer.model.DeveloperOptionsModel
import ai.garvevel.navigation.developer.utils.CommonUtils
import ai.garvevel.navigation.developer.utils.LocalizedResources
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast

class SwitchButtonViewHolder(private val itemBinding: ItemSwitchButtonBinding) : BaseViewHolder(itemBinding) {

    private lateinit var optionsTitle: TextView
    private lateinit var optionsAttrName: TextView
    private var onAttrChangedListener: OnAttrChangedListener? = null

    override fun onBindViewHolder(position: Int, data: DeveloperOptionsModel) {
        setIsRecyclable(false)
        optionsAttrName = itemView.findViewById<TextView>(R.id.optionsAttrName)
        optionsTitle = itemView.findViewById<TextView>(R.id.optionsTitle)

        val systemLanguageCode = LocalizedResources(itemView.context).getSystemLanguageCode()
        val languageCode = sharedPreferences.getString("language_code_nb_developer_module", systemLanguageCode)?:"en"
        optionsTitle.text = data.optionsTitleTranslations?.get(languageCode) ?: data.optionsTitle
        optionsTitle.visibility = if (TextUtils.isEmpty(data.optionsTitle)) View.GONE else View.VISIBLE
        optionsAttrName.text = data.translations?.get(languageCode) ?: data.attributeName

        itemBinding.switchButton.isChecked = sharedPreferences.getBoolean(data.preferenceKeyName, data.boolValue?:false)

        // Fires only when the checked state actually changes, including the programmatic uncheck
        // in adjustItemEnabled. For the one map-style key a long toast is shown for either state
        // before the value is stored.
        itemBinding.switchButton.setOnCheckedChangeListener { _, isChecked ->
            if (data.preferenceKeyName == "navigation_use_tomtom_map_style") {
                if (isChecked) Toast.makeText(itemView.context, "Pleasse check whether the API key has the tomtom map access", Toast.LENGTH_LONG).show()
                else Toast.makeText(itemView.context, "Pleasse check whether the API key has the MapTile map access", Toast.LENGTH_LONG).show()
            }
            sharedPreferences.edit().putBoolean(data.preferenceKeyName, isChecked).apply()
            onAttrChangedListener?.onAttrChanged(true)
        }
        adjustItemEnabled(data)
    }

    /**
     * When controlledBy names a preference that is false or unset, the switch is disabled,
     * unchecked and its preference written as false. A true controller leaves the switch's enabled
     * state untouched. Controlled rows get 30 instead of 16 horizontal padding.
     */
    private fun adjustItemEnabled(data: DeveloperOptionsModel) {
        var padding = 16.0
        if (!TextUtils.isEmpty(data.controlledBy)) {
            val enabled = sharedPreferences.getBoolean(data.controlledBy, false)
            optionsAttrName.isEnabled = enabled
            // A switch whose controlling option is off is disabled and stored as off
            if (!enabled) {
                itemBinding.switchButton.isEnabled = false
                itemBinding.switchButton.isChecked = false
                sharedPreferences.edit().putBoolean(data.preferenceKeyName, false).apply()
            }
            padding = 30.0
        } else {
            optionsAttrName.isEnabled = true
            itemBinding.switchButton.isEnabled = true
        }
        itemBinding.layoutSwitchBtn.setPadding(CommonUtils.dpToPx(itemView.context, padding), 0, CommonUtils.dpToPx(itemView.context, padding), 0)
    }

    override fun setOnAttrChangedListener(onAttrChangedListener: OnAttrChangedListener?) {
        this.onAttrChangedListener = onAttrChangedListener
    }
}
