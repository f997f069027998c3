/*
 * Moves the navigation map camera so a whole route fits on screen. boundCameraToRoute decodes the
 * route polyline into LatLng points and builds bounds from them. It passes those bounds, with
 * padding scaled by cameraBoundFactor, to animateCameraBox. animateCameraBox asks the map for a
 * CameraPosition that fits the bounds. It then sends that position through the navigation camera
 * as an OVERRIDE update.
 */
package ai.garvevel.navigation.developer.utils

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.geojson.LineString
import ai.garvevel.maps.camera.CameraUpdateFactory
import ai.garvevel.maps.exceptions.InvalidLatLngBoundsException
import ai.garvevel.maps.geometry.LatLng
import ai.garvevel.maps.geometry.LatLngBounds
import ai.garvevel.maps.camera.CameraPosition
import ai.garvevel.navigation.ui.NavigationView
import ai.garvevel.navigation.ui.camera.CameraUpdateMode
import ai.garvevel.navigation.ui.camera.NavigationCameraUpdate

import android.content.Context

object CameraAnimateBoundUtils {

    fun boundCameraToRoute(
        context: Context,
        navigationView: NavigationView?,
        route: DirectionsRoute?,
        cameraBoundFactor: Float
    ) {
        // A null route does nothing; geometry() is asserted non-null, so a route without geometry
        // throws.
        route?.let {
            val routeCoors =
                LineString.fromPolyline(route.geometry()!!, route.precision()).coordinates()
            val boxPoints = mutableListOf<LatLng>()
            routeCoors.forEach {
                boxPoints.add(LatLng(it.latitude(), it.longitude()))
            }
            // Bounds need at least two points, and a failure to build them is swallowed, so the
            // camera stays where it is.
            if (boxPoints.size > 1) {
                try {
                    val bounds: LatLngBounds = LatLngBounds.Builder()
                        .includes(boxPoints)
                        .build()
                    animateCameraBox(
                        bounds,
                        10,
                        createPadding(context, cameraBoundFactor),
                        navigationView
                    )
                } catch (exception: InvalidLatLngBoundsException) {
                }
            }
        }
    }

    private fun createPadding(context: Context, cameraBoundFactor: Float): IntArray {
        val horPadding = CommonUtils.dpToPx(context, 50.0).toInt()
        val topPadding = CommonUtils.dpToPx(context, 50.0).toInt()
        // Only the bottom padding scales: a factor of 1.0 gives 220 dp and 0.5 gives 110 dp, while
        // the sides and top stay at 50 dp.
        val bottomPadding = (CommonUtils.dpToPx(context, 220.0) * cameraBoundFactor).toInt()
        // Horizontal padding fills the first and third slots, and the scaled bottom padding fills
        // the last.
        return intArrayOf(horPadding, topPadding, horPadding, bottomPadding)
    }

    private fun animateCameraBox(
        bounds: LatLngBounds, animationTime: Int,
        padding: IntArray, navigationView: NavigationView?
    ) {
        // The non-null assertion throws if the view, its map or the computed camera position is
        // null.
        val cameraPosition: CameraPosition = navigationView?.retrieveNavGarvevelMap()
            ?.retrieveMap()?.getCameraForLatLngBounds(bounds, padding)!!
        val cameraUpdate =
            CameraUpdateFactory.newCameraPosition(cameraPosition)
        val navigationCameraUpdate =
            NavigationCameraUpdate(cameraUpdate).apply {
                setMode(CameraUpdateMode.OVERRIDE)
            }
        navigationView.retrieveNavGarvevelMap()?.retrieveCamera()
            ?.update(navigationCameraUpdate, animationTime)
    }

}
