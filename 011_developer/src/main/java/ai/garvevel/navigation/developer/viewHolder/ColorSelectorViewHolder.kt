/*
 * A row that shows and edits a color stored as a string preference. On bind it localizes the title
 * and attribute label with the saved language code, then shows the stored color, or the model
 * default. Tapping the row opens a ColorPickerDialog seeded with the stored value. A picked color
 * is saved, redrawn, and reported to the listener. The listener is read when the pick happens, so
 * it has to be set by then.
 */
package ai.garvevel.navigation.developer.viewHolder

import ai.garvevel.navigation.developer.R
import ai.garvevel.navigation.developer.databinding.ItemColorSelectorBinding
import ai.garvevel.navigation.developer.dialog.ColorPickerDialog
import ai.garvevel.navigation.developer.listener.OnAttrChangedListener
import ai.garvevel.navigation.developer.model.DeveloperOptionsModel
import ai.garvevel.navigation.developer.utils.LocalizedResources
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.TextView

class ColorSelectorViewHolder(private val itemBinding: ItemColorSelectorBinding) :
    BaseViewHolder(itemBinding) {
    private var onAttrChangedListener: OnAttrChangedListener? = null
    private lateinit var optionsTitle: TextView
    private lateinit var optionsAttrName: TextView

    override fun onBindViewHolder(position: Int, data: DeveloperOptionsModel) {
        // This holder is never reused for another position.
        setIsRecyclable(false)
        optionsAttrName = itemView.findViewById(R.id.optionsAttrName)
        optionsTitle = itemView.findViewById(R.id.optionsTitle)

        val locale = LocalizedResources(
            itemView.context,
        )
        // The system language is the default, and "en" is used only if getString still returns
        // null.
        val language = getSharedPreferences().getString(
            "language_code_nb_developer_module",
            locale.getSystemLanguageCode()
        ) ?: "en"

        // If a map has no entry for the language code, the untranslated title is used.
        data.optionsTitleTranslations?.let {
            optionsTitle.text = it[language] ?: data.optionsTitle
        } ?: kotlin.run {
            optionsTitle.text = data.optionsTitle
        }
        // Visibility checks the untranslated title, so an empty base title hides the row even when
        // a translation exists.
        optionsTitle.visibility =
            if (TextUtils.isEmpty(data.optionsTitle)) View.GONE else View.VISIBLE
        data.translations?.let {
            optionsAttrName.text = it[language] ?: data.attributeName
        } ?: kotlin.run {
            optionsAttrName.text = data.attributeName
        }

        val color = getSharedPreferences().getString(
            data.preferenceKeyName,
            data.stringValue
        ) ?: ""

        updateColorView(color)

        itemView.setOnClickListener {
            // The value is read again on click, so the dialog starts from the latest saved color
            // rather than the one seen at bind time.
            val initValue = getSharedPreferences().getString(
                data.preferenceKeyName,
                data.stringValue
            ) ?: ""
            val colorPickerDialog = ColorPickerDialog(
                itemView.context,
                initValue,
                object : ColorPickerDialog.ColorPickerChangedListener {
                    override fun onColorPick(color: String) {
                        getSharedPreferences().edit()
                            .putString(data.preferenceKeyName, color).apply()
                        updateColorView(color)
                        onAttrChangedListener?.onAttrChanged()
                    }
                }
            )
            colorPickerDialog.show()
        }
    }

    fun updateColorView(color: String) {
        itemBinding.colorValue.text = color
        // parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException on other strings, including "".
        itemBinding.alphaTileView.setBackgroundColor(Color.parseColor(color))
    }

    override fun setOnAttrChangedListener(onAttrChangedListener: OnAttrChangedListener?) {
        this.onAttrChangedListener = onAttrChangedListener
    }
}
