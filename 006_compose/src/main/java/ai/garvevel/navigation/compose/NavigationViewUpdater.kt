/*
 * Emits a NavigationPropertiesNode into a NavigationViewApplier tree, built from the given view
 * and config and kept in step with the current density and layout direction. The update block also
 * writes the config's theme settings into a private shared-preferences file.
 */
package ai.garvevel.navigation.compose

import ai.garvevel.navigation.ui.NavViewConfig
import ai.garvevel.navigation.ui.NavigationView
import android.content.Context
import androidx.compose.runtime.ComposeNode
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection

@Composable
internal fun NavigationViewComposeUpdater(
    context: Context,
    navigationView: NavigationView,
    initOptions: NavViewConfig
) {
    // The locals are read in the composable body because the factory and update lambdas are not
    // composable and cannot read them.
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    ComposeNode<NavigationPropertiesNode, NavigationViewApplier>(
        factory = {
            NavigationPropertiesNode(navigationView, initOptions, density, layoutDirection)
        },
        update = {
            // keep the node's density and layout direction current
            update(density) {
                this.density = it
            }
            update(layoutDirection) {
                this.layoutDirection = it
            }

            // the options cannot be changed once the node exists
            update(initOptions) {
                throw IllegalStateException("Mutating NavigationOptions during composition is not allowed.")
            }
            set(initOptions) {
                // Each setting is written only when the config returns non-null, so missing ones
                // keep any value stored earlier; apply() commits the edit asynchronously.
                val editor = context.getSharedPreferences(
                    "navigation_view_prefs",
                    Context.MODE_PRIVATE
                ).edit()
                initOptions.darkThemeResId()?.let { editor.putInt("navigation_view_dark_theme", it) }
                initOptions.lightThemeResId()?.let { editor.putInt("navigation_view_light_theme", it) }
                initOptions.themeMode()?.let { editor.putString("navigation_view_theme", it) }
                editor.apply()
            }
        }
    )

}
