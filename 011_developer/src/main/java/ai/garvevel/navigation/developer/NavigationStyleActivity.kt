/*
 * Hosts a navigation view that simulates driving a fixed route, next to a list of developer
 * options loaded from a bundled JSON asset. onCreate builds the option list and starts the view.
 * When the view reports ready, a mock directions response from assets is wrapped with request
 * parameters, and its first route goes to configRoute. configRoute reads saved preferences into
 * the engine config and starts navigation. Resetting the options relaunches the activity through
 * refreshActivity, when a route exists, so the new instance rereads the preferences.
 */
package ai.garvevel.navigation.developer

import ai.garvevel.kits.directions.models.DirectionsResponse
import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.kits.geojson.Point
import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.camera.CameraPosition
import ai.garvevel.maps.camera.CameraUpdateFactory
import ai.garvevel.maps.geometry.LatLng
import ai.garvevel.navigation.core.navigation.NavEngineConfig
import ai.garvevel.navigation.core.routefetcher.RequestParamsWrapper
import ai.garvevel.navigation.developer.adapter.DeveloperOptionsAdapter
import ai.garvevel.navigation.developer.databinding.NavigationViewActivityBinding
import ai.garvevel.navigation.developer.dialog.ConfirmToResetDialog
import ai.garvevel.navigation.developer.listener.OnAttrChangedListener
import ai.garvevel.navigation.developer.model.DeveloperOptionsModel
import ai.garvevel.navigation.developer.utils.CommonUtils
import ai.garvevel.navigation.developer.utils.LocalizedResources
import ai.garvevel.navigation.developer.utils.OptionsModelConfig
import ai.garvevel.navigation.ui.NavViewConfig
import ai.garvevel.navigation.ui.OnNavigationReadyCallback
import ai.garvevel.navigation.ui.listeners.NavigationListener

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NavigationStyleActivity : AppCompatActivity(),
    OnNavigationReadyCallback,
    NavigationListener {

    /**
     * Intent extra key read in onCreate. refreshActivity writes false under it, so a relaunch
     * carries false instead of the default true.
     */
    private val keyOpenDrawer = "openDrawer"

    private lateinit var binding: NavigationViewActivityBinding

    /**
     * Both builders are created fresh in each onCreate and filled in configRoute. options is built
     * into the engine config, which is then passed into navigationViewOptions before that builder
     * is built.
     */
    private lateinit var options: NavEngineConfig.Builder
    private lateinit var navigationViewOptions: NavViewConfig.Builder

    /**
     * Not private; the reset dialog hands its data list to OptionsModelConfig.resetOptionsConfig.
     */
    lateinit var optionsAdapter: DeveloperOptionsAdapter
    private var optionsModel = ArrayList<DeveloperOptionsModel>()

    /**
     * Stays null until onNavigationReady parses the mock response with a non-null requestParams.
     * configRoute and refreshActivity both return early while it is null.
     */
    private var route: DirectionsRoute? = null
    /**
     * Points take longitude first, then latitude. origin is also the camera target in
     * onNavigationReady, and both points go into requestParams.
     */
    private val origin = Point.fromLngLat(103.82121048867702, 1.3218295593602079)
    private val destination = Point.fromLngLat(105.82121048867702, 1.3518295593602079)
    private var openDrawer = false
    /**
     * Set to true by the adapter's listener whenever an option attribute changes, whatever
     * notifyAdapter says.
     */
    private var navViewAttrChanged = false

    /**
     * Stays null when Garvevel has no access key, which in turn keeps route null.
     */
    private var requestParams: RouteRequestParams? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = NavigationViewActivityBinding.inflate(LayoutInflater.from(this))
        setContentView(binding.root)
        // Defaults to true on a first launch; a relaunch from refreshActivity passes false.
        openDrawer = intent.getBooleanExtra(keyOpenDrawer, true)
        options = NavEngineConfig.builder()
        navigationViewOptions = NavViewConfig.builder()

        initRouteLineStyle()
        // Registers this activity with the view for onNavigationReady, which later needs the
        // requestParams built in this same call.
        initNavigationView(savedInstanceState)
        val localizedResources = LocalizedResources(this)
        binding.resetSetting.text = localizedResources.getString(R.string.reset)
        binding.resetSetting.setOnClickListener {
            val confirmToResetDialog: ConfirmToResetDialog =
                ConfirmToResetDialog(
                    this,
                    localizedResources.getString(R.string.reset_navi_style),
                    object : ConfirmToResetDialog.ConfirmClickedListener {
                        override fun onConfirmClick() {
                            // The reset runs inside lifecycleScope. Only after resetOptionsConfig
                            // returns are the list redrawn and the activity relaunched.
                            lifecycleScope.launch {
                                OptionsModelConfig.resetOptionsConfig(
                                    this@NavigationStyleActivity,
                                    optionsAdapter.data
                                )
                                // The adapter redraw and the relaunch both touch views and the
                                // activity, so they run on Main.
                                withContext(Dispatchers.Main) {
                                    optionsAdapter.notifyDataSetChanged()
                                    refreshActivity()
                                }
                            }
                        }
                    })
            confirmToResetDialog.show()
        }
    }


    private fun initRouteLineStyle() {
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        binding.navigationViewList.layoutManager = linearLayoutManager

        optionsAdapter = DeveloperOptionsAdapter()
        binding.navigationViewList.adapter = optionsAdapter

        optionsAdapter.setOnAttrChangedListener(object : OnAttrChangedListener {
            override fun onAttrChanged(notifyAdapter: Boolean) {
                navViewAttrChanged = true
            }
        })
        getJsonData()
    }

    private fun getJsonData() {
        val origin =
            CommonUtils.getJsonFromAssets(this@NavigationStyleActivity, "navigation_style.json")
        // The TypeToken keeps the generic List element type at runtime, so Gson builds
        // DeveloperOptionsModel objects rather than maps.
        val type = object : TypeToken<List<DeveloperOptionsModel?>?>() {}.type
        // The parsed list replaces optionsModel and is the same list instance handed to the
        // adapter.
        optionsModel = Gson().fromJson(origin, type)
        optionsAdapter.setData(optionsModel)
    }

    private fun initNavigationView(savedInstanceState: Bundle?) {
        binding.navigationView.onCreate(savedInstanceState)
        // initialize receives this activity as its OnNavigationReadyCallback.
        binding.navigationView.initialize(this)
        // Without an access key the whole builder is skipped, and requestParams stays null.
        Garvevel.getAccessKey()?.let {
            requestParams = RouteRequestParams.builder()
                .baseUrl(Garvevel.getBaseUri())
                .key(it)
                .mode("car")
                .overview("full")
                .origin(origin)
                .destination(destination)
                .alternatives(true)
                .altCount(2)
                .unit("metric")
                .language("en")
                .departureTime((System.currentTimeMillis()/1000).toInt())
                .build()
        }
    }

    /**
     * Relaunches with the same intent, now carrying openDrawer false. Transition animations are
     * suppressed around both finish and start so the swap is not visible.
     */
    fun refreshActivity() {
        if (route == null) return
        binding.navigationView.stopNavigation()
        val refreshIntent = intent
        refreshIntent.putExtra(keyOpenDrawer, false)
        overridePendingTransition(0, 0)
        refreshIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        finish()
        overridePendingTransition(0, 0)
        startActivity(refreshIntent)
    }

    /**
     * Registers this activity as the navigation listener and centers the camera on origin at zoom
     * 16. It then parses the mock route asset in a coroutine and calls configRoute, which does
     * nothing if no route was set.
     */
    override fun onNavigationReady(isRunning: Boolean) {
        navigationViewOptions.navigationListener(this)
        val cameraUpdate = CameraUpdateFactory.newCameraPosition(
            CameraPosition.Builder()
                .target(LatLng(origin.latitude(), origin.longitude()))
                .zoom(16.0)
                .build()
        )
        // If either the nav map or its inner map is null, the camera is simply not moved.
        binding.navigationView.retrieveNavGarvevelMap()?.retrieveMap()?.moveCamera(cameraUpdate)

        lifecycleScope.launch {
            val json =
                CommonUtils.getJsonFromAssets(
                    this@NavigationStyleActivity,
                    "mock_directions_route.json"
                )
            val directionsResponse = DirectionsResponse.fromJson(json)
            requestParams?.let {
                // wrapRequestParams joins the request parameters to the parsed response. get(0)
                // takes the first route, so the asset must hold at least one route or the call
                // throws.
                route =
                    RequestParamsWrapper()
                        .wrapRequestParams(directionsResponse, it).routes()
                        .get(0)
            }
            withContext(Dispatchers.Main) { configRoute() }
        }
    }

    /**
     * Order matters here. extractConfiguration must fill options before options.build(), and the
     * route and engine config must be set on navigationViewOptions before its build().
     */
    fun configRoute() {
        if (this.route == null) return
        navigationViewOptions.route(route)
        extractConfiguration()
        navigationViewOptions.navConfig(options.build())
        // Any exception from starting navigation or adding the listener is caught and dropped,
        // leaving the activity open without navigation.
        try {
            binding.navigationView.startNavigation(navigationViewOptions.build())
            binding.navigationView.retrieveGarvevelNav()
                ?.addProgressChangeListener { location, routeProgress ->
                    binding.navigationView.stopNavigation()
                    binding.navigationView.updateCameraRouteOverview()
                }
        } catch (e: Exception) {

        }
    }

    /**
     * Copies saved values from the navigation_view_prefs file into both builders. Each read
     * supplies a default used when the key is absent; a missing navigation_max_intermediate_state,
     * for example, gives 3.
     */
    private fun extractConfiguration() {
        val sharedPref =
            getSharedPreferences("navigation_view_prefs", MODE_PRIVATE)
        // Simulation and the speedometer are always on, whatever the preferences say.
        navigationViewOptions.shouldSimulateRoute(true)
        navigationViewOptions.showSpeedometer(true)

        navigationViewOptions.locationLayerRenderMode(
            sharedPref.getInt(
                "navigation_location_layer_render_mode",
                8
            )
        )

        //general
        options.enableOffRouteDetection(
            sharedPref.getBoolean(
                "navigation_view_off_route_enabled",
                false
            )
        )
        options.snapToRoute(sharedPref.getBoolean("navigation_view_snap_enabled", false))

        //upcomingManeuver
        options.maxTurnCompletionOffset(
            sharedPref.getFloat(
                "navigation_max_turn_completion_offset",
                30.0f
            )
        )
        options.maxIntermediateState(
            sharedPref.getInt(
                "navigation_max_intermediate_state",
                3
            )
        )
        options.maneuverZoneRadius(
            sharedPref.getFloat(
                "navigation_maneuver_zone_radius",
                40.0f
            )
        )

        //Internals
        options.enableFasterRouteDetection(
            sharedPref.getBoolean(
                "navigation_faster_route_detection",
                false
            )
        )
        options.manuallyEndNavigationUponCompletion(
            sharedPref.getBoolean(
                "navigation_manually_end_navigation_upon_completion",
                false
            )
        )
        options.isDebugLoggingEnabled(
            sharedPref.getBoolean(
                "navigation_is_debug_logging_enabled",
                false
            )
        )
        options.maximumDistanceOffRoute(
            sharedPref.getFloat(
                "navigation_maximum_distance_off_route",
                40.0f
            )
        )
        options.maxManipulatedCourseAngle(
            sharedPref.getFloat(
                "navigation_max_manipulated_course_angle",
                25.0f
            )
        )
        options.userLocationSnapDistance(
            sharedPref.getFloat(
                "navigation_user_location_snap_distance",
                10.0f
            )
        )
        // Stored as a float, but the builder takes whole seconds, so toInt truncates: 3.9 becomes
        // 3.
        options.secondsBeforeReroute(
            sharedPref.getFloat(
                "navigation_seconds_before_reroute",
                3.0f
            ).toInt()
        )
        options.metersRemainingTillArrival(
            sharedPref.getFloat(
                "navigation_meters_remaining_till_arrival",
                30.0f
            )
        )
        options.minimumDistanceBeforeRerouting(
            sharedPref.getFloat(
                "navigation_minimum_distance_before_rerouting",
                20.0f
            )
        )
        // The getter must match the stored type. SharedPreferences throws ClassCastException when,
        // say, a value saved as Int is read with getLong.
        options.minimumDurationBeforeRerouting(
            sharedPref.getLong(
                "navigation_minimum_duration_before_rerouting",
                3000L
            )
        )

        // Same truncation as above: a stored 37.5 becomes an increment of 37.
        options.roundingIncrement(
            sharedPref.getFloat(
                "navigation_rounding_increment",
                50.0f
            ).toInt()
        )
        options.timeFormatType(
            sharedPref.getInt(
                "navigation_time_format_type",
                -1
            )
        )
        options.locationAcceptableAccuracyInMetersThreshold(
            sharedPref.getFloat(
                "navigation_location_acceptable_accuracy_in_meters_threshold",
                100.0f
            )
                .toInt()
        )
    }

    /**
     * Each lifecycle callback forwards to the navigation view after the super call.
     */
    public override fun onStart() {
        super.onStart()
        binding.navigationView.onStart()
    }

    public override fun onResume() {
        super.onResume()
        binding.navigationView.onResume()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        binding.navigationView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Unlike the other callbacks, the view writes its state into outState before super runs.
        binding.navigationView.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        binding.navigationView.onRestoreInstanceState(savedInstanceState)
    }

    public override fun onPause() {
        super.onPause()
        binding.navigationView.onPause()
    }

    public override fun onStop() {
        super.onStop()
        binding.navigationView.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        binding.navigationView.onDestroy()
    }

    /**
     * Cancelling navigation closes the activity.
     */
    override fun onCancelNavigation() {
        finish()
    }

    override fun onNavigationRunning() {

    }

    override fun onNavigationFinished() {

    }

    companion object {
        private const val TAG = "NavigationViewActivity"
    }
}
