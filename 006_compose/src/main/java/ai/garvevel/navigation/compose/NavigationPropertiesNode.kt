/*
 * Binds a NavigationView to an applier-tree node: attaching starts navigation with the fixed
 * config, and removal or clearing stops navigation and clears markers.
 */
package ai.garvevel.navigation.compose

import ai.garvevel.navigation.ui.NavViewConfig
import ai.garvevel.navigation.ui.NavigationView
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class NavigationPropertiesNode(
    private val navigationView: NavigationView,
    private val initOptions: NavViewConfig,
    var density: Density,
    var layoutDirection: LayoutDirection,
) : NavigationViewNode() {

    private fun cleanUp() {
        navigationView.stopNavigation()
        navigationView.clearMarkers()
    }

    override fun onAttached() {
        // startNavigation is passed as the initialize callback, so it runs only when initialize
        // invokes it.
        navigationView.initialize {
            navigationView.startNavigation(initOptions)
        }
    }

    override fun onRemoved() {
        cleanUp()
    }

    override fun onClear() {
        cleanUp()
    }
}
