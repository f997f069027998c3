/*
 * Looks up strings in a language chosen in shared preferences without changing the app's own
 * locale. The constructor copies the context's configuration and sets the stored language code on
 * the copy, falling back to the system language. It keeps the resources of a configuration context
 * built from that copy. Both getString overloads read from those resources.
 */
package ai.garvevel.navigation.developer.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build

import androidx.annotation.StringRes

import java.util.Locale

/**
 * 本地化多语言，此方式不影响当前应用语言环境
 */
class LocalizedResources(context: Context) {

    private val resources: Resources

    private val context: Context = context

    init {
        val configuration = Configuration(context.resources.configuration)
        val sp = context.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE)
        val systemLanguageCode = getSystemLanguageCode()
        // A stored code wins; with no stored entry the current system language is used instead.
        val code = sp.getString("language_code_nb_developer_module", systemLanguageCode) ?: "en"
        configuration.setLocale(Locale(code))
        val localizedContext = context.createConfigurationContext(configuration)
        resources = localizedContext.resources
    }

    fun getString(@StringRes resourceId: Int): String {
        return resources.getString(resourceId)
    }

    fun getString(@StringRes resourceId: Int, vararg formatArgs: Any?): String {
        return resources.getString(resourceId, *formatArgs)
    }

    /**
     * Reads the first locale on API 24 and later, and the single legacy locale before that.
     */
    fun getSystemLanguageCode(): String {
        val language = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0].language
        } else {
            context.resources.configuration.locale.language
        }
        return language
    }
}
