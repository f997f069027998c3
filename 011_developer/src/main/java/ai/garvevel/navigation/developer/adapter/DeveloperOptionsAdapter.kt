/*
 * Feeds a RecyclerView with developer option rows and picks each row's layout and holder from the
 * model's type field. setData replaces the whole list and redraws every row. getItemViewType
 * passes each model's type to onCreateViewHolder, which inflates the matching binding.
 * onBindViewHolder hands the model and the stored listener to BaseViewHolder instances. The
 * listener only reaches holders when they are bound, so rows that are already on screen keep their
 * old listener until they are bound again.
 */
package ai.garvevel.navigation.developer.adapter

import ai.garvevel.navigation.developer.databinding.ItemColorSelectorBinding
import ai.garvevel.navigation.developer.databinding.ItemSeekBarBinding
import ai.garvevel.navigation.developer.databinding.ItemSwitchButtonBinding
import ai.garvevel.navigation.developer.listener.OnAttrChangedListener
import ai.garvevel.navigation.developer.model.DeveloperOptionsModel
import ai.garvevel.navigation.developer.viewHolder.BaseViewHolder
import ai.garvevel.navigation.developer.viewHolder.ColorSelectorViewHolder
import ai.garvevel.navigation.developer.viewHolder.SeekBarViewHolder
import ai.garvevel.navigation.developer.viewHolder.SwitchButtonViewHolder
import ai.garvevel.navigation.developer.viewHolder.UseTomtomSwitchButtonViewHolder
import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

@SuppressLint("NotifyDataSetChanged")
class DeveloperOptionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Backing list for the count, type and bind calls; setData copies items into it, so later
     * changes to the caller's list don't reach the adapter.
     */
    val data = ArrayList<DeveloperOptionsModel>()
    private var onAttrChangedListener: OnAttrChangedListener? = null

    fun setData(value: ArrayList<DeveloperOptionsModel>?) {
        // A null argument is ignored and keeps the current rows, while an empty list clears them
        // all.
        if (value != null) {
            data.clear()
            data.addAll(value)
            notifyDataSetChanged()
        }
    }

    override fun getItemViewType(position: Int): Int {
        return data[position].type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 1 gives a seek bar row and 2 a color selector; 3 and 4 share the switch layout but
        // use different holder classes. Any other value, such as 0 or 7, falls back to the plain
        // switch holder.
        return when (viewType) {
            2 -> ColorSelectorViewHolder(
                ItemColorSelectorBinding.inflate(LayoutInflater.from(parent.context),parent,false)
            )

            1 -> SeekBarViewHolder(  ItemSeekBarBinding.inflate(
                LayoutInflater.from(parent.context),parent,false
            ))

            4 -> UseTomtomSwitchButtonViewHolder(
                ItemSwitchButtonBinding.inflate(LayoutInflater.from(parent.context),parent,false))
            3 -> SwitchButtonViewHolder(
                ItemSwitchButtonBinding.inflate(
                    LayoutInflater.from(parent.context),parent,false
                ))
            else -> SwitchButtonViewHolder(
                ItemSwitchButtonBinding.inflate(
                    LayoutInflater.from(parent.context),parent,false
                ))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = data[position]
        // Holders that don't extend BaseViewHolder get neither the model nor the listener.
        if (holder is BaseViewHolder) {
            holder.onBindViewHolder(position, model)
            // The listener is set again on every bind because recycled holders move to new
            // positions; when it is null, a recycled holder keeps its previous one.
            if (onAttrChangedListener != null) holder.setOnAttrChangedListener(onAttrChangedListener!!)
        }
    }

    fun setOnAttrChangedListener(onAttrChangedListener: OnAttrChangedListener?) {
        this.onAttrChangedListener = onAttrChangedListener
    }

    override fun getItemCount(): Int {
        return data.size
    }

}
