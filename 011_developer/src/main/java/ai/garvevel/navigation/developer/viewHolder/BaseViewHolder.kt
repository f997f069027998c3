/*
 * The base for developer-option rows. Subclasses bind a DeveloperOptionsModel and take a change
 * listener. All of them read one private preferences file through the item view's context.
 */
package ai.garvevel.navigation.developer.viewHolder

import ai.garvevel.navigation.developer.listener.OnAttrChangedListener
import ai.garvevel.navigation.developer.model.DeveloperOptionsModel
import android.content.Context
import android.content.SharedPreferences
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

abstract class BaseViewHolder(
    itemBinding: ViewBinding
) : RecyclerView.ViewHolder(itemBinding.root) {
    abstract fun onBindViewHolder(position: Int, data: DeveloperOptionsModel)

    abstract fun setOnAttrChangedListener(onAttrChangedListener: OnAttrChangedListener?)

    val sharedPreferences: SharedPreferences
        /**
         * The JvmName keeps this getter's JVM name from clashing with the explicit
         * getSharedPreferences function. Each access fetches the preferences again.
         */
        @JvmName("sharedPreferences") get() = getSharedPreferences()

    fun getSharedPreferences():SharedPreferences {
        return itemView.context.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE)
    }
}
