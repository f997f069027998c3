/*
 * Shows a developer options screen. The option list is read from a JSON asset, parsed with Gson
 * into DeveloperOptionsModel items, and shown in a RecyclerView through DeveloperOptionsAdapter.
 * onCreate must call setData before initView, because initView passes optionsModel to the adapter.
 * setListeners must come after initView, because the reset action reads developerOptionsAdapter.
 * When a change is reported by the adapter, or a reset is confirmed, the whole list is redrawn.
 */
package ai.garvevel.navigation.developer

import ai.garvevel.navigation.developer.adapter.DeveloperOptionsAdapter
import ai.garvevel.navigation.developer.databinding.DeveloperOptionsActivityBinding
import ai.garvevel.navigation.developer.dialog.ConfirmToResetDialog
import ai.garvevel.navigation.developer.listener.OnAttrChangedListener
import ai.garvevel.navigation.developer.model.DeveloperOptionsModel
import ai.garvevel.navigation.developer.utils.CommonUtils
import ai.garvevel.navigation.developer.utils.LocalizedResources
import ai.garvevel.navigation.developer.utils.OptionsModelConfig

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeveloperOptionsActivity : AppCompatActivity() {
    private lateinit var binding: DeveloperOptionsActivityBinding
    /**
     * Stays null until setData fills it from the asset, and is handed to the adapter as it is.
     */
    private var optionsModel: ArrayList<DeveloperOptionsModel>? = null
    lateinit var developerOptionsAdapter: DeveloperOptionsAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DeveloperOptionsActivityBinding.inflate(LayoutInflater.from(this))
        setContentView(binding.getRoot())
        applySystemBarInsets()
        setData()
        initView()
        setListeners()
    }

    private fun applySystemBarInsets() {
        val decorView: View = window.decorView
        val insetsController = WindowCompat.getInsetsController(window, decorView)
        // Asks for dark status bar icons, meant for a light screen background.
        insetsController.isAppearanceLightStatusBars = true
        // Pads the root by the larger of the system bar and display cutout insets so content is
        // not drawn beneath them. The insets are returned unconsumed so child views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.getRoot()) { v: View, insets: WindowInsetsCompat ->
            val bars: Insets = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout()
            )
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
    }

    private fun setData() {
        val optionsJson: String =
            CommonUtils.getJsonFromAssets(this, "developer_options_attribute.json")
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds DeveloperOptionsModel items rather than untyped maps.
        val type: Type = object : TypeToken<ArrayList<DeveloperOptionsModel>>() {}.type
        optionsModel = Gson().fromJson(optionsJson, type)
    }

    private fun setListeners() {
        binding.titleLayout.backIcon.setOnClickListener { finish() }
        
        // Setup CSV logs management
        binding.csvLogsManagement.setOnClickListener {
            showCSVLogsManagement()
        }
        
        binding.titleLayout.setTitle(LocalizedResources(this).getString(R.string.developer_options))
        binding.titleLayout.resetSetting.text =
            LocalizedResources(this).getString(R.string.reset)
        binding.titleLayout.resetSetting.visibility = View.VISIBLE
        binding.titleLayout.resetSetting.setOnClickListener {
            ConfirmToResetDialog(
                this,
                LocalizedResources(this).getString(R.string.reset_dev_options),
                object : ConfirmToResetDialog.ConfirmClickedListener {
                    @SuppressLint("NotifyDataSetChanged")
                    override fun onConfirmClick() {
                        // The coroutine is tied to the activity lifecycle, so it is cancelled if
                        // the screen is destroyed before the reset finishes.
                        lifecycleScope.launch {
                            OptionsModelConfig.resetOptionsConfig(
                                this@DeveloperOptionsActivity,
                                developerOptionsAdapter.data
                            )
                            withContext(Dispatchers.Main) {
                                // Every row is rebound because a reset may change any item.
                                developerOptionsAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
            ).show()
        }
    }

    private fun initView() {
        developerOptionsAdapter = DeveloperOptionsAdapter()
        binding.recycleViewDeveloper.layoutManager = LinearLayoutManager(this)
        binding.recycleViewDeveloper.adapter = developerOptionsAdapter
        developerOptionsAdapter.setData(optionsModel)
        // Keeps up to 100 off-screen rows bound instead of recycling them, so their views are not
        // rebuilt when scrolled back.
        binding.recycleViewDeveloper.setItemViewCacheSize(100)
        binding.recycleViewDeveloper.isNestedScrollingEnabled = false
        developerOptionsAdapter.setOnAttrChangedListener(object : OnAttrChangedListener {
            // A false flag means the change needs no redraw of the list, so no rebind is done.
            override fun onAttrChanged(notifyAdapter: Boolean) {
                if (notifyAdapter) {
                    developerOptionsAdapter.notifyDataSetChanged()
                }
            }
        })
    }
    
    /**
     * 显示CSV日志管理
     */
    private fun showCSVLogsManagement() {
        // A new manager is built on each click, and the activity keeps no reference to it.
        val csvLogsManager = CSVLogsManager(this)
        csvLogsManager.showCSVLogsManagement()
    }
}
