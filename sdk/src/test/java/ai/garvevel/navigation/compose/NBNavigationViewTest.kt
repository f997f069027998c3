package ai.garvevel.navigation.compose

import ai.garvevel.navigation.core.navigation.NavEngineConfig
import ai.garvevel.navigation.core.navigation.SessionFixture
import ai.garvevel.navigation.ui.NavViewConfig
import ai.garvevel.navigation.ui.NavigationView
import ai.garvevel.navigation.ui.R
import android.Manifest
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** NBNavigationView composed in a host activity through the ComposeView host. */
@RunWith(RobolectricTestRunner::class)
class NBNavigationViewTest {

    @Test
    fun composingStartsNavigationOnTheRouteAndDisposingStopsIt() {
        val route = SessionFixture.fetchTwoLegRoute()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val service = SessionFixture.bindableService()
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        val config = NavViewConfig.builder().route(route).navConfig(NavEngineConfig.builder().build())
            .shouldSimulateRoute(true)
            .lightThemeResId(R.style.NavigationViewLight).darkThemeResId(R.style.NavigationViewDark).build()
        val host = ComposeView(activity)
        activity.setContentView(host)

        host.setContent { NBNavigationView(initViewConfig = { config }) }
        SessionFixture.drive(service, Duration.ofSeconds(3))

        val view = host.getChildAt(0) as NavigationView
        val viewModel = view.navigationViewModel
        assertTrue(viewModel.isRunning())
        assertEquals(route, viewModel.retrieveNavigation()!!.route)
        val prefs = app.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE)
        assertEquals(R.style.NavigationViewLight, prefs.getInt("navigation_view_light_theme", 0))
        assertEquals(R.style.NavigationViewDark, prefs.getInt("navigation_view_dark_theme", 0))
        // The host's lifecycle reaches the view.
        assertEquals(Lifecycle.State.RESUMED, view.lifecycle.currentState)
        controller.pause()
        assertEquals(Lifecycle.State.STARTED, view.lifecycle.currentState)

        host.disposeComposition()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(viewModel.isRunning())
        assertEquals(0, host.childCount)
    }

    @Test
    fun inInspectionModeOnlyThePlaceholderIsShown() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val host = ComposeView(activity)
        var configAsked = false

        host.setContent {
            CompositionLocalProvider(LocalInspectionMode provides true) {
                NBNavigationView(initViewConfig = { configAsked = true; error("no config in a preview") })
            }
        }
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, host.childCount)
        assertFalse(host.getChildAt(0) is NavigationView)
        assertFalse(configAsked)
    }
}
