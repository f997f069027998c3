/*
 * Binds one developer-options row showing a labelled switch whose checked state is kept in shared
 * preferences under the row's preference key. Binding finds the two text views and picks the title
 * and label in the stored or system language. It then sets the switch from preferences before
 * attaching the listener that writes changes back and notifies the attribute-changed listener.
 * Last, adjustItemEnabled may override that state for rows that depend on another option.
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

class UseTomtomSwitchButtonViewHolder(private val itemBinding: ItemSwitchButtonBinding) : BaseViewHolder(itemBinding) {

    private var onAttrChangedListener: OnAttrChangedListener? = null
    private lateinit var optionsAttrName: TextView         //Attribute Name
    private lateinit var optionsTitle: TextView          //Switch button title

    override fun onBindViewHolder(position: Int, data: DeveloperOptionsModel) {
        setIsRecyclable(false)

        optionsAttrName = itemView.findViewById(R.id.optionsAttrName)
        optionsTitle = itemView.findViewById(R.id.optionsTitle)

        val systemLanguage = LocalizedResources(itemView.context).getSystemLanguageCode()
        // When nothing is stored, the system language is used; "en" applies only when getString
        // returns null.
        val languageCode = getSharedPreferences().getString(
            "language_code_nb_developer_module", systemLanguage
        ) ?: "en"

        // A null map, or one without the language code, falls back to the untranslated title; for
        // example, "de" with only an "en" entry shows optionsTitle.
        optionsTitle.text = data.optionsTitleTranslations?.get(languageCode) ?: data.optionsTitle
        // Visibility checks the untranslated title, so an empty optionsTitle hides the view even
        // when a translation exists.
        optionsTitle.visibility = if (TextUtils.isEmpty(data.optionsTitle)) View.GONE else View.VISIBLE
        optionsAttrName.text = data.translations?.get(languageCode) ?: data.attributeName

        // The old listener is removed first so that setting isChecked from preferences neither
        // writes back nor notifies the listener.
        itemBinding.switchButton.setOnCheckedChangeListener(null)
        itemBinding.switchButton.isChecked = getSharedPreferences().getBoolean(data.preferenceKeyName, false)

        //Store the new switch state and notify the listener of the change.
        itemBinding.switchButton.setOnCheckedChangeListener { _, isChecked ->
            getSharedPreferences().edit().putBoolean(data.preferenceKeyName, isChecked).apply()
            onAttrChangedListener?.onAttrChanged(true)
        }

        // Enable or disable this item depending on the option that controls it
        adjustItemEnabled(data)
    }

    //When the controlling option is off, disable and uncheck this item; controlled items are also indented further.
    private fun adjustItemEnabled(data: DeveloperOptionsModel) {
        var horizontalPadding = 16.0
        if (!TextUtils.isEmpty(data.controlledBy) ) {
            // needGrey is true when the controlling option is on, which keeps this row's label
            // enabled.
            val needGrey = getSharedPreferences().getBoolean(data.controlledBy, false)
            optionsAttrName.isEnabled =  needGrey
            if (needGrey.not()) {
                // Disable the switch button
                itemBinding.switchButton.isEnabled = false
                // The listener is already attached, so unchecking a checked switch here also runs
                // it, storing false and calling onAttrChanged(true).
                itemBinding.switchButton.isChecked = false
                getSharedPreferences().edit().putBoolean(data.preferenceKeyName, false).apply()
            }
            // Controlled rows are indented with 30 dp of side padding instead of 16 dp, converted
            // to pixels below.
            horizontalPadding = 30.0
        } else  {
            optionsAttrName.isEnabled = true
            itemBinding.switchButton.isEnabled = true
        }
        
        itemBinding.layoutSwitchBtn.setPadding(
            CommonUtils.dpToPx(itemView.context, horizontalPadding), 0, CommonUtils.dpToPx(itemView.context, horizontalPadding), 0
        )
    }

    override fun setOnAttrChangedListener(onAttrChangedListener: OnAttrChangedListener?) {
        this.onAttrChangedListener = onAttrChangedListener
    }
}
