/*
 * Shows a centered, untitled confirmation dialog with a message and localized cancel and confirm
 * buttons, and calls the caller's listener only on confirm. The constructor does all the work: it
 * sets up the window, inflates and attaches the layout, then sizes the window and wires the
 * buttons.
 */
package ai.garvevel.navigation.developer.dialog

import ai.garvevel.navigation.developer.R
import ai.garvevel.navigation.developer.databinding.ConfirmResetDialogLayoutBinding
import ai.garvevel.navigation.developer.utils.CommonUtils
import ai.garvevel.navigation.developer.utils.LocalizedResources
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window

class ConfirmToResetDialog(private var mContext: Activity, private var content: String,  private var onConfirmClicked:ConfirmClickedListener? ) :
    Dialog(mContext) {
    /**
     * This runs before the later declarations; that is fine because lateinit binding has no
     * initializer to overwrite it.
     */
    init {
        init()
    }


    private lateinit var binding:ConfirmResetDialogLayoutBinding
    private fun init() {
        // Must come before setContentView, or Android rejects the feature request.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        binding = ConfirmResetDialogLayoutBinding.inflate(LayoutInflater.from(mContext))
        setContentView(binding.root)
        window?.decorView?.setPadding(0, 0, 0, 0)
        // If there is no window, sizing is skipped; a screen width of 1080 gives 864.
        val lp = window?.attributes
        // Dialog takes 80% of the screen width
        lp?.width = (CommonUtils.getScreenW(mContext) * 0.8).toInt()
        lp?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        lp?.gravity = Gravity.CENTER
        window?.attributes = lp
        window?.setBackgroundDrawableResource(R.color.transparent)
        initView()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun initView() {
        binding.alterMsg.text = content

        binding.cancelBtn.text = LocalizedResources(mContext).getString(R.string.cancel)
        binding.cancelBtn.setOnClickListener {
            dismiss()
        }
        binding.confirmBtn.text = LocalizedResources(mContext).getString(R.string.confirm)
        binding.confirmBtn.setOnClickListener {
            // The listener runs before dismissal; with a null listener, confirm only closes the
            // dialog, just like cancel.
            onConfirmClicked?.onConfirmClick()
            dismiss()
        }
    }

    interface ConfirmClickedListener {
        fun onConfirmClick()
    }

}
