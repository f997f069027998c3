/*
 * Shows a developer screen where route-line style options, loaded from an asset JSON file into a
 * list, sit in an expandable bottom sheet above a navigation view that draws a simulated route.
 * Startup builds the options list and the navigation view. Once the view reports ready, a mock
 * directions response is read from assets, merged with the request parameters built at startup,
 * and simulated navigation starts with engine settings read from shared preferences. Any option
 * change or confirmed reset restarts the activity so the route is redrawn with the new style, and
 * the first progress update stops navigation and fits the camera to the route.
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
import ai.garvevel.navigation.core.navigator.NavProgress
import ai.garvevel.navigation.core.routefetcher.RequestParamsWrapper
import ai.garvevel.navigation.developer.adapter.DeveloperOptionsAdapter
import ai.garvevel.navigation.developer.databinding.RouteLineStyleActivityBinding
import ai.garvevel.navigation.developer.dialog.ConfirmToResetDialog
import ai.garvevel.navigation.developer.listener.OnAttrChangedListener
import ai.garvevel.navigation.developer.model.DeveloperOptionsModel
import ai.garvevel.navigation.developer.utils.CameraAnimateBoundUtils
import ai.garvevel.navigation.developer.utils.CommonUtils
import ai.garvevel.navigation.developer.utils.LocalizedResources
import ai.garvevel.navigation.developer.utils.OptionsModelConfig
import ai.garvevel.navigation.ui.NavViewConfig
import ai.garvevel.navigation.ui.OnNavigationReadyCallback

import android.annotation.SuppressLint
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registered with the navigation view through initialize(this), which later calls
 * onNavigationReady and starts the route loading.
 */
class RouteLineStyleActivity : AppCompatActivity(), OnNavigationReadyCallback {

    companion object {
        private const val TAG = "RouteLineStyleActivity"
    }

    private lateinit var binding: RouteLineStyleActivityBinding
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    private lateinit var viewBuilder: NavViewConfig.Builder
    private lateinit var builder: NavEngineConfig.Builder
    lateinit var optionsAdapter: DeveloperOptionsAdapter
    /**
     * Filled by getJsonData from the asset file and handed to the adapter, which owns the list
     * shown in the sheet.
     */
    private var optionsModel = arrayListOf<DeveloperOptionsModel>()
    /**
     * Stays null until onNavigationReady parses the mock response, and only if requestParams
     * exists; refreshNaviView and configRoute do nothing while it is null.
     */
    private var route: DirectionsRoute? = null
    /**
     * Fixed endpoints for the request parameters; fromLngLat takes longitude first, and origin is
     * also the first camera target.
     */
    private val origin = Point.fromLngLat(103.82121048867702, 1.3218295593602079)
    private val destination = Point.fromLngLat(105.82121048867702, 1.3518295593602079)
    /**
     * Null when no access key is available, in which case no route is ever set.
     */
    private var requestParams: RouteRequestParams? = null

    /**
     * The builders are created before any route is configured because configRoute and
     * extractConfiguration write into them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = RouteLineStyleActivityBinding.inflate(LayoutInflater.from(this))
        setContentView(binding.root)
        builder = NavEngineConfig.builder()
        viewBuilder = NavViewConfig.builder()
        binding.routeLineTitle.text = LocalizedResources(this).getString(R.string.routeLine)
        initBottomSheet()
        initRouteLineStyle()
        initNavigationView(savedInstanceState)
        setListeners()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun setListeners() {
        val localizedResources = LocalizedResources(this)
        binding.resetSetting.text = localizedResources.getString(R.string.reset)
        //reset setting
        binding.resetSetting.setOnClickListener {
            // The reset only runs after the user confirms in the dialog.
            ConfirmToResetDialog(
                this,
                localizedResources.getString(R.string.reset_route_line_style),
                object : ConfirmToResetDialog.ConfirmClickedListener {
                    override fun onConfirmClick() {
                        lifecycleScope.launch {
                            // Resets the adapter's own data list, so the same objects the list
                            // shows now hold the reset values.
                            OptionsModelConfig.resetOptionsConfig(
                                this@RouteLineStyleActivity,
                                optionsAdapter.data
                            )
                            withContext(Dispatchers.Main) {
                                // Redraws the list with the reset values, then restarts the screen
                                // so the route line picks them up.
                                optionsAdapter.notifyDataSetChanged()
                                refreshNaviView()
                            }
                        }
                    }
                }).show()
        }
    }

    private fun initRouteLineStyle() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL
        binding.routeLineStyle.layoutManager = layoutManager
        optionsAdapter = DeveloperOptionsAdapter()
        binding.routeLineStyle.adapter = optionsAdapter
        // Every attribute change restarts the activity, whatever the notifyAdapter flag says.
        optionsAdapter.setOnAttrChangedListener(object : OnAttrChangedListener { override fun onAttrChanged(notifyAdapter: Boolean) = refreshNaviView() })
        getJsonData()
    }

    //refresh NavigationView by restarting the activity
    internal fun refreshNaviView() {
        // Without a route, navigation never started and there is nothing new to draw.
        if (route == null) return
        binding.navigationView.stopNavigation()
        // Reuses the launching intent so the new instance gets the same extras; the zero
        // transitions around finish and startActivity, plus the no-animation flag, make the
        // restart look like an in-place redraw.
        val intent = intent
        overridePendingTransition(0, 0)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        finish()
        overridePendingTransition(0, 0)
        startActivity(intent)
    }

    private fun getJsonData() {
        val json = CommonUtils.getJsonFromAssets(this, "route_line_attribute.json")
        // A TypeToken carries the generic list type that Gson cannot read from List at runtime.
        val type = object : TypeToken<List<DeveloperOptionsModel>>() {}.type
        optionsModel = Gson().fromJson(json, type)
        optionsAdapter.setData(optionsModel)
    }


    private fun initNavigationView(savedInstanceState: Bundle?) {
        binding.navigationView.onCreate(savedInstanceState)
        binding.navigationView.initialize(this@RouteLineStyleActivity)
        // Hides the instruction, summary and recenter views so only the map and route line remain
        // for judging the style.
        binding.navigationView.findViewById<View>(R.id.instructionView).visibility = View.GONE
        binding.navigationView.findViewById<View>(R.id.summaryBottomSheet).visibility = View.GONE
        binding.navigationView.findViewById<View>(R.id.recenterBtn).visibility = View.GONE
        // Parameters are built only when an access key exists; departure time is in whole seconds,
        // e.g. 12,345,678 ms gives 12,345.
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
                .departureTime((System.currentTimeMillis() / 1000).toInt())
                .build()
        }
    }

    private fun initBottomSheet() {
        bottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheet)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        // When collapsed, the sheet still shows a 60 dp strip.
        bottomSheetBehavior.peekHeight = CommonUtils.dpToPx(this, 60.0)
        bottomSheetBehavior.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // The slide offset is used as the camera bound factor, running from 0 when
                // collapsed to 1 when expanded, so the route stays framed in the visible map area.
                animateBound(slideOffset)
            }
        })
    }

    override fun onNavigationReady(isRunning: Boolean) {
        // Centres on the origin at zoom 16 so the map shows the start before the route is loaded.
        val cameraUpdate = CameraUpdateFactory.newCameraPosition(
            CameraPosition.Builder().target(LatLng(origin.latitude(),
                origin.longitude())) // set the target to the route origin
                .zoom(16.0) // set the zoom level
                .build()
        )
        binding.navigationView.retrieveNavGarvevelMap()?.retrieveMap()
            ?.moveCamera(cameraUpdate)
        //mocked route for simulation
        lifecycleScope.launch {
            val mockDirectionResponse = CommonUtils.getJsonFromAssets(
                this@RouteLineStyleActivity,
                "mock_directions_route.json"
            )
            val directionResponse = DirectionsResponse.fromJson(mockDirectionResponse)
            // The wrapper combines the mock response with the live request parameters, and the
            // first route of the result becomes the displayed one.
            requestParams?.let {
                val modified = RequestParamsWrapper().wrapRequestParams(
                    directionResponse, it
                )
                route = modified.routes()[0]
            }
            // configRoute touches views, so it runs on the main thread.
            withContext(Dispatchers.Main) {
                configRoute()
            }
        }
    }

    /**
     * Order matters here: the route goes into the view builder, preferences fill the engine
     * builder, and that engine config is built into the view config before navigation starts.
     */
    internal fun configRoute() {
        if (route == null) return
        viewBuilder.route(route)
        extractConfiguration()
        viewBuilder.navConfig(builder.build())
        try {
            // The progress listener stops navigation on the first update and fits the camera to
            // the whole route with factor 1, leaving a still route line to inspect.
            binding.navigationView.startNavigation(viewBuilder.build())
            binding.navigationView.retrieveGarvevelNav()
                ?.addProgressChangeListener { location: Location?, progress: NavProgress? ->
                    binding.navigationView.stopNavigation()
                    animateBound(1F)
                }
        } catch (exception: Exception) {
        }
    }

    /**
     * Frames the current route in the navigation view's camera, scaled by the given factor.
     */
    private fun animateBound(cameraBoundFactor: Float) {
        CameraAnimateBoundUtils.boundCameraToRoute(
            this,
            binding.navigationView,
            route,
            cameraBoundFactor
        )
    }

    private fun extractConfiguration() {
        // Each setting below falls back to the default shown when its key is missing from this
        // private preferences file.
        val prefs = getSharedPreferences("navigation_view_prefs", MODE_PRIVATE)
        
        // Always simulates movement along the route, since there is no real trip on this screen.
        viewBuilder.shouldSimulateRoute(true)
        viewBuilder.locationLayerRenderMode(
            prefs.getInt(
                "navigation_location_layer_render_mode",
                8
            )
        )

        builder.enableOffRouteDetection(prefs.getBoolean("navigation_view_off_route_enabled", false))
        builder.snapToRoute(prefs.getBoolean("navigation_view_snap_enabled", false))
        builder.maxTurnCompletionOffset(prefs.getFloat("navigation_max_turn_completion_offset", 30F))
        builder.maneuverZoneRadius(prefs.getFloat("navigation_maneuver_zone_radius", 40F))
        builder.maxIntermediateState(prefs.getInt("navigation_max_intermediate_state", 3))
        builder.enableFasterRouteDetection(prefs.getBoolean("navigation_faster_route_detection", false))
        builder.manuallyEndNavigationUponCompletion(prefs.getBoolean("navigation_manually_end_navigation_upon_completion", false))
        builder.isDebugLoggingEnabled(prefs.getBoolean("navigation_is_debug_logging_enabled", false))
        builder.maximumDistanceOffRoute(prefs.getFloat("navigation_maximum_distance_off_route", 40F))
        builder.maxManipulatedCourseAngle(prefs.getFloat("navigation_max_manipulated_course_angle", 25F))
        builder.userLocationSnapDistance(prefs.getFloat("navigation_user_location_snap_distance", 10F))
        // The seconds value is stored as a float and cut toward zero, e.g. 3.9 becomes 3.
        builder.secondsBeforeReroute(prefs.getFloat("navigation_seconds_before_reroute", 3F).toInt())
        builder.metersRemainingTillArrival(prefs.getFloat("navigation_meters_remaining_till_arrival", 30F))
        builder.minimumDistanceBeforeRerouting(prefs.getFloat("navigation_minimum_distance_before_rerouting", 20F))
        builder.minimumDurationBeforeRerouting(prefs.getLong("navigation_minimum_duration_before_rerouting", 3000L))
        // The stored float is truncated, e.g. 50.0 gives an increment of 50.
        builder.roundingIncrement(prefs.getFloat("navigation_rounding_increment", 50F).toInt())
        builder.timeFormatType(prefs.getInt("navigation_time_format_type", -1))
        // The stored float threshold is truncated, e.g. 100.7 metres becomes 100.
        builder.locationAcceptableAccuracyInMetersThreshold(prefs.getFloat("navigation_location_acceptable_accuracy_in_meters_threshold", 100F).toInt())
    }

    // Life cycle
    override fun onStart() {
        super.onStart()
        // Each lifecycle callback is forwarded to the navigation view, which hosts the map and
        // needs the same events.
        binding.navigationView.onStart()
    }

    override fun onResume() {
        super.onResume()
        binding.navigationView.onResume()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        binding.navigationView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The navigation view writes into the same bundle that a later onCreate passes back to
        // navigationView.onCreate.
        binding.navigationView.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Lets the navigation view restore whatever it saved in onSaveInstanceState.
        binding.navigationView.onRestoreInstanceState(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
        binding.navigationView.onPause()
    }

    override fun onStop() {
        super.onStop()
        binding.navigationView.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the navigation view's map resources when the activity ends, including at each
        // restart from refreshNaviView.
        binding.navigationView.onDestroy()
    }
}
