package ai.garvevel.navigation.developer.utils

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import kotlin.math.roundToInt

object CommonUtils {

    /**
     * The whole asset as UTF-8 text.
     */
    fun getJsonFromAssets(context: Context, fileName: String): String {
        return context.assets.open(fileName).bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    /**
     * Density-independent pixels to pixels, rounded.
     */
    fun dpToPx(context: Context, dp: Double): Int {
        return (dp * context.resources.displayMetrics.density).roundToInt()
    }

    /**
     * Width of the activity's display in pixels.
     */
    fun getScreenW(activity: Activity): Int {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }
}
