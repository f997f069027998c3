/*
 * Seeds and resets developer option defaults in the navigation_view_prefs file, which
 * LocalizedResources also reads. initOptionConfig parses the option list from an asset JSON with
 * Gson. For each option it writes back any stored value, or else the JSON default, so existing
 * choices survive while missing keys get defaults. resetOptionsConfig takes an already parsed list
 * and writes every non-null default, overwriting user changes. Both do their preference work on
 * Dispatchers.IO.
 */
package ai.garvevel.navigation.developer.utils

import ai.garvevel.navigation.developer.model.DeveloperOptionsModel

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OptionsModelConfig {

    // 表可变参数配置见 developer_options_attribute.json
    suspend fun initOptionConfig(context: Context) {
        // Reading the asset and parsing it run on the caller's dispatcher; only the preference
        // reads and writes move to IO.
        val optionsJson = CommonUtils.getJsonFromAssets(
            context,
            "developer_options_attribute.json"
        )
        // Gson fills fields by name from a JSON array; a field absent from the JSON keeps its
        // Kotlin initializer or stays null.
        val optionsModels: List<DeveloperOptionsModel> = Gson().fromJson(
            optionsJson,
            object : TypeToken<List<DeveloperOptionsModel>>() {}.type
        )
        val sharedPreferences: SharedPreferences =
            context.getSharedPreferences(
                "navigation_view_prefs",
                Context.MODE_PRIVATE
            )
        withContext(Dispatchers.IO) {

            // Each non-null typed value is written under the same key in this order, so if a model
            // sets several, the last one written replaces the others.
            for (model: DeveloperOptionsModel in optionsModels) {
                if (model.intValue != null) {
                    // Reading with the JSON default and writing the result back keeps a saved
                    // value: a stored 5 with default 3 stays 5, while a missing key becomes 3.
                    val value = sharedPreferences.getInt(
                        model.preferenceKeyName,
                        model.intValue!!
                    )
                    // Each value uses its own editor, committed asynchronously by apply().
                    sharedPreferences.edit().putInt(model.preferenceKeyName, value).apply()
                }

                if (model.longValue != null) {
                    val value = sharedPreferences.getLong(
                        model.preferenceKeyName,
                        model.longValue!!
                    )
                    sharedPreferences.edit().putLong(model.preferenceKeyName, value).apply()
                }

                if (model.floatValue != null) {
                    val value = sharedPreferences.getFloat(
                        model.preferenceKeyName,
                        model.floatValue!!
                    )
                    sharedPreferences.edit().putFloat(model.preferenceKeyName, value).apply()
                }

                if (model.boolValue != null) {
                    val value = sharedPreferences.getBoolean(
                        model.preferenceKeyName,
                        model.boolValue!!
                    )
                    sharedPreferences.edit().putBoolean(model.preferenceKeyName, value).apply()
                }

                if (model.stringValue != null) {
                    val value = sharedPreferences.getString(
                        model.preferenceKeyName,
                        model.stringValue!!
                    )
                    sharedPreferences.edit().putString(model.preferenceKeyName, value).apply()
                }
            }
        }
    }

    // 重置默认参数
    suspend fun resetOptionsConfig(context: Context, optionsModels: ArrayList<DeveloperOptionsModel>) {
        val sharedPreferences: SharedPreferences =
            context.getSharedPreferences(
                "navigation_view_prefs",
                Context.MODE_PRIVATE
            )
        withContext(Dispatchers.IO) {

            // No saved value is read here, so each non-null default replaces what is stored: a
            // stored 5 with default 3 becomes 3. Options with every value field null are left
            // untouched.
            for (model: DeveloperOptionsModel in optionsModels) {
                if (model.intValue != null) {
                    sharedPreferences.edit()
                        .putInt(model.preferenceKeyName, model.intValue!!).apply()

                }

                if (model.longValue != null) {
                    sharedPreferences.edit().putLong(model.preferenceKeyName, model.longValue!!)
                        .apply()
                }

                if (model.floatValue != null) {
                    sharedPreferences.edit().putFloat(model.preferenceKeyName, model.floatValue!!)
                        .apply()
                }

                if (model.boolValue != null) {
                    sharedPreferences.edit().putBoolean(model.preferenceKeyName, model.boolValue!!)
                        .apply()
                }

                if (model.stringValue != null) {
                    sharedPreferences.edit().putString(model.preferenceKeyName, model.stringValue!!)
                        .apply()
                }
            }
        }
    }
}
