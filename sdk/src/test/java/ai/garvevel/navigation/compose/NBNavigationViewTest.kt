/*
 * Robolectric tests of the NBNavigationView composable. compose grants location permission, gets
 * the fixture's service, and sets the view on a ComposeView that is the resumed activity's
 * content. It then drives the simulated route for three seconds, so tests start from a running
 * navigation. The first two tests inspect the NavigationView child and its view model. The
 * inspection-mode test composes on its own activity without a route, and the last test uses two
 * NavigationViewApplier instances with no composition.
 */
package ai.garvevel.navigation.compose

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.geojson.Point
import ai.garvevel.navigation.core.navigation.NavEngineConfig
import ai.garvevel.navigation.core.navigator.NavProgress
import ai.garvevel.navigation.core.navigation.SessionFixture
import ai.garvevel.navigation.ui.NavViewConfig
import ai.garvevel.navigation.ui.NavigationView
import ai.garvevel.navigation.ui.R
import ai.garvevel.navigation.ui.listeners.RouteListener
import android.Manifest
import android.content.Context
import android.location.Location
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.lifecycle.Lifecycle
import com.google.android.material.bottomsheet.BottomSheetDialog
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

    /**
     * Both values are lazy, so tests that never touch them fetch no route and build no activity.
     * JUnit creates a fresh instance per test, so each test gets its own.
     */
    private val route by lazy { SessionFixture.fetchTwoLegRoute() }
    /**
     * setup() takes the activity to RESUMED, the state the first test expects the view to mirror.
     */
    private val controller by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup() }

    /** Composes NBNavigationView on a simulated drive of the route and lets it run for three seconds. */
    private fun compose(config: NavViewConfig.Builder): ComposeView {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val service = SessionFixture.bindableService()
        val host = ComposeView(controller.get())
        controller.get().setContentView(host)
        // The route, engine config and simulation flag are set after the caller's settings, so
        // they win over any the caller gave.
        val built = config.route(route).navConfig(NavEngineConfig.builder().build()).shouldSimulateRoute(true).build()
        host.setContent { NBNavigationView(initViewConfig = { built }) }
        SessionFixture.drive(service, Duration.ofSeconds(3))
        return host
    }

    @Test
    fun composingStartsNavigationOnTheRouteAndDisposingStopsIt() {
        val app = RuntimeEnvironment.getApplication()
        val host = compose(NavViewConfig.builder()
            .lightThemeResId(R.style.NavigationViewLight).darkThemeResId(R.style.NavigationViewDark))

        // The composition adds the NavigationView as the host's first child.
        val view = host.getChildAt(0) as NavigationView
        val viewModel = view.navigationViewModel
        assertTrue(viewModel.isRunning())
        assertEquals(route, viewModel.retrieveNavigation()!!.route)
        val prefs = app.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE)
        // The themes are stored in shared preferences; a missing key would read as the default 0.
        assertEquals(R.style.NavigationViewLight, prefs.getInt("navigation_view_light_theme", 0))
        assertEquals(R.style.NavigationViewDark, prefs.getInt("navigation_view_dark_theme", 0))
        // The host's lifecycle reaches the view.
        assertEquals(Lifecycle.State.RESUMED, view.lifecycle.currentState)
        // Pausing the host moves the view to STARTED as well.
        controller.pause()
        assertEquals(Lifecycle.State.STARTED, view.lifecycle.currentState)

        host.disposeComposition()
        // Idling the main looper runs the work the disposal posted before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(viewModel.isRunning())
        assertEquals(0, host.childCount)
    }

    /** The view model asks the host's route listener before a reroute, and a refusal stops it. */
    @Test
    fun aRerouteTheHostRefusesIsNotRequested() {
        val asked = mutableListOf<Location>()
        val host = compose(NavViewConfig.builder().routeListener(object : RouteListener {
            // MutableList.add returns true, so this records the location and answers false: every
            // reroute is refused.
            override fun allowRerouteFrom(offRouteLocation: Location) = !asked.add(offRouteLocation)
            override fun onOffRoute(offRoutePoint: Point) {}
            override fun onRerouteAlong(route: DirectionsRoute) {}
            override fun onFailedReroute(errorMessage: String) {}
            override fun onArrival(navProgress: NavProgress, legIndex: Int) {}
            override fun onUserInTunnel(inTunnel: Boolean) {}
            override fun shouldShowArriveDialog(navProgress: NavProgress, legIndex: Int) = true
            override fun customArriveDialog(navProgress: NavProgress, legIndex: Int): BottomSheetDialog? = null
        }))
        val viewModel = (host.getChildAt(0) as NavigationView).navigationViewModel
        // A fix 100 m along the route with 5 m accuracy, moved 0.002° north, roughly 220 m off the
        // line.
        val offRoute = SessionFixture.gpsFix(route, 100.0, 10f, 5f).apply { latitude += 0.002 }

        viewModel.navigationListenerI.onRerouteRequested(offRoute, "off route")

        // The listener was asked exactly once, with this very fix.
        assertEquals(listOf(offRoute), asked)
        // Written so that a null value passes as well as false.
        assertFalse(viewModel.isOffRoute.value == true)
    }

    @Test
    fun inInspectionModeOnlyThePlaceholderIsShown() {
        // The test uses its own activity rather than controller, so the lazy route is never
        // fetched.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val host = ComposeView(activity)
        var configAsked = false

        host.setContent {
            CompositionLocalProvider(LocalInspectionMode provides true) {
                // If this lambda ran, it would set the flag and then throw, failing the
                // composition.
                NBNavigationView(initViewConfig = { configAsked = true; error("no config in a preview") })
            }
        }
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, host.childCount)
        assertFalse(host.getChildAt(0) is NavigationView)
        assertFalse(configAsked)
    }

    @Test
    fun clearingOneNavigationViewLeavesTheNodesOfAnother() {
        val first = NavigationViewApplier()
        val second = NavigationViewApplier()
        val kept = object : NavigationViewNode() {}
        first.insertBottomUp(0, object : NavigationViewNode() {})
        second.insertBottomUp(0, kept)

        first.clear()

        // Clearing the first applier leaves the node inserted into the second one in place.
        assertEquals(listOf(kept), second.current.children)
    }
}
