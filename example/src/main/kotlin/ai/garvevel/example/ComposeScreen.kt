package ai.garvevel.example

import ai.garvevel.navigation.compose.NBNavigationView
import ai.garvevel.navigation.ui.NavViewConfig
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView

/** The app's compose screen: the SDK's NBNavigationView as the activity's content. */
fun showNavigation(activity: ComponentActivity, config: NavViewConfig) {
    val host = ComposeView(activity)
    activity.setContentView(host)
    host.setContent { NBNavigationView(initViewConfig = { config }) }
}
