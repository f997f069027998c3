/*
 * A compound title bar that inflates its own child views into itself and reads title and subtitle
 * strings from XML attributes. It then copies those strings into the inflated text views. The init
 * block must inflate before initView runs, because the lateinit views are found among the inflated
 * children. The back icon and reset text are public so callers can reach them.
 */
package ai.garvevel.navigation.developer.view

import ai.garvevel.navigation.developer.R
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class BaseTitleLayout @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attributeSet, defStyle) {

    private var title: String

    private var subTitle: String

    private lateinit var textTitle: TextView
    lateinit var backIcon: ImageView
    private lateinit var textSubTitle: TextView
    lateinit var resetSetting: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.page_title_layout, this, true)

        val typedArray =
            context.obtainStyledAttributes(attributeSet, R.styleable.BaseTitleLayout)
        title = typedArray.getString(R.styleable.BaseTitleLayout_title) ?: ""
        subTitle = typedArray.getString(R.styleable.BaseTitleLayout_subTitle) ?: ""
        // Recycle only after both strings are read, because the TypedArray can't be used once
        // recycled.
        typedArray.recycle()
        initView()
    }

    private fun initView() {
        textTitle = findViewById(R.id.textTitle)
        backIcon = findViewById(R.id.backIcon)
        textSubTitle = findViewById(R.id.textSubTitle)
        resetSetting = findViewById(R.id.resetSetting)

        textTitle.text = title
        textSubTitle.text = subTitle
        // A missing attribute becomes "" above, so an absent or empty subtitle hides the view with
        // GONE.
        textSubTitle.visibility = if (TextUtils.isEmpty(subTitle)) GONE else VISIBLE
    }

    /**
     * Only the text view changes; the stored title field keeps the XML value.
     */
    fun setTitle(title:String){
        textTitle.text = title
    }
}
